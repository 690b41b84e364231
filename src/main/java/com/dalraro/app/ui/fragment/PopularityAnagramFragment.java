/*
 * Shows the like and comment counts for one anagram's share page and opens a comments screen for
 * that page when its box is tapped. The anagram arrives as a Gson JSON argument. Each resume
 * starts a background Facebook "fql" query for the page's link stats, unless one is already
 * running, and posts the counts back to the UI thread. The activity reference is held between
 * onAttach and onDetach and gates loading in onResume.
 */
package com.dalraro.app.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalraro.app.R;
import com.dalraro.app.data.data.Anagram;
import com.dalraro.app.ui.CommentsActivity;
import com.facebook.android.Facebook;
import com.google.gson.Gson;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PopularityAnagramFragment extends SherlockFragment {

    private TextView comments, likes;

    /**
     * Last fetched counts; they stay 0 until a query succeeds, and a failed query leaves the
     * previous values in place.
     */
    private int commentCount;
    private int likeCount;

    private Facebook facebook;

    private Anagram anagram;

    private Activity activity;
    /**
     * Set while a query runs, so repeated resumes do not start a second one.
     */
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        anagram = new Gson().fromJson(getArguments().getString("anagram"), Anagram.class);

        facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.popularity_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.box).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page URL is the share site base plus anagram.id; loadData queries stats for
                // the same URL.
                startActivity(new Intent(getActivity(), CommentsActivity.class).putExtra("page_url", "http://share-site.example/" + anagram.id));
            }
        });

        comments = (TextView) view.findViewById(R.id.comments);
        likes = (TextView) view.findViewById(R.id.likes);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(activity != null && !loading) {
            loadData(activity);

        }
    }

    /**
     * Reads the stored counts into the views; loadData calls it only through runOnUiThread.
     */
    private void showData() {
        comments.setText("Comments: " + commentCount);
        likes.setText(likeCount + " Likes");
    }

    /**
     * Both error paths are only logged; loading is still cleared and showData still runs, so the
     * view shows whatever counts were held before.
     */
    private void loadData(final Activity activity) {
        loading = true;
        new Thread() {
            @Override
            public void run() {
                try {
                    Bundle params = new Bundle();
                    params.putString("q", "SELECT url, normalized_url, share_count, like_count, comment_count, total_count, commentsbox_count, comments_fbid, click_count FROM link_stat WHERE url='http://share-site.example/" + anagram.id + "'");
                    String data = facebook.request("fql", params);

                    JSONObject object = new JSONObject(data);
                    // An answer with no data row (an error object, an empty array) throws JSONException.
                    likeCount = object.getJSONArray("data").getJSONObject(0).optInt("like_count");
                    commentCount = object.getJSONArray("data").getJSONObject(0).optInt("comment_count");
                } catch (final IOException e) {
                    Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
                }
                loading = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showData();
                    }
                });
            }
        }.start();
    }
}
