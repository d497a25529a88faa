/*
 * Shows a person's profile screen: a header with name, city, about text, avatar, a karma icon and
 * four counts, and three tabs that swap child fragments in a content area. loadData takes one of
 * two paths. For the user's own profile, bindProfile fills the header from AppPrefs; for another
 * person, it shows the follow and message panel and loads the avatar from iconUrl. Either way it
 * then starts InfoLoadTask to fetch the rest from the server. Each task field is non-null only
 * while its task runs, so at most one of each kind runs. onPause removes the tab fragments and
 * cancels loading, and onResume rebuilds the current tab.
 */
package com.vellavio.sixplusthebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.ShapeImageView;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import app.fragments.KarmaInfoFragment;
import app.fragments.UserListFragment;
import app.helper.AppSingleton;
import app.helper.AppConstants;
import app.helper.AppUtils;
import app.helper.OfflineSyncManager;
import app.prefs.AppPrefs;

import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersonInfoFragment extends PersonFragment {
    // Callback notified when a tab is selected
    public interface PersonInfoListener {
        /**
         * Called from showTabContent with the new position before the tab's child fragment is
         * swapped.
         */
        void onTabSelected(int tabPosition);
    }

    /**
     * Toggles tracking of the shown account by posting the token and account; on success isTracked
     * is flipped locally rather than read back from the reply. Returns null on success, an error
     * message on failure, or an empty string when cancelled.
     */
    class FollowTask extends AsyncTask<Boolean, Void, String> {
        AppSingleton httpClient;

        FollowTask() {
            this.httpClient = new AppSingleton();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Boolean... params) {
            try {
                // Checking before the request avoids a network call when cancel(true) came before
                // the thread started.
                if (isCancelled()) return "";

                JSONObject postData = new JSONObject();
                postData.put("token", AppPrefs.getInstance().getToken());
                postData.put("account", account);
                JSONObject resultObj = this.httpClient.requestJson(
                    "https://server.example:8080/account/track/link", "POST", postData);
                if (isCancelled()) return "";

                // A null reply gives the generic retry message. A non-zero errcode gives the
                // server's message only while the fragment is still added, and otherwise an empty
                // string.
                if (resultObj == null) return getString(R.string.error_try_again_later);
                if (resultObj.has("errcode") && resultObj.getInt("errcode") != 0) {
                    return isAdded() ? AppUtils.getErrorMessage(getActivity(), resultObj) : "";
                }
                // Written on the background thread; onPostExecute reads it afterwards to choose
                // the button label.
                isTracked = !isTracked;
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return getString(R.string.error_try_again_later);
            }
        }

        protected void onPostExecute(String errorMsg) {
            // A cancelled task normally reaches onCancelled instead, which clears followTask on
            // that path.
            if (isCancelled()) return;
            // Clearing the field lets the follow button start another toggle; taps are ignored
            // while it is non-null.
            followTask = null;
            if (null == errorMsg) {
                followButton.setText(isTracked ? R.string.stop_follow : R.string.follow);
            } else {
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }

        protected void onCancelled(String errorMsg) {
            super.onCancelled(errorMsg);
            followTask = null;
        }
    }

    /**
     * Loads the avatar bitmap on the background thread with Glide's blocking get(). With no
     * argument or an empty one it loads the default drawable; otherwise it appends the given path
     * to the server's files location.
     */
    class AvatarLoadTask extends AsyncTask<String, Void, String> {
        private Bitmap avatarBitmap = null;

        protected String doInBackground(String... params) {
            if (isCancelled()) return "";
            if (!isAdded()) return "";

            try {
                // A zero-length params array is what bindProfile's no-argument execute produces
                // when no icon URL is stored.
                if (params.length <= 0 || params[0].isEmpty()) {
                    if (isCancelled()) return "";
                    avatarBitmap = Glide.with(SixBookApplication.getInstance())
                            .load(R.drawable.user_default)
                            .asBitmap()
                            .into(-1, -1)
                            .get();
                } else {
                    if (isCancelled()) return "";
                    avatarBitmap = Glide.with(SixBookApplication.getInstance())
                            .load("http://server.example/sixbook/frontend/web/files/" + params[0])
                            .asBitmap()
                            .into(-1, -1)
                            .get();
                }
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the thread's interrupt flag, and
                // cancel(true) interrupts this thread, so the flag is restored. Failures still
                // return null, leaving avatarBitmap null.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(String errorMsg) {
            if (isCancelled()) return;
            avatarTask = null;
            // Both checks are needed because a failed load also returns null; the view then keeps
            // its current image.
            if (null == errorMsg && null != avatarBitmap) {
                avatarView.setImageBitmap(avatarBitmap);
            }
        }

        protected void onCancelled(String errorMsg) {
            super.onCancelled(errorMsg);
            avatarTask = null;
        }
    }

    /**
     * Fetches the account's info on a background thread into the task's own fields: counts, follow
     * state, about, location and a karma image. onPostExecute then copies these into the views.
     */
    class InfoLoadTask extends AsyncTask<String, Void, String> {
        private AppSingleton httpClient;

        private int levelIcon = 0;
        private String karmaImagePath = "";
        private JSONArray karmaParams = null;
        private String aboutText = "";
        private String locationText = "";

        /**
         * Each id's index matches the index in the server's params array. For example, params
         * [3,1,5,2] writes 3 to tv_count_continue and 2 to tv_count_todo.
         */
        private int[] countViewIds = {
            R.id.tv_count_continue,
            R.id.tv_count_bad,
            R.id.tv_count_good,
            R.id.tv_count_todo
        };

        InfoLoadTask() {
            this.httpClient = new AppSingleton();
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(String... params) {
            if (isCancelled()) return "";

            try {
                JSONObject req = new JSONObject();
                req.put("token", AppPrefs.getInstance().getToken());
                // An empty account (own profile from newInstance) sends the account stored in
                // AppPrefs instead.
                req.put("account", account.isEmpty() ? AppPrefs.getInstance().getAccount() : account);
                JSONObject resObj = this.httpClient.requestJson(
                    "https://server.example:8080/account/info", "POST", req);
                if (isCancelled()) return "";

                if (resObj == null) return getString(R.string.error_try_again_later);
                if (resObj.has("errcode") && resObj.getInt("errcode") != 0) {
                    return isAdded() ? AppUtils.getErrorMessage(getActivity(), resObj) : "";
                }

                // A missing params array becomes four zeros, and optInt(i, 0) in onPostExecute
                // also covers a shorter array, so every count view gets a number.
                karmaParams = resObj.has("params")
                        ? resObj.getJSONArray("params")
                        : new JSONArray("[0,0,0,0]");
                // A missing or false is_track gives false; this value decides the follow label
                // later.
                isTracked = resObj.has("is_track") && resObj.getBoolean("is_track");
                aboutText = resObj.has("about") ? resObj.getString("about") : "";
                locationText = resObj.has("location") ? resObj.getString("location") : "";

                AppPrefs prefs = AppPrefs.getInstance();
                // Stored scores are replaced only when the reply carries karma_score; otherwise
                // the scores already in AppPrefs are used below.
                if (resObj.has("karma_score")) {
                    prefs.setKarmaScores(resObj.optJSONArray("karma_score"));
                }
                JSONArray prefsKarma = prefs.getKarmaScores();
                // With no stored scores, the image path comes from the latest notice text, and
                // only if that is null or empty does levelIcon fall back to the first
                // AppConstants.kamaImages entry. With scores, pickBestSlots' results [0] and [1]
                // select the note path, and [0] and [2] select the icon when the path is empty.
                if (prefsKarma.length() == 0) {
                    karmaImagePath = AppUtils.getLatestNoticeText();
                    if ((null == karmaImagePath) || (karmaImagePath.isEmpty())) {
                        levelIcon = AppConstants.kamaImages[0];
                    }
                } else {
                    int[] bestCounts = AppUtils.pickBestSlots(
                            prefsKarma.optInt(0, 0),
                            prefsKarma.optInt(1, 0),
                            prefsKarma.optInt(2, 0),
                            prefsKarma.optInt(3, 0));
                    karmaImagePath = AppUtils.getNoteText(bestCounts[0], bestCounts[1]);
                    if ((null == karmaImagePath) || (karmaImagePath.isEmpty())) {
                        levelIcon = AppUtils.getKamaIcon(bestCounts[0], bestCounts[2]);
                    }
                }

                // A final check so a task cancelled during parsing reports nothing.
                if (isCancelled()) return "";
            } catch (JSONException e) {
                e.printStackTrace();
                return getString(R.string.error_try_again_later);
            } catch (NullPointerException e) {
                return getString(R.string.error_try_again_later);
            }
            return null;
        }

        protected void onPostExecute(String errorMsg) {
            // Cleared before the cancellation check, so a later loadData can start a new info
            // request.
            infoTask = null;
            if (isCancelled()) return;

            if (null == errorMsg) {
                // levelIcon takes precedence because it is set only when the path came out empty.
                // Example: no scores and an empty notice text give kamaImages[0], shown by
                // setImageResource; a non-empty path is instead loaded from the server with centre
                // crop and no animation.
                if (levelIcon > 0) {
                    karmaMiniView.setImageResource(levelIcon);
                } else if (!karmaImagePath.isEmpty()) {
                    Glide.with(SixBookApplication.getInstance())
                            .load("http://server.example/sixbook/frontend/web/files/" + karmaImagePath)
                            .centerCrop()
                            .dontAnimate()
                            .into(karmaMiniView);
                }

                for (int i = 0; i < countViewIds.length; i++) {
                    TextView target = seedLayout.findViewById(countViewIds[i]);
                    target.setText(String.valueOf(karmaParams.optInt(i, 0)));
                }

                // Header text is written here only for another person's profile, because
                // bindProfile has already filled it from prefs for the user's own profile.
                if (!(isOwnProfile ||
                        account.equals(AppPrefs.getInstance().getAccount()))) {
                    followButton.setText(isTracked ? R.string.stop_follow : R.string.follow);
                    cityView.setText(locationText);
                    aboutView.setText(aboutText);
                    nameView.setText(displayName);
                }
            } else if (!errorMsg.isEmpty()) {
                Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
            }
        }

        protected void onCancelled(String errorMsg) {
            super.onCancelled(errorMsg);
            infoTask = null;
        }
    }

    /**
     * Each task field doubles as a running flag that loadData, bindProfile and the follow button
     * check before starting a task.
     */
    private InfoLoadTask infoTask = null;
    private AvatarLoadTask avatarTask = null;
    private FollowTask followTask = null;
    private PersonInfoListener tabListener;

    /**
     * The tab child currently shown; showTabContent hides it before showing or adding the next
     * one.
     */
    private Fragment currentFragment = null;
    private FragmentPersonShared sharedFragment = null;
    private UserListFragment listFragment = null;

    private CoordinatorLayout coordinatorLayout = null;
    private AppBarLayout appBarLayout = null;
    private TabLayout tabLayout;
    private Button followButton = null;

    private View toolPanel = null;
    private TextView nameView = null;
    private TextView cityView = null;
    private TextView aboutView = null;
    private ImageView karmaMiniView = null;
    private ShapeImageView avatarView = null;
    private LinearLayout seedLayout = null;

    /**
     * A random UUID created once in onCreate and restored from saved state, then passed to both
     * tab child fragments.
     */
    private String uniqueId = "";
    private String account = "";
    private String displayName = "";
    private String iconUrl = "";

    /**
     * True exactly when account is empty (see setAccount). An account equal to the stored one is
     * treated as the user's own in loadData and InfoLoadTask, but this flag stays false, so the
     * edit menu and navigation icon follow the other-person path.
     */
    private boolean isOwnProfile = true;
    private boolean isTracked = false;
    private int showTabId = 0;
    /**
     * Scratch output for the consumed distances reported by the app bar behavior in resetLayout.
     */
    private int[] scrollConsumed = new int[2];

    /**
     * Builds the user's own profile: the empty account makes isOwnProfile true.
     */
    public static PersonInfoFragment newInstance() {
        PersonInfoFragment instance = new PersonInfoFragment();
        instance.setAccount("");
        return instance;
    }

    /**
     * These values live in fields rather than an arguments bundle, so they survive recreation only
     * through onSaveInstanceState.
     */
    public static PersonInfoFragment newInstanceWithArgs(
            String account, String name, String iconUrl, int showTabId) {
        PersonInfoFragment instance = new PersonInfoFragment();
        instance.setAccount(account);
        instance.displayName = name;
        instance.iconUrl = iconUrl;
        instance.showTabId = showTabId;
        return instance;
    }

    /**
     * The only place isOwnProfile is derived; onCreate calls it again after restoring account from
     * saved state.
     */
    private void setAccount(String account) {
        this.account = account;
        this.isOwnProfile = account.isEmpty();
    }

    private void loadData() {
        // toolPanel is null until onCreateView runs, so a refresh before the view exists does
        // nothing.
        if (null == toolPanel) return;
        if (isOwnProfile ||
                account.equals(AppPrefs.getInstance().getAccount())) {
            toolPanel.setVisibility(View.GONE);
            bindProfile();
        } else {
            toolPanel.setVisibility(View.VISIBLE);
            // Repeated calls do not stack requests while a task of the same kind is still running.
            if (null == avatarTask) {
                avatarTask = new AvatarLoadTask();
                avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, iconUrl);
            }
        }
        if (null == infoTask) {
            infoTask = new InfoLoadTask();
            infoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // Shows the karma info overlay, reusing an existing one if present
    private void showKarmaInfo() {
        // The host depends on the activity. In MainActivity it uses the parent fragment's manager
        // and the main overlay container; in ActivityPersonInfo it uses this fragment's parent
        // manager and the mask container. In any other activity nothing is shown.
        androidx.fragment.app.FragmentActivity activity = getActivity();
        if (activity == null) return;

        androidx.fragment.app.Fragment parentFragment = null;

        if (activity instanceof MainActivity) {
            parentFragment = getParentFragment();
        } else if (activity instanceof ActivityPersonInfo) {
            parentFragment = this;
        }

        if (parentFragment == null) return;

        androidx.fragment.app.FragmentManager fm = parentFragment.getParentFragmentManager();
        if (fm == null) return;

        androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction()
                .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null);

        // A fragment already tagged karma_info is shown again rather than added a second time.
        // Both paths go on the back stack, so Back undoes the transaction.
        KarmaInfoFragment info = (KarmaInfoFragment) fm.findFragmentByTag("karma_info");
        if (info == null) {
            info = KarmaInfoFragment.newInstance();
            if (activity instanceof MainActivity) {
                ft.add(R.id.llMainOverlay, info, "karma_info");
            } else if (activity instanceof ActivityPersonInfo) {
                ft.add(R.id.activity_person_info_mask, info, "karma_info");
            }
        } else {
            ft.show(info);
        }

        ft.commit();
    }

    /**
     * Replaces the person content container with the config screen under the tag person_config,
     * which onOptionsItemSelected looks up to decide what Home does.
     */
    private void openConfig() {
        PersonConfigFragment configFragment = PersonConfigFragment.newInstance();
        getParentFragmentManager().beginTransaction()
                .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(
                        R.id.person_content_container,
                        configFragment,
                        "person_config")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Tab positions are 0 = shared, 1 = fans, 2 = follow, and showTabContent relies on this order.
     * On first creation the content is shown directly before the listener is attached. Selecting
     * tabId afterwards triggers showTabContent only when that tab was not already selected.
     */
    private void setupTabs(int tabId, boolean isFirstCreated) {
        tabLayout.addTab(tabLayout.newTab().setText(R.string.person_info_shared_seed));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.person_info_fans));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.person_info_follow));

        if (isFirstCreated) {
            showTabContent(tabId);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTabContent(tab.getPosition());
            }
        });

        // tabId must be 0 to 2, or getTabAt returns null.
        tabLayout.getTabAt(tabId).select();
    }

    /**
     * Tab 0 keeps one persistent shared fragment. Tabs 1 and 2 share one UserListFragment, told
     * which list to show by tabId == 1. Example: switching from 1 to 2 with a ready list shows it
     * and calls reload(false, account) instead of creating a new one.
     */
    private void showTabContent(int tabId) {
        androidx.fragment.app.FragmentManager fragmentManager = getParentFragmentManager();
        if (fragmentManager == null) return;

        androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (currentFragment != null) {
            fragmentTransaction.hide(currentFragment);
        }
        // Recorded so that onSaveInstanceState and onResume know which tab to restore.
        showTabId = tabId;

        if (tabListener != null) {
            tabListener.onTabSelected(tabId);
        }
        if (0 == tabId) {
            if (sharedFragment == null) {
                sharedFragment = FragmentPersonShared.newInstance(
                        1,
                        uniqueId,
                        account);
                fragmentTransaction.add(R.id.person_info_tab_content, sharedFragment);
            } else {
                fragmentTransaction.show(sharedFragment);
            }

            fragmentTransaction.commit();
            currentFragment = sharedFragment;
        } else {
            if (null == listFragment) {
                // fresh new setup
                listFragment = UserListFragment.newInstance(
                        uniqueId, tabId == 1, account, 4, this);
                fragmentTransaction.add(R.id.person_info_tab_content, listFragment).commit();
            } else if (listFragment.isListReady()) {
                // simply switching
                fragmentTransaction.show(listFragment).commit();
                listFragment.reload(tabId == 1, account);
            } else {
                // remove and then add new setup
                fragmentManager.beginTransaction().remove(listFragment).commit();
                listFragment = UserListFragment.newInstance(
                        uniqueId, tabId == 1, account, 4, this);
                fragmentTransaction.add(R.id.person_info_tab_content, listFragment).commit();
            }
            currentFragment = listFragment;
        }
    }

    /**
     * Fills the user's own header from AppPrefs: user name, the city and about flags, and the
     * stored icon URL. With no URL the avatar task gets no argument and loads the default image.
     */
    private void bindProfile() {
        AppPrefs prefs = AppPrefs.getInstance();
        nameView.setText(prefs.getUserName());
        cityView.setText(prefs.getFlag("city"));
        aboutView.setText(prefs.getFlag("about"));
        String avatarUrl = AppPrefs.getInstance().getIconUrl();
        if (null == avatarTask) {
            avatarTask = new AvatarLoadTask();
            if ((null == avatarUrl) || (avatarUrl.isEmpty())) {
                avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, avatarUrl);
            }
        }
    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Posts the work to a Handler on the calling thread's looper, so loadData and resetLayout run
     * on a later pass of that looper rather than inside the caller.
     */
    public void refresh() {
        final PersonInfoFragment self = this;
        Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                self.loadData();
                self.resetLayout();
            }
        };
        new Handler().post(refreshTask);
    }

    /**
     * Returns the screen to its first state: selects tab 0, shows the shared content and refreshes
     * it. It then passes a nested pre-scroll with a dy of -1000 straight to the app bar's
     * CoordinatorLayout behavior, with no real touch. Each later step is skipped when its view,
     * layout params or behavior is missing.
     */
    public void resetLayout() {
        if (tabLayout != null) {
            TabLayout.Tab initialTab = tabLayout.getTabAt(0);
            if (initialTab != null) {
                initialTab.select();
            }
        }
        showTabContent(0);

        FragmentPersonShared targetFragment = sharedFragment;
        if (targetFragment != null) {
            targetFragment.refresh();
        }

        // AppBarLayout is a LinearLayout subclass, so the assignment needs no cast.
        LinearLayout tabPanel = appBarLayout;
        if ((tabPanel == null) || (coordinatorLayout == null)) return;

        CoordinatorLayout.LayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams) tabPanel.getLayoutParams();
        if (null == layoutParams) return;

        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (null == behavior) return;

        behavior.onNestedPreScroll(
                coordinatorLayout,
                appBarLayout,
                null,
                0,
                -1000,
                scrollConsumed);
    }

    /**
     * A fresh creation gets a new UUID. After recreation every saved field is read back and
     * isOwnProfile is recomputed through setAccount.
     */
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        if (null == savedState) {
            uniqueId = UUID.randomUUID().toString();
        } else {
            uniqueId = savedState.getString("UIID");
            account = savedState.getString("account");
            displayName = savedState.getString("name");
            iconUrl = savedState.getString("icon_url");
            showTabId = savedState.getInt("show_tab_id");
            setAccount(account);
        }
    }

    // Registers a listener notified when the selected tab changes
    public void setTabListener(PersonInfoListener tabListener) {
        this.tabListener = tabListener;
    }

    /**
     * The menu is cleared first so that items inflated earlier do not pile up. The first item is
     * the edit action, visible only for the user's own profile.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.edit, menu);
        menu.getItem(0).setVisible(isOwnProfile);
    }

    /**
     * Binds the header views and buttons, then loads data and builds the tabs. The navigation icon
     * is the menu drawable for the user's own profile and a back arrow otherwise.
     */
    public View onCreateView(LayoutInflater layoutInflater,
            ViewGroup container, Bundle savedState) {
        View rootView = layoutInflater.inflate(R.layout.fragment_person_info, container, false);

        coordinatorLayout = rootView.findViewById(R.id.coordinatorlayout);
        appBarLayout = rootView.findViewById(R.id.appbar);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        int navId = (isOwnProfile ? R.drawable.menu : R.drawable.action_back);
        AppUtils.setupToolbar(getActivity(), toolbar, navId, 0);

        tabLayout = rootView.findViewById(R.id.tablayout_person_info_tabs);
        toolPanel = rootView.findViewById(R.id.ll_person_tool);
        karmaMiniView = rootView.findViewById(R.id.iv_kama_mini);
        seedLayout = rootView.findViewById(R.id.ll_person_info_seed);

        // Make room for the status bar above the header
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                getActivity() instanceof ActivityPersonInfo) {
            AppUtils.adjustToolbarPadding(getActivity(), toolbar);
            ImageView backgroundView = rootView.findViewById(R.id.iv_person_header_bg);
            // The cast requires the header background's parent to be a RelativeLayout; the status
            // bar height is added to its laid-out height.
            int baseHeight = ((RelativeLayout.LayoutParams) backgroundView.getLayoutParams()).height;
            backgroundView.getLayoutParams().height = baseHeight + AppUtils.getStatusBarHeight();
        }

        avatarView = rootView.findViewById(R.id.iv_person_info_avatar);
        followButton = rootView.findViewById(R.id.btn_follow);
        Button messageButton = rootView.findViewById(R.id.btn_message);
        nameView = rootView.findViewById(R.id.tv_person_name);
        cityView = rootView.findViewById(R.id.tv_person_city);
        aboutView = rootView.findViewById(R.id.tv_person_about);

        // Removes any text transformation, such as a theme's all-caps, so the labels appear as
        // written.
        followButton.setTransformationMethod(null);
        messageButton.setTransformationMethod(null);

        followButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (null == followTask) {
                    followTask = new FollowTask();
                    followTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        messageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The message screen receives the shown person's account, name and icon URL.
                Intent msgIntent = new Intent(getActivity(), ActivityMessage.class);
                msgIntent.putExtra("account", account);
                msgIntent.putExtra("name", displayName);
                msgIntent.putExtra("icon_url", iconUrl);
                startActivity(msgIntent);
            }
        });

        karmaMiniView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showKarmaInfo();
            }
        });

        // loadData must come after the views are bound, or it returns at once. Tab content is
        // added here only on a fresh creation; after recreation it comes from the tab selection or
        // onResume.
        loadData();
        setupTabs(showTabId, savedState == null);

        // After recreation the listener is linked again to the parent PersonHostFragment.
        if (null != savedState) {
            Fragment parentFragment = getParentFragment();
            if (parentFragment instanceof PersonHostFragment) {
                setListener((PersonHostFragment) parentFragment);
            }
        }

        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Cancels a pending follow toggle and drops the tab listener so that nothing calls back into a
     * host this fragment has left.
     */
    public void onDetach() {
        if (followTask != null) {
            followTask.cancel(true);
            followTask = null;
        }
        super.onDetach();
        tabListener = null;
    }

    /**
     * Home does nothing here while the config screen is visible. Otherwise the user's own profile
     * reports to listener.onPersonReady() and another person's profile goes back. The superclass
     * result is always returned.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_edit:
                openConfig();
                break;

            case android.R.id.home:
                PersonConfigFragment configFragment =
                    (PersonConfigFragment) getParentFragmentManager().findFragmentByTag("person_config");
                if ((configFragment == null) || !configFragment.isVisible()) {
                    if (isOwnProfile) {
                        listener.onPersonReady();
                    } else {
                        getActivity().onBackPressed();
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Removes both tab fragments and nulls the fields, so onResume rebuilds the current tab.
     * commitAllowingStateLoss avoids an exception if state is already saved. Info and avatar
     * loading are cancelled here, while a follow toggle is cancelled only in onDetach.
     */
    public void onPause() {
        super.onPause();

        androidx.fragment.app.FragmentTransaction fragmentTransaction =
            getParentFragmentManager().beginTransaction();

        if (listFragment != null) {
            fragmentTransaction = fragmentTransaction.remove(listFragment);
            listFragment = null;
        }
        if (sharedFragment != null) {
            fragmentTransaction = fragmentTransaction.remove(sharedFragment);
            sharedFragment = null;
        }
        fragmentTransaction.commitAllowingStateLoss();

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        if (avatarTask != null) {
            avatarTask.cancel(true);
            avatarTask = null;
        }
    }

    /**
     * For the user's own profile, edit is shown only while the network is available, and
     * visibility changes only when it differs from the current state.
     */
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean isAvailable = OfflineSyncManager.isNetworkAvailable();
        MenuItem editMenuItem = menu.getItem(0);
        if (isOwnProfile &&
            (isAvailable != editMenuItem.isVisible())) {
            editMenuItem.setVisible(isAvailable);
        }
    }

    /**
     * Rebuilds the current tab's child fragment only when it is missing. After onPause it always
     * is, and after recreation setupTabs skips it, so this is where that content returns.
     */
    public void onResume() {
        super.onResume();
        if (0 != showTabId) {
            if (listFragment != null) {
                return;
            }
        } else {
            if (sharedFragment != null) {
                return;
            }
        }
        showTabContent(showTabId);
    }

    /**
     * These keys must match the ones onCreate reads back.
     */
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putString("UIID", uniqueId);
        savedState.putString("account", account);
        savedState.putString("name", displayName);
        savedState.putString("icon_url", iconUrl);
        savedState.putInt("show_tab_id", showTabId);
    }
}
