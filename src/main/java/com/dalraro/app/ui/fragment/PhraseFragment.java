/*
 * Lets the user type with an in-app letter keyboard in one of two modes: with no phrase argument
 * the typed text becomes a phrase passed on to a new PhraseActivity, and with a phrase argument
 * the user builds an anagram of it. In anagram mode each text change is checked against the phrase
 * letters, the keyboard gets per-letter counts of what remains, and a worker thread refilters a
 * suggestion list of words that still fit. The suggestion words are loaded once on another thread,
 * and filtering is held back by the shared loading flag until that load ends. Done either starts
 * the next screen for a result, or saves the anagram with a random animation config and returns it
 * to the caller.
 */
package com.dalraro.app.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dalraro.app.R;
import com.dalraro.app.data.DalraroDataManager;
import com.dalraro.app.data.data.Anagram;
import com.dalraro.app.data.data.AnimationConfig;
import com.dalraro.app.ui.PhraseActivity;
import com.dalraro.app.util.DalraroKeyboard;
import com.dalraro.app.util.Keyboard;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhraseFragment extends SherlockFragment {

    /**
     * Argument key for the source phrase; whether it is present decides whether the fragment is in
     * anagram mode or phrase mode.
     */
    public static final String PHRASE = "phrase";

    /**
     * Request code for the anagram screen started from phrase mode; onActivityResult checks it
     * before passing that screen's result on.
     */
    private final static int ANAGRAM = 2;

    /**
     * Maps each character code to how many of that character from the phrase are still unused in
     * the text; rebuilt by updateAvailableChars and handed to the keyboard.
     */
    private Map<Integer, Integer> availableChars;
    private DalraroKeyboard keyboard;
    private EditText text;
    private String phrase;
    private MenuItem nextMenuButton;
    private ListView list;
    private WordsAdapter adapter;
    /**
     * Full word list loaded for the phrase; stays empty in phrase mode. WordsAdapter filters it
     * into its own data list.
     */
    private List<String> words;
    /**
     * True while loadWords runs; WordsAdapter.filter does nothing while it is set, and the load's
     * completion step runs the first filter itself.
     */
    private boolean loading = false;
    private View progress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        final Bundle args = getArguments();

        if(args != null) {
            phrase = args.getString(PHRASE);
        }

        if(phrase != null) {
            getActivity().setTitle(R.string.anagram_title);
        }

        // Every letter starts at 0, so letters absent from the phrase still report a count of zero
        // to the keyboard.
        availableChars = new HashMap<Integer, Integer>();
        availableChars.put((int) 'a', 0);
        availableChars.put((int) 'b', 0);
        availableChars.put((int) 'c', 0);
        availableChars.put((int) 'd', 0);
        availableChars.put((int) 'e', 0);
        availableChars.put((int) 'f', 0);
        availableChars.put((int) 'g', 0);
        availableChars.put((int) 'h', 0);
        availableChars.put((int) 'i', 0);
        availableChars.put((int) 'j', 0);
        availableChars.put((int) 'k', 0);
        availableChars.put((int) 'l', 0);
        availableChars.put((int) 'm', 0);
        availableChars.put((int) 'n', 0);
        availableChars.put((int) 'o', 0);
        availableChars.put((int) 'p', 0);
        availableChars.put((int) 'q', 0);
        availableChars.put((int) 'r', 0);
        availableChars.put((int) 's', 0);
        availableChars.put((int) 't', 0);
        availableChars.put((int) 'u', 0);
        availableChars.put((int) 'v', 0);
        availableChars.put((int) 'w', 0);
        availableChars.put((int) 'x', 0);
        availableChars.put((int) 'y', 0);
        availableChars.put((int) 'z', 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.phrase_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progress = view.findViewById(R.id.progress);

        list = (ListView) view.findViewById(R.id.list);

        progress.setVisibility(View.GONE);
        list.setVisibility(View.INVISIBLE);

        // The adapter reads phrase in its constructor, so it has to be built after onCreate has
        // read the arguments.
        adapter = new WordsAdapter(getActivity());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Tapping a suggestion puts the lowercase word plus a space in place of the
                // current selection, or at the cursor when nothing is selected.
                String str = adapter.getItem(i);
                int start = text.getSelectionStart();
                int end = text.getSelectionEnd();
                text.getText().replace(start, end, str + " ");
            }
        });

        // loadWords is called before text is looked up below; its completion step reads text, but
        // that step is posted to the UI thread and so runs after this method has set text.
        if(phrase == null) {
            words = new ArrayList<String>();
        } else {
            loadWords();

        }

        text = (EditText) view.findViewById(R.id.text);

        // Input comes only from DalraroKeyboard. On API 11+ the field stays selectable so cursor
        // and selection still work. Older versions get input type 0, which takes no system
        // keyboard input.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            text.setTextIsSelectable(true);
        } else {
            text.setInputType(0);
        }
        text.addTextChangedListener(new TextWatcher() {

            // Snapshot of the text taken before each edit, used to restore the field when the edit
            // fails isValidString.
            private String string;

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                string = charSequence.toString();
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(!isValidString(editable.toString())) {
                    // Replacing the whole content fires this watcher again; the restored text is
                    // the previous content, so the second pass takes the other branch.
                    editable.replace(0, editable.length(), string);
                    Toast.makeText(getActivity(), R.string.invalid_characters, Toast.LENGTH_SHORT).show();
                } else {
                    updateNextButtonStatus();
                    updateAvailableChars();

                    adapter.filter(editable.toString());
                    adapter.notifyDataSetChanged();
                }
            }
        });

        keyboard = (DalraroKeyboard) view.findViewById(R.id.keyboard);
        keyboard.setOnKeyboardKeyListener(new DalraroKeyboard.OnKeyboardKeyListener() {
            @Override
            public void onKey(int primaryCode) {
                int start = text.getSelectionStart();
                int end = text.getSelectionEnd();
                // Delete removes the selection, or the one character before the cursor when nothing
                // is selected; at position 0 it does nothing. Done acts like the Next/Done menu item.
                // Any other code is inserted as a character in place of the selection.
                if(primaryCode == Keyboard.KEYCODE_DELETE) {
                    if (start != end) {
                        text.getText().delete(start, end);
                    } else if (start != 0) {
                        text.getText().delete(start - 1, end);
                    }
                } else if(primaryCode == Keyboard.KEYCODE_DONE) {
                    onDonePressed();
                } else {
                    // The key code is cast straight to a char, so each keyboard code is taken as
                    // the character it inserts.
                    text.getText().replace(start, end, String.valueOf((char) primaryCode));
                }
            }
        });

        updateNextButtonStatus();
        updateAvailableChars();
    }

    /**
     * In phrase mode the trimmed text is sent to a new PhraseActivity as its phrase, and that
     * screen's result comes back through onActivityResult under ANAGRAM. In anagram mode it builds
     * the anagram, stores it through DalraroDataManager, and returns its stored position and JSON
     * form to the caller before finishing.
     */
    private void onDonePressed(){
        if (phrase == null) {
            startActivityForResult(new Intent(getActivity(), PhraseActivity.class)
                    .putExtra(PhraseFragment.PHRASE, text.getText().toString().trim()), ANAGRAM);
        } else {
            final String[] backgrounds = getResources().getStringArray(R.array.animation_backgrounds);
            final String[] fonts = getResources().getStringArray(R.array.animation_fonts);
            final String[] tiles = getResources().getStringArray(R.array.animation_tiles);

            // Each random index is scaled to its range and shifted by 0.5 before truncation; for
            // example a random value of 0.9 with 4 animations gives 3.6 + 0.5 = 4.1, truncated to
            // 4, which the check below pulls back to 3.
            int animation = (int) (((Math.random() * 4) + 0.5));
            int background = (int) (((Math.random() * backgrounds.length) + 0.5));
            int font = (int) (((Math.random() * fonts.length) + 0.5));
            int tile = (int) (((Math.random() * tiles.length) + 0.5));

            if(animation >= 4) {
                animation = 3; //in case of out range number due rounding
            } else if(animation < 0) {
                animation = 0;
            }

            if(background >= backgrounds.length) {
                background = 3; //in case of out range number due rounding
            } else if(background < 0) {
                background = 0;
            }

            if(font >= fonts.length) {
                font = 3; //in case of out range number due rounding
            } else if(font < 0) {
                font = 0;
            }

            if(tile >= tiles.length) {
                tile = 3; //in case of out range number due rounding
            } else if(tile < 0) {
                tile = 0;
            }

            AnimationConfig config = new AnimationConfig(animation, backgrounds[background], fonts[font], tiles[tile]);
            Anagram anagram = new Anagram(phrase, text.getText().toString().trim(), config);

            // addAnagram returns a position, which goes back to the caller as the "position"
            // extra.
            int position = DalraroDataManager.getInstance(getActivity()).addAnagram(anagram);

            Intent data = new Intent();
            data.putExtra("position", position);
            // The anagram travels as a Gson JSON string, the form that PopularityAnagramFragment
            // parses from its "anagram" argument.
            data.putExtra("anagram", new Gson().toJson(anagram));
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.phrase_menu, menu);

        // Kept so updateNextButtonStatus can enable or disable the item as the text changes.
        nextMenuButton = menu.findItem(R.id.next);

        if (phrase != null) {
            nextMenuButton.setTitle(R.string.done);
        }

        updateNextButtonStatus();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result;
        switch (menuItem.getItemId()) {
            // Next and Done are the same menu item; onDonePressed picks the action by mode.
            case R.id.next:

                onDonePressed();

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }
        return result;
    }

    /**
     * Does nothing until the menu item, keyboard and text all exist. It is called from both
     * onViewCreated and onCreateOptionsMenu, so whichever runs last applies the state. Phrase mode
     * needs at least 2 characters, spaces included. Anagram mode needs isAnagram. The keyboard's
     * done key follows the same state.
     */
    private void updateNextButtonStatus() {
        if(nextMenuButton != null && keyboard != null && text != null) {
            boolean enabled;
            if(phrase == null) {
                enabled = text.getText().toString().length() >= 2;
            } else {
                enabled = isAnagram(phrase, text.getText().toString());
            }
            nextMenuButton.setEnabled(enabled);

            keyboard.setImeLabel(phrase == null ? getString(R.string.next) : getString(R.string.done));
            keyboard.setButtonEnabled(Keyboard.KEYCODE_DONE, enabled);
        }
    }

    /**
     * Each word character of key (\w, so letters, digits and underscore) is looked up in the
     * lowercased anagram and the match is marked '*', so one character of the anagram covers only
     * one character of key; a key character with no unmarked match gives false. For example key
     * "Tea" against "eat": t, e and a each find and mark one character.
     */
    private boolean isAnagram(String key, String anagram) {
        boolean result = false;
        final int length = key.length();
        StringBuilder builder = new StringBuilder(anagram.toLowerCase());
        for(int pos = 0; pos < length; pos++) {
            String c = key.substring(pos, pos + 1);
            if(c.matches("\\w")) {
                int index = builder.indexOf(c.toLowerCase(), 0);
                if(index == -1) {
                    return false;
                }
                builder.setCharAt(index, '*');
            }
        }

        final Matcher matcher = Pattern.compile("\\w").matcher(builder);

        if(matcher.groupCount() == 0) {
            result = true;
        }

        return result;
    }
    /**
     * In anagram mode every word character of the text must use up a distinct matching character
     * of the lowercased phrase, while spaces and punctuation pass freely. For example phrase "Tea"
     * accepts "ate" but rejects "teat", since the second t finds no unmarked t. In phrase mode
     * every string is valid.
     */
    private boolean isValidString(String word) {
        boolean result = true;
        if(phrase != null) {
            final int length = word.length();
            StringBuilder builder = new StringBuilder(phrase.toLowerCase());
            for(int pos = 0; pos < length; pos++) {
                String c = word.substring(pos, pos + 1);
                if(c.matches("\\w")) {
                    int index = builder.indexOf(c.toLowerCase(), 0);
                    if(index == -1) {
                        return false;
                    }
                    builder.setCharAt(index, '*');
                }
            }
        }
        return result;
    }

    /**
     * Walks the phrase's word characters and marks off one matching character of the lowercased
     * text for each; every phrase character left unmatched adds one to its count. For example
     * phrase "Tree" with text "te" gives r = 1 and e = 1. Digits or underscore in the phrase get
     * new keys, starting from 0.
     */
    private void updateAvailableChars() {
        if(phrase != null) {
            for (int key : availableChars.keySet()) {
                availableChars.put(key, 0); //reset
            }
            final int length = phrase.length();
            StringBuilder builder = new StringBuilder(text.getText().toString().toLowerCase());
            for(int pos = 0; pos < length; pos++) {
                String c = phrase.substring(pos, pos + 1).toLowerCase();
                if(c.matches("\\w")) {
                    int index = builder.indexOf(c, 0);
                    if(index == -1) {
                        Integer currentValue = availableChars.get((int) c.charAt(0));
                        if(currentValue == null) {
                            currentValue = 0;
                        }
                        availableChars.put((int) c.charAt(0), currentValue + 1);
                    } else {
                        builder.setCharAt(index, '*');
                    }
                }
            }
            keyboard.setAvailableCharsCount(availableChars);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // A saved anagram from the next screen is passed back up unchanged, so this activity
        // closes too and its caller receives the same position and anagram extras.
        if(requestCode == ANAGRAM && responseCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }

        super.onActivityResult(requestCode, responseCode, data);
    }

    /**
     * Fetches the words that fit the phrase's word characters on a new thread, then on the UI
     * thread shows the list, clears loading and runs the first filter against the current text. If
     * the fragment has no activity by then, that UI step is skipped and loading stays true.
     */
    private void loadWords() {
        loading = true;
        progress.setVisibility(View.VISIBLE);
        words = new ArrayList<String>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                words.addAll(DalraroDataManager.getInstance(getActivity()).getAvailableWords(filterString(phrase)));
                final Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.setVisibility(View.GONE);
                            list.setVisibility(View.VISIBLE);
                            loading = false;

                            adapter.filter(text.getText().toString());
                            adapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Keeps only the word characters of key; for example "Don't panic!" becomes "Dontpanic".
     */
    protected String filterString(String key){
        StringBuilder res = new StringBuilder();
        final Matcher matcher = Pattern.compile("\\w").matcher(key);

        while(matcher.find()){
            res.append(matcher.group(0));
        }

        return res.toString();
    }

    /**
     * Shows the subset of words that can still be spelled from the phrase letters the text has not
     * used yet. Filtering runs on a worker thread and swaps data on the UI thread.
     */
    private class WordsAdapter extends BaseAdapter {

        private Context context;
        private List<String> data;
        /**
         * Uppercased word characters of the fragment's phrase, or empty in phrase mode; it shadows
         * the fragment's own phrase field.
         */
        private String phrase;
        private Thread thread;

        private WordsAdapter(Context context) {
            this.context = context;
            this.phrase = PhraseFragment.this.phrase != null ? filterString(PhraseFragment.this.phrase).toUpperCase() : "";
            this.data = new ArrayList<String>();
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public String getItem(int i) {
            // getAvailableWords stores words uppercased, so both the shown row and the word
            // inserted on a tap are lowercased here.
            return data.get(i).toLowerCase();
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if(view == null) {
                view = View.inflate(context, R.layout.word_list_item, null);
            }

            TextView text = (TextView) view.findViewById(R.id.text);
            text.setText(data.get(i).toLowerCase());

            return view;
        }

        /**
         * Starting a new filter interrupts the previous thread; an interrupted thread that has
         * finished computing skips posting its result. The progress view shows until a result is
         * posted.
         */
        public void filter(final String text) {
            if(PhraseFragment.this.phrase != null && !loading) {
                progress.setVisibility(View.VISIBLE);
                if(thread != null) {
                    thread.interrupt();
                }
                thread = new Thread() {

                    @Override
                    public void run() {
                        super.run();
                        final List<String> newData = getAvailableWords(text);
                        if(!isInterrupted()) {
                            final Activity activity = getActivity();
                            if(activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        progress.setVisibility(View.GONE);
                                        data = newData;
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                };
                thread.start();
            }
        }

        /**
         * Removes from the phrase letters one occurrence of each character of ref (uppercased),
         * ignoring characters not found, then keeps each word whose letters fit in what is left.
         * For example phrase "TEAM" with ref "me" leaves "TA", so "AT" is kept and "MAT" is not.
         */
        private List<String> getAvailableWords(String ref) {
            ref = ref.toUpperCase();
            StringBuilder str = new StringBuilder(phrase);
            for(int i = 0; i < ref.length(); i++) {
                String sub = ref.substring(i, i+1);
                int pos = str.indexOf(sub, 0);
                if(pos != -1) {
                    str.delete(pos, pos+1);
                }
            }
            List<String> ret = new ArrayList<String>();
            for(String word : words) {
                word = word.toUpperCase();
                if(wordAvailable(word, str.toString())) {
                    ret.add(word);
                }
            }
            return ret;
        }

        /**
         * Only letters are checked; each must take a distinct unused character of chars, marked
         * '*' once taken, so a repeated letter needs as many copies in chars.
         */
        private boolean wordAvailable(String word, String chars) {
            StringBuilder str = new StringBuilder(chars);
            for(int i = 0; i < word.length(); i++) {
                String sub = word.substring(i, i+1);
                if(Character.isLetter(sub.charAt(0))) {
                    int pos = str.indexOf(sub, 0);
                    if (pos == -1) {
                        return false;
                    } else {
                        str.replace(pos, pos + 1, "*");
                    }
                }
            }

            return true;
        }
    }
}
