/*
 * Share-details screen for one anagram: it shows the anagram's URL as a link next to an editable
 * message, and hands both to ShareFragment through the ShareParams interface. Tapping the link
 * opens it with ACTION_VIEW; a long press offers Open or Copy, where Copy uses the clipboard API
 * that matches the running platform version. The URL comes from the ANAGRAM_URL argument read in
 * onCreate.
 */
package com.dalraro.app.ui.fragment;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalraro.app.R;

public class PostDetailsFragment extends SherlockFragment implements ShareFragment.ShareParams {

    /**
     * Argument key for the URL; onCreate reads it from getArguments, so the fragment has to be
     * created with arguments.
     */
    public static final String ANAGRAM_URL = "anagram_url";

    private EditText text;
    private String anagramUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        anagramUrl = getArguments().getString(ANAGRAM_URL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_anagram_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        text = (EditText) view.findViewById(R.id.text);

        TextView link = (TextView) view.findViewById(R.id.link);
        link.setText(anagramUrl);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW with the parsed URL lets the system pick an app that handles the
                // link.
                startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(anagramUrl)));
            }
        });
        link.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(anagramUrl)
                        .setItems(new String[]{"Open", "Copy"}, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Item 1 is "Copy"; item 0, "Open", falls to the else branch and
                                // does the same as a plain tap.
                                if(i == 1) {
                                    // Before API 11 only android.text.ClipboardManager with
                                    // setText exists; later versions use
                                    // android.content.ClipboardManager with a plain-text ClipData
                                    // that has an empty label.
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setText(anagramUrl);

                                    } else {
                                        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("", anagramUrl);
                                        clipboard.setPrimaryClip(clip);
                                    }
                                    Toast.makeText(getActivity(), "Anagram url copied to clipboard", Toast.LENGTH_SHORT).show();
                                } else {
                                    startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(anagramUrl)));
                                }
                            }
                        })
                        .setNegativeButton("Cancel", null).show();
                // Returning true marks the long press as handled, so the click listener does not
                // also fire.
                return true;
            }
        });
    }

    @Override
    public String getLink() {
        return anagramUrl;
    }

    /**
     * Reads the EditText, so it only works after onViewCreated has set text.
     */
    @Override
    public String getMessage() {
        return text.getText().toString();
    }
}
