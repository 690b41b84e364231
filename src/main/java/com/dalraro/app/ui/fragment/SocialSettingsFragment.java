/*
 * Lets the user link, refresh and unlink Facebook, Twitter and Google+ accounts on one screen.
 * Each linked account is held in a field that is null while unlinked, loaded from and saved to
 * DalraroDataManager. After sign-in, getFacebookUserData, getTwitterUserData or the Google+ task
 * fetches the profile off the UI thread and stores the names. The PlusClient is connected in
 * onStart and disconnected in onStop, and its onConnectionFailed and onConnected callbacks drive
 * Google+ sign-in. The three fetches share the showProgress bitmask, one bit per service, so the
 * spinner stays up while any fetch runs.
 */
package com.dalraro.app.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.dalraro.app.R;
import com.dalraro.app.data.DalraroDataManager;
import com.dalraro.app.data.data.FacebookUser;
import com.dalraro.app.data.data.GooglePlusUser;
import com.dalraro.app.data.data.SocialAccount;
import com.dalraro.app.data.data.TwitterUser;
import com.dalraro.app.ui.AboutActivity;
import com.dalraro.app.util.GetPlusPersonDataTask;
import com.dalraro.app.util.SocialsListener;
import com.dalraro.app.util.TwitterAdapter;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

/**
 * Settings screen for the linked Facebook, Twitter and Google+ accounts. A tap on an unlinked
 * account starts its sign-in, and a long press either signs in or offers removal. Changes are
 * saved through DalraroDataManager and reported to the listener set with setSocialsListener.
 */
public class SocialSettingsFragment extends SherlockFragment implements
        View.OnClickListener,
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        View.OnLongClickListener,
        SocialsListener {

    /**
     * Bundle key under which onSaveInstanceState keeps mHasCalledGooglePlusApiEndpoint, so a
     * recreated fragment does not fetch the Google+ profile again after a successful fetch.
     */
    private static final String KEY_HAS_CALLED_GOOGLE_PLUS_API_ENDPOINT = "hasCalledGooglePlusApiEndpoint";
    private static final String OAUTH2_PREFIX = "oauth2:";
    /**
     * Request code shared by Play services resolution intents and the recoverable-auth intent;
     * onActivityResult reconnects the PlusClient when either returns RESULT_OK.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    /**
     * Request code for the TwitterAdapter sign-in activity; onActivityResult reads the token pair
     * from its result extras.
     */
    public static final int TWITTER_AUTH = 2;
    public static final String[] SCOPES = { "https://www.googleapis.com/auth/plus.me" };
    /**
     * The prefix followed by the scopes joined with spaces; with the single scope above this gives
     * "oauth2:" directly followed by that one scope.
     */
    public static final String SCOPE_STRING = OAUTH2_PREFIX + TextUtils.join(" ", SCOPES);

    /**
     * Facebook client and the runner wrapping it; removeAccount replaces both together, because
     * the runner is built around this particular instance.
     */
    protected Facebook fb = new Facebook("YOUR_FACEBOOK_APP_ID");
    protected AsyncFacebookRunner asyncFacebookRunner = new AsyncFacebookRunner(fb);
    /**
     * Twitter client; onCreate or onActivityResult give it consumer and access tokens before
     * getTwitterUserData calls it, and removeAccount shuts it down and swaps in a fresh one.
     */
    protected Twitter tw = new TwitterFactory().getInstance();

    /**
     * Linked accounts; null means not linked, which decides whether a tap signs in or a long press
     * offers removal.
     */
    protected FacebookUser facebookUser;
    protected TwitterUser twitterUser;
    protected GooglePlusUser googlePlusUser;

    private TextView facebook;
    private TextView twitter;
    private TextView googlePlus;
    private View progress;
    /**
     * Bitmask of running profile fetches: 1 is Facebook, 2 Twitter, 4 Google+. For example, 5
     * means the Facebook and Google+ fetches are both pending.
     */
    protected int showProgress;

    /**
     * Shown by authGooglePlus while waiting for the connection; while it is showing,
     * onConnectionFailed starts resolution right away, and onConnected dismisses it.
     */
    private ProgressDialog mConnectionProgressDialog;
    private PlusClient mPlusClient;
    private GetPlusPersonDataTask mAsyncTask;
    /**
     * Last failed Google+ connection result, kept so a later tap can resolve it; null means no
     * failure is pending.
     */
    private ConnectionResult mConnectionResult;
    /**
     * Set only after the Google+ profile fetch returns a person; while true, getGooglePlusUserData
     * starts no new fetch.
     */
    private boolean mHasCalledGooglePlusApiEndpoint;

    private SocialsListener socialListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The stored accounts are loaded before any view exists, so onViewCreated can fill in
        // names and highlights from these fields.
        facebookUser = DalraroDataManager.getInstance(getActivity()).getFacebookUser();
        twitterUser = DalraroDataManager.getInstance(getActivity()).getTwitterUser();
        googlePlusUser = DalraroDataManager.getInstance(getActivity()).getGooglePlusUser();

        if (facebookUser != null) {
            // Restores the saved Facebook session; the expiry is stored as seconds from the time
            // of saving, and setAccessExpiresIn takes it as a string.
            fb.setAccessExpiresIn(String.valueOf(facebookUser.accessExpiresIn));
            fb.setAccessToken(facebookUser.accessToken);
        }
        if (twitterUser != null) {
            // The Twitter client needs both consumer credentials and the stored token pair before
            // showUser in getTwitterUserData can succeed.
            tw.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
            AccessToken accessToken = new AccessToken(twitterUser.accessToken, twitterUser.secretToken);
            tw.setOAuthAccessToken(accessToken);
        }

        if (savedInstanceState != null) {
            mHasCalledGooglePlusApiEndpoint
                    = savedInstanceState.getBoolean(KEY_HAS_CALLED_GOOGLE_PLUS_API_ENDPOINT);
        }
        // This fragment is both connection listener and failure listener, so onConnected and
        // onConnectionFailed receive every result of mPlusClient.connect().
        mPlusClient = new PlusClient.Builder(getActivity(), this, this)
                .setScopes(SCOPES)
                .setVisibleActivities("http://schemas.google.com/CommentActivity")
                .build();
        mConnectionProgressDialog = new ProgressDialog(getActivity());
        mConnectionProgressDialog.setMessage(getString(R.string.signing_in_status));
        mConnectionProgressDialog.setOwnerActivity(getActivity());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start tries to connect; a remembered default account connects without prompting,
        // otherwise the failure is kept for a tap to resolve.
        mPlusClient.connect();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(KEY_HAS_CALLED_GOOGLE_PLUS_API_ENDPOINT, mHasCalledGooglePlusApiEndpoint);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with connect in onStart. The pending profile task is cancelled so its callbacks
        // do not act on a stopped fragment; cancel(false) lets running work end, and onCancelled
        // then clears bit 4.
        mPlusClient.disconnect();
        if (mAsyncTask != null) {
            mAsyncTask.cancel(false);
            mAsyncTask = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; listeners and text views are wired in onViewCreated.
        return inflater.inflate(R.layout.social_settings_fragment, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each of the three boxes takes both tap and long press, and both handlers branch on the
        // view id.
        View box = view.findViewById(R.id.facebook);
        box.setOnClickListener(this);
        box.setOnLongClickListener(this);

        box = view.findViewById(R.id.twitter);
        box.setOnClickListener(this);
        box.setOnLongClickListener(this);

        box = view.findViewById(R.id.google_plus);
        box.setOnClickListener(this);
        box.setOnLongClickListener(this);

        facebook = (TextView) view.findViewById(R.id.facebook_name);
        twitter = (TextView) view.findViewById(R.id.twitter_name);
        googlePlus = (TextView) view.findViewById(R.id.google_plus_name);
        progress = view.findViewById(R.id.progress);

        // A saved Facebook account shows its stored name at once, and the profile is fetched again
        // each time the view is created to refresh it.
        if (facebookUser != null) {
            facebook.setText(facebookUser.accountName);
            facebook.setSelected(true);
            if (facebookUser.main) {
                // Passing 0 as the previous id only activates this box without clearing another
                // one.
                setMainAccount(0, R.id.facebook);
            }
            getFacebookUserData();
        }

        if (twitterUser != null) {
            twitter.setText(twitterUser.accountName);
            twitter.setSelected(true);
            if (twitterUser.main) {
                setMainAccount(0, R.id.twitter);
            }
            getTwitterUserData();
        }
        // Google+ is not refreshed here; its fetch starts from onConnected once the PlusClient
        // connects.
        if (googlePlusUser != null) {
            googlePlus.setText(googlePlusUser.accountName);
            googlePlus.setSelected(true);
            if (googlePlusUser.main) {
                setMainAccount(0, R.id.google_plus);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.settings_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The about item opens AboutActivity; every item is then passed on to the superclass.
        switch (item.getItemId()) {
            case R.id.about:
                startActivity(new Intent(getActivity(), AboutActivity.class));
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // The result extras hold the token pair under "token" and "tokenSecret"; they are
            // applied to the client before the account is saved and its profile fetched.
            case TWITTER_AUTH:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String token = bundle.getString("token");
                    String tokenSecret = bundle.getString("tokenSecret");

                    tw.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
                    AccessToken accessToken = new AccessToken(token, tokenSecret);
                    tw.setOAuthAccessToken(accessToken);

                    // The new account holds only tokens at this point; getTwitterUserData fills in
                    // the names and saves it again.
                    twitterUser = new TwitterUser(token, tokenSecret);
                    DalraroDataManager.getInstance(getActivity()).saveTwitterUser(twitterUser);
                    getTwitterUserData();
                } else {
                    Toast.makeText(getActivity(), "Canceled", Toast.LENGTH_LONG).show();
                }
                break;
            case REQUEST_CODE_RESOLVE_ERR: {
                if (resultCode == Activity.RESULT_OK) {
                    // The old failure is dropped before reconnecting so authGooglePlus does not
                    // try to resolve it a second time.
                    mConnectionResult = null;
                    mPlusClient.connect();
                } else {
                    Toast.makeText(getActivity(), "Unable to recover from a connection failure.", Toast.LENGTH_LONG).show();
                }
            }
            break;
            default:
                // Any other request code is handed to the Facebook client, which uses its own code
                // for its sign-in activity.
                fb.authorizeCallback(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // A tap only starts sign-in for an unlinked account; taps on linked boxes do nothing.
        switch (v.getId()) {
            case R.id.facebook:
                if (facebookUser == null) {
                    authFacebook();
                }
                break;
            case R.id.twitter:
                if (twitterUser == null) {
                    authTwitter();
                }
                break;
            case R.id.google_plus:
                if (googlePlusUser == null) {
                    authGooglePlus();
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        // True is returned when the long press is handled, either by starting sign-in or by
        // showing the options dialog, so no tap follows; an unknown id returns false.
        boolean showOptions = false;
        switch (v.getId()) {
            case R.id.facebook:
                if (facebookUser == null) {
                    authFacebook();
                    return true;
                } else {
                    showOptions = true;
                }
                break;
            case R.id.twitter:
                if (twitterUser == null) {
                    authTwitter();
                    return true;
                } else {
                    showOptions = true;
                }
                break;
            case R.id.google_plus:
                if (googlePlusUser == null) {
                    authGooglePlus();
                    return true;
                } else {
                    showOptions = true;
                }
                break;
        }

        if (showOptions) {
            // The dialog holds one item; its index arrives as which in the listener below.
            new AlertDialog.Builder(getActivity())
                    .setItems(new String[] {
                            "Remove Account"
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The account is read before removeAccount sets the field to null, so
                            // the listener still receives the object that was removed.
                            SocialAccount account = null;
                            switch (v.getId()) {
                                case R.id.facebook:
                                    account = facebookUser;
                                    break;
                                case R.id.twitter:
                                    account = twitterUser;
                                    break;
                                case R.id.google_plus:
                                    account = googlePlusUser;
                                    break;
                            }

                            switch (which) {
                                case 0: {
                                    // Index 0 is "Remove Account": the account is unlinked and
                                    // stored data removed before the listener hears of it.
                                    removeAccount(v.getId());

                                    if (socialListener != null) {
                                        socialListener.onRemoveSocial(account);
                                    }
                                    break;
                                }
                                case 1: {
                                    // Index 1 passes the current main account from the data
                                    // manager and this account to the listener as old and new
                                    // main.
                                    SocialAccount prev
                                            = DalraroDataManager.getInstance(getActivity()).getMainSocialAccount();
                                    if (socialListener != null) {
                                        socialListener.onMainSocialChanged(prev, account);
                                    }
                                    break;
                                }
                            }
                        }
                    })
                    .setNegativeButton("Close", null)
                    .show();
        }
        return showOptions;
    }

    /**
     * Unlinks one service: its box loses the main highlight, the field becomes null, its stored
     * data is removed and its label goes back to the config text.
     */
    private void removeAccount(int viewId) {
        setMainAccount(viewId, 0);
        switch (viewId) {
            case R.id.facebook:
                facebookUser = null;
                DalraroDataManager.getInstance(getActivity()).removeFacebookUser();
                facebook.setText(R.string.config);
                facebook.setSelected(false);
                // The logout runs asynchronously and its results are not acted on, since the local
                // state is already cleared above.
                asyncFacebookRunner.logout(getActivity(), new AsyncFacebookRunner.RequestListener() {
                    @Override
                    public void onComplete(String response, Object state) {
                    }

                    @Override
                    public void onIOException(IOException e, Object state) {
                    }

                    @Override
                    public void onFileNotFoundException(FileNotFoundException e, Object state) {
                    }

                    @Override
                    public void onMalformedURLException(MalformedURLException e, Object state) {
                    }

                    @Override
                    public void onFacebookError(FacebookError e, Object state) {
                    }
                });
                // A fresh client and runner replace the old ones so the removed session's token is
                // not reused by a later sign-in.
                fb = new Facebook("YOUR_FACEBOOK_APP_ID");
                asyncFacebookRunner = new AsyncFacebookRunner(fb);
                break;
            case R.id.twitter:
                twitterUser = null;
                DalraroDataManager.getInstance(getActivity()).removeTwitterUser();
                twitter.setText(R.string.config);
                twitter.setSelected(false);
                // Shutting down releases the old client, and the new one has no tokens until the
                // next sign-in sets them.
                tw.shutdown();
                tw = new TwitterFactory().getInstance();
                break;
            case R.id.google_plus:
                googlePlusUser = null;
                DalraroDataManager.getInstance(getActivity()).removeGooglePlusUser();
                googlePlus.setText(R.string.config);
                googlePlus.setSelected(false);
                // Only a connected client can clear its default account. Reconnecting afterwards
                // without a default account lets the next tap go through sign-in again; the reset
                // also stops any running profile fetch.
                if (mPlusClient.isConnected()) {
                    resetAccountState();
                    mPlusClient.clearDefaultAccount();
                    mPlusClient.disconnect();
                    mPlusClient.connect();
                }
                break;
        }
    }

    /**
     * The box of the main account is activated, which its background shows; 0 stands for none.
     */
    private void setMainAccount(int prev, int viewId) {
        if (prev != 0) {
            // Clears the old main highlight before setting the new one; 0 on either side skips
            // that step.
            getView().findViewById(prev).setActivated(false);
        }
        if (viewId != 0) {
            getView().findViewById(viewId).setActivated(true);
        }
    }

    /**
     * Receives add, remove and main-change events; null means no one is told.
     */
    public void setSocialsListener(SocialsListener listener) {
        this.socialListener = listener;
    }

    @Override
    public void onAddSocial(SocialAccount account) {
        // DO NOTHING
    }

    @Override
    public void onRemoveSocial(SocialAccount account) {
        // DO NOTHING
    }

    @Override
    public void onMainSocialChanged(SocialAccount prevMain, SocialAccount newMain) {
        // Each argument is matched to a service by getSocialName, and its view id is kept for the
        // highlight; a name matching none leaves that id 0, so setMainAccount skips it.
        int prevView = 0, newView = 0;

        if (prevMain != null) {
            if ("Facebook".equals(prevMain.getSocialName())) {
                // The passed object replaces the field only when that service is already linked,
                // so an account unlinked here is not brought back.
                facebookUser = facebookUser != null ? (FacebookUser) prevMain : null;
                prevView = R.id.facebook;
            } else if ("Twitter".equals(prevMain.getSocialName())) {
                twitterUser = twitterUser != null ? (TwitterUser) prevMain : null;
                prevView = R.id.twitter;
            } else if ("Google+".equals(prevMain.getSocialName())) {
                googlePlusUser = googlePlusUser != null ? (GooglePlusUser) prevMain : null;
                prevView = R.id.google_plus;
            }
        }

        if (newMain != null) {
            if ("Facebook".equals(newMain.getSocialName())) {
                facebookUser = facebookUser != null ? (FacebookUser) newMain : null;
                newView = R.id.facebook;
            } else if ("Twitter".equals(newMain.getSocialName())) {
                twitterUser = twitterUser != null ? (TwitterUser) newMain : null;
                newView = R.id.twitter;
            } else if ("Google+".equals(newMain.getSocialName())) {
                googlePlusUser = googlePlusUser != null ? (GooglePlusUser) newMain : null;
                newView = R.id.google_plus;
            }
        }

        // Moves the activated background from the old main box to the new one.
        setMainAccount(prevView, newView);
    }

    //region Facebook
    private void authFacebook() {
        // The listener's result decides the next step: on success the account is saved and its
        // profile fetched; errors and cancel only show a toast on the UI thread.
        fb.authorize(getActivity(), new Facebook.DialogListener() {
            @Override
            public void onComplete(Bundle values) {
                // The token and expiry are saved first. The names are filled in after the "me"
                // request returns. values is null after a fresh login, so both come from fb, the
                // expiry in seconds from now as onCreate hands it back to setAccessExpiresIn.
                facebookUser = new FacebookUser(fb.getAccessToken(),
                        (fb.getAccessExpires() - System.currentTimeMillis()) / 1000);
                // Saved before the profile request so the token survives even if that request
                // fails.
                DalraroDataManager.getInstance(getActivity()).saveFacebookUser(facebookUser);
                getFacebookUserData();
            }

            @Override
            public void onFacebookError(final FacebookError error) {
                Log.w("Dalraro", error.getLocalizedMessage());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onError(final DialogError e) {
                Log.w("Dalraro", e.getLocalizedMessage());
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onCancel() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), "Canceled", Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }


    /**
     * Marks bit 1 busy and shows the spinner, then requests the signed-in user's profile; each
     * callback clears bit 1 on the UI thread.
     */
    private void getFacebookUserData() {
        showProgress |= 1;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress();
            }
        });

        asyncFacebookRunner.request("me", new AsyncFacebookRunner.RequestListener() {
            @Override
            public void onComplete(String response, Object state) {
                // If parsing fails, the values not yet read stay null and are saved as they are;
                // for example, a response without "username" leaves all three null.
                String username = null;
                String name = null;
                String picture = null;
                try {
                    JSONObject json = new JSONObject(response);
                    username = json.getString("username");
                    name = json.getString("name");
                    // The picture link is built from the username instead of being read from the
                    // response.
                    picture = "https://graph.facebook.com/" + username + "/picture";
                } catch (JSONException ignored) {
                }

                facebookUser.accountName = username;
                facebookUser.displayName = name;
                facebookUser.picture = picture;
                DalraroDataManager.getInstance(getActivity()).saveFacebookUser(facebookUser);

                final String text = username;

                // The activity may be gone by the time the request returns, so the UI is only
                // touched while it is still attached.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Clears bit 1 and keeps bits 2 to 16. Example: 7 becomes 6, so the
                            // spinner stays for the others. The mask only changes on the UI thread.
                            showProgress &= 0x1e;
                            facebook.setText(text);
                            facebook.setSelected(true);
                            showProgress();

                            if (socialListener != null) {
                                socialListener.onAddSocial(facebookUser);
                            }
                        }
                    });
                }
            }

            // Network and URL failures keep the account and only report the error.
            @Override
            public void onIOException(final IOException e, Object state) {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress &= 0x1e;
                            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            showProgress();
                        }
                    });
                }
            }

            @Override
            public void onFileNotFoundException(final FileNotFoundException e, Object state) {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress &= 0x1e;
                            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            showProgress();
                        }
                    });
                }
            }

            @Override
            public void onMalformedURLException(final MalformedURLException e, Object state) {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress &= 0x1e;
                            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            showProgress();
                        }
                    });
                }
            }

            // A Facebook error unlinks the account, unlike the network failures above.
            @Override
            public void onFacebookError(final FacebookError e, Object state) {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showProgress &= 0x1e;
                            Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                            // Done before showProgress so the label and highlight are reset before
                            // the spinner state is redrawn.
                            removeAccount(R.id.facebook);
                            showProgress();
                        }
                    });
                }
            }
        });
    }
    //endregion

    //region Twitter
    private void authTwitter() {
        // The result comes back to onActivityResult under TWITTER_AUTH.
        startActivityForResult(new Intent(getActivity(), TwitterAdapter.class), TWITTER_AUTH);
    }

    /**
     * Marks bit 2 busy, then calls the Twitter API on a new thread, because the call blocks;
     * results go back to the UI thread.
     */
    private void getTwitterUserData() {
        showProgress |= 2;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress();
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Looks up the signed-in user by the id from the current access token.
                    User user = tw.showUser(tw.getOAuthAccessToken().getUserId());
                    final String username = user.getScreenName();
                    String name = user.getName();
                    // The picture link is built from the screen name.
                    String picture = "https://api.twitter.com/1/users/profile_image/" + username;
                    twitterUser.accountName = username;
                    twitterUser.displayName = name;
                    twitterUser.picture = picture;
                    DalraroDataManager.getInstance(getActivity()).saveTwitterUser(twitterUser);
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clears bit 2. Example: 7 becomes 5. The mask only changes on
                                // the UI thread.
                                showProgress &= 0x1d;
                                twitter.setText(username);
                                twitter.setSelected(true);
                                showProgress();
                                if (socialListener != null) {
                                    socialListener.onAddSocial(twitterUser);
                                }
                            }
                        });
                    }
                } catch (final TwitterException e) {
                    // A failure caused by an IOException is treated as a network problem: the
                    // account is kept and only the error is shown.
                    if (e.getCause() != null && e.getCause() instanceof IOException) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress &= 0x1d;
                                    Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    showProgress();
                                }
                            });
                        }
                    } else {
                        // Any other Twitter failure unlinks the account.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showProgress &= 0x1d;
                                    Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    removeAccount(R.id.twitter);
                                    showProgress();
                                }
                            });
                        }
                    }
                }
            }
        }).start();
    }
    //endregion

    //region Google+
    private void authGooglePlus() {
        // Does nothing while already connected, since onConnected then handles the profile.
        // Otherwise, with no stored failure it shows the dialog and waits for the next connection
        // result; with one, it starts its resolution at once.
        if (!mPlusClient.isConnected()) {
            if (mConnectionResult == null) {
                mConnectionProgressDialog.show();
            } else {
                try {
                    // Try to resolve the connection result. This will either start a dialog
                    // or an Activity for a result (in which case we will get a callback to
                    // onActivityResult()).
                    mConnectionResult.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    // Error with resolution, try calling connect() again
                    mConnectionResult = null;
                    mPlusClient.connect();
                }
            }
        }
    }

    private void getGooglePlusUserData() {
        // Starts at most one task at a time, and none after a successful fetch; the account name
        // is captured now for use in onPostExecute.
        if (mAsyncTask == null && !mHasCalledGooglePlusApiEndpoint) {
            final String accountName = mPlusClient.getAccountName();
            mAsyncTask = new GetPlusPersonDataTask(getActivity(), accountName) {

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    // Sets bit 4; onPreExecute, onPostExecute and both onCancelled variants run on
                    // the UI thread.
                    showProgress |= 4;
                    showProgress();
                }

                @Override
                protected void onCancelled(JSONObject jsonObject) {
                    super.onCancelled(jsonObject);
                    showProgress &= 0x1b;
                    showProgress();
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    showProgress &= 0x1b;
                    showProgress();
                }

                @Override
                protected void onUserRecoverAuthException(
                        UserRecoverableAuthException userRecoverableException) {
                    // The consent screen returns with REQUEST_CODE_RESOLVE_ERR, and
                    // onActivityResult reconnects on RESULT_OK; meanwhile the account is unlinked
                    // here.
                    startActivityForResult(userRecoverableException.getIntent(),
                            REQUEST_CODE_RESOLVE_ERR);
                    SocialSettingsFragment.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            removeAccount(R.id.google_plus);
                        }
                    });
                }

                @Override
                protected void onPostExecute(JSONObject person) {
                    // A null person leaves the account as it was and keeps the flag false, so the
                    // next onConnected tries the fetch again.
                    if (person != null) {
                        String name = person.optString("displayName", "unknown");
                        // The picture link uses the person id and a size of 45; a missing id gives
                        // an empty id in the link.
                        String picture = "https://plus.google.com/s2/photos/profile/"
                                + person.optString("id", "")
                                + "?sz=" + 45;

                        googlePlusUser.accountName = accountName;
                        googlePlusUser.displayName = name;
                        googlePlusUser.picture = picture;
                        DalraroDataManager.getInstance(SocialSettingsFragment.this.getActivity())
                                .saveGooglePlusUser(googlePlusUser);
                        googlePlus.setText(accountName);
                        googlePlus.setSelected(true);
                        if (socialListener != null) {
                            socialListener.onAddSocial(googlePlusUser);
                        }
                    }
                    mHasCalledGooglePlusApiEndpoint = (person != null);
                    // Clearing the task reference lets a later connection start another fetch if
                    // this one did not succeed.
                    mAsyncTask = null;
                    showProgress &= 0x1b;
                    showProgress();
                }
            };
            mAsyncTask.execute();
        }
    }
    //endregion

    protected void showProgress() {
        // The spinner shows while any fetch bit is set; for example, 4 keeps it visible and 0
        // hides it.
        progress.setVisibility(showProgress != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The failure is always stored for a later tap to resolve, and any fetch state is reset.
     * Resolution starts at once only while the sign-in dialog is showing, that is after a tap; if
     * the intent cannot be sent, the client tries to connect again.
     */
    @Override
    public void onConnectionFailed(ConnectionResult status) {
        resetAccountState();

        if (mConnectionProgressDialog.isShowing()) {
            // The user clicked the sign-in button already. Start to resolve
            // connection errors. Wait until onConnected() to dismiss the
            // connection dialog.
            if (status.hasResolution()) {
                try {
                    status.startResolutionForResult(getActivity(), REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    mPlusClient.connect();
                }
            }
        }

        // Save the result and resolve the connection failure upon a user click.
        mConnectionResult = status;
    }

    @Override
    public void onConnected() {
        // Dismissed on every connection, including the one from onStart, even when the dialog was
        // never shown.
        mConnectionProgressDialog.dismiss();

        // Any successful connection links Google+ if it is not yet linked, including the automatic
        // one from onStart, by saving an empty account that the fetch fills in.
        if (mPlusClient.isConnected() && googlePlusUser == null) {
            googlePlusUser = new GooglePlusUser();
            DalraroDataManager.getInstance(getActivity()).saveGooglePlusUser(googlePlusUser);
        }

        getGooglePlusUserData();
    }

    @Override
    public void onDisconnected() {
        // DO NOTHING
    }

    private void resetAccountState() {
        // Clearing the flag lets the next connection fetch the profile again, and the running task
        // is cancelled so its result cannot overwrite the new state.
        mHasCalledGooglePlusApiEndpoint = false;
        if (mAsyncTask != null) {
            mAsyncTask.cancel(false);
            mAsyncTask = null;
        }
    }
}
