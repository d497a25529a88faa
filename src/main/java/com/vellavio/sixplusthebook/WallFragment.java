/*
 * Shows a paged feed of posts from the shared PostStore, filtered by a friends or nearby mode and
 * by the device location, inside a coordinator layout with a hiding mode switch. FeedTask posts
 * the token, mode, coordinates and PostStore.cursorTime, then appends the returned page to
 * PostStore and refreshes the adapter; an empty cursor means "first page", so the store is cleared
 * first. The feedTask field works as a lock: loadFeed does nothing while it is set, and the task
 * clears it when it finishes or is cancelled. Location callbacks, swipe refresh, mode clicks and
 * near-end scrolling all lead into loadFeed. Item taps share through the host activity, toggle a
 * like through LikeTask, or open a OneGoodFragment overlay; search results are shown in a child
 * SearchFragment.
 */
package com.vellavio.sixplusthebook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.ViewCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.ShapeImageView;
import com.google.android.material.appbar.AppBarLayout;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fragments.RandomSeedFragment;
import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.helper.OfflineSyncManager;
import app.helper.LocationHelper;
import app.prefs.AppPrefs;
import adapter.MainWallAdapter;
import model.PostStore;

public class WallFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
                                                      OneGoodFragment.OnGoodActionListener,
                                                      LocationHelper.LocationCallback,
                                                      SearchFragment.ResultListener {

    /**
     * Host activity, set in onAttach and cleared in onDetach; share actions check it for null
     * because taps can arrive after detach.
     */
    private OnSocialShareListener socialShareListener = null;
    private LocationHelper locationHelper = null;
    /**
     * Non-null while a feed request is running; loadFeed and onModeClick return early while it is
     * set, so only one page request is in flight at a time.
     */
    private WallFragment.FeedTask feedTask = null;

    private RecyclerView recyclerView = null;
    private CoordinatorLayout coordinatorLayout = null;
    private AppBarLayout appBarLayout = null;
    private SearchView searchView = null;
    /**
     * Index 0 holds the friends toggle and index 1 the nearby toggle; setModeSelected relies on
     * this order.
     */
    private LinearLayout[] modeButtons = new LinearLayout[2];
    private View offlineMask = null;

    private MainWallAdapter wallAdapter;
    private int sharePosition = 3;
    /**
     * Receives the consumed amounts when refreshWall drives the app bar behavior's
     * onNestedPreScroll; the values are never read back.
     */
    private int[] collapseOffsets = new int[2];
    /**
     * Paging latch for the scroll listener: it is cleared once a larger item count has been
     * recorded, and set again when a near-end load is started, so the same page end does not
     * trigger repeated loads.
     */
    private boolean canLoadMore = true;
    /**
     * Item count seen when the latch was last cleared; a load is only considered finished once the
     * adapter count grows past it.
     */
    private int previousTotal = 0;
    /**
     * How many items before the end a load should start: with 20 items, the last visible position
     * must reach 18 (18 + 3 > 20).
     */
    private int visibleThreshold = 3;
    /**
     * Set when the server returns no posts and no end_time; it stops scroll-triggered loading
     * until a refresh or a location change clears it.
     */
    private boolean isEnd = false;
    private OneGoodFragment itemFragment;
    /**
     * Id of a single post to open; the empty string means there is none, and loadPendingOne clears
     * it after starting the request.
     */
    private String pendingOneId = "";
    private OneItemTask oneItemTask = null;
    private LikeTask likeTask = null;
    /**
     * Bound to the looper of the thread that builds the fragment; loadFeed and refreshWall post
     * through it so the work runs after the current callback returns.
     */
    private Handler handler = new Handler();

    private SwipeRefreshLayout swipeRefreshLayout;

    private double latitude = 0.0, longitude = 0.0;
    private int mode = 3;   // 1: friends only, 3: nearby

    /**
     * Selected toggles use white text and unselected ones use the gray hint colour.
     */
    private int colorFor(boolean selected) {
        return ContextCompat.getColor(requireContext(),
                selected ? R.color.white : R.color.gray_hint);
    }

    /**
     * The tag of the tapped view holds a different object depending on the source: inside the
     * detail dialog it is the ImageView itself, and in the list it is the row's WallViewHolder,
     * whose postImage is used.
     */
    private Bitmap bitmapFromView(boolean fromDialog, View view) {
        ImageView imageView = fromDialog ?
                (ImageView) view.getTag() :
                ((MainWallAdapter.WallViewHolder)view.getTag()).postImage;
        return AppUtils.getBitmapFromImageView(imageView);
    }

    /**
     * Used when no location can be had (denied, declined or unavailable); the feed is then
     * requested with 0.0, 0.0 as coordinates.
     */
    private void resetLocation() {
        latitude = 0.0;
        longitude = 0.0;
        this.loadFeed();
    }

    /**
     * Implemented by the host activity; type is 1 for the Facebook share button and 0 for the
     * Twitter one in handleItemAction.
     */
    public interface OnSocialShareListener {
        void shareContent(String id, int type, String name,
                          String content, Bitmap bitmap, int virtue,
                          String city, String time);
    }

    public static WallFragment newInstance() {
        return new WallFragment();
    }

    /**
     * Ignored while a feed request runs, so the mode and the list on screen cannot get out of
     * step; clicks on other views return before the toggle look changes.
     */
    @SuppressLint("NonConstantResourceId")
    private void onModeClick(View view) {
        if (feedTask != null) return;
        boolean isFriendMode;
        switch(view.getId()) {
            case R.id.ll_wall_friend:
                isFriendMode = true;
                this.mode = 1;
                this.refreshWall();
                break;
            case R.id.ll_wall_near:
                isFriendMode = false;
                this.mode = 3;
                this.refreshWall();
                break;
            default:
                return;
        }
        setModeSelected(isFriendMode);
    }

    /**
     * The task is created and started in a posted runnable rather than inline; in processResponse
     * this means the chained task is assigned after onPostExecute has already set feedTask to
     * null, so the new reference is not overwritten.
     */
    private void loadFeed() {
        if (feedTask != null) return;

        final Runnable runnable = new Runnable() {
            public void run() {
                feedTask = new WallFragment.FeedTask();
                feedTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppPrefs.getInstance().getToken());
            }
        };
        handler.post(runnable);
    }

    /**
     * Applies the activated state, icon and text colour to both toggles at once, so exactly one of
     * them always appears selected.
     */
    private void setModeSelected(boolean isFriendMode){
        // friends
        modeButtons[0].setActivated(isFriendMode);
        ImageView iv = modeButtons[0].findViewById(R.id.iv_wall_mode_friend);
        iv.setImageResource(isFriendMode ? R.drawable.goodwall_friends_icon_white : R.drawable.goodwall_friends_icon_gray);
        TextView mode = modeButtons[0].findViewById(R.id.tv_wall_mode_friend);
        mode.setTextColor(colorFor(isFriendMode));

        // near
        modeButtons[1].setActivated(!isFriendMode);
        iv = modeButtons[1].findViewById(R.id.iv_wall_mode_near);
        iv.setImageResource(isFriendMode ? R.drawable.goodwall_nearby_icon_gray : R.drawable.goodwall_nearby_icon_white);
        mode = modeButtons[1].findViewById(R.id.tv_wall_mode_near);
        mode.setTextColor(colorFor(!isFriendMode));
    }

    /**
     * Shows a seed overlay only when MainActivity's takeTabReloadFlag returns true and AppPrefs
     * has a non-empty next seed. An existing "random_seed" fragment is reused with new content;
     * otherwise a new one is added to llMainOverlay.
     */
    private void attachRandomSeed() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            final MainActivity mainActivity = (MainActivity) activity;
            if (mainActivity.takeTabReloadFlag()) {

                final String content = AppPrefs.getInstance().nextSeed();

                // The transaction is only built while the fragment is attached and not leaving,
                // since getChildFragmentManager needs an attached fragment.
                if (isAdded() && !isRemoving() && !isDetached() && !content.isEmpty()) {
                    final FragmentManager fragmentManager = getChildFragmentManager();
                    final FragmentTransaction transaction = fragmentManager.beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null);
                    RandomSeedFragment fragment = (RandomSeedFragment) fragmentManager.findFragmentByTag("random_seed");
                    if (fragment == null) {
                        fragment = RandomSeedFragment.newInstance(content, "");
                        transaction.add(R.id.llMainOverlay, fragment, "random_seed").commit();
                    } else {
                        fragment.setContent(content, "");
                        transaction.show(fragment).commit();
                        fragment.refreshViews();
                    }
                }
            }
        }
    }

    /**
     * Passed to MainWallAdapter so that row clicks reach handleItemAction with isFromDialog set to
     * false.
     */
    public interface OnItemClickListener {
        void onItemClick(PostStore.ThingItem item, View view);
    }

    @Override
    public void onActionClick(PostStore.ThingItem item, View view, boolean fromDialog) {
        handleItemAction(item, view, fromDialog);
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement OnSocialShareListener,
     * because sharing depends on it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSocialShareListener) {
            socialShareListener = (OnSocialShareListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSocialShareListener");
        }
    }

    /**
     * Restores the paging counters saved in onSaveInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            previousTotal = savedInstanceState.getInt("previous_total");
            isEnd = savedInstanceState.getBoolean("is_end");
            // With the latch cleared, the scroll listener keeps the restored previousTotal and
            // starts the next load only when the user nears the end.
            canLoadMore = false;
        }
    }

    /**
     * Builds the wall menu; its search item shows the back arrow while expanded and shows results
     * in a child SearchFragment.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items left by other fragments so only the wall menu is shown.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.wall, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search);

        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof AppCompatActivity) {
                    ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                    AppUtils.hideHomeUp(actionBar);
                }

                // Collapsing the search closes the result fragment, which was added to the child
                // back stack on submit.
                if (getChildFragmentManager().getBackStackEntryCount() > 0)
                    getChildFragmentManager().popBackStack();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof AppCompatActivity) {
                    ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                    AppUtils.showHomeUp(actionBar, R.drawable.action_back);
                }
                return true;
            }

        });

        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            // Empty queries are ignored. An existing "wall_result" fragment is reused: if it is
            // already resumed, startSearch is enough, otherwise it is put back with replace.
            // commitAllowingStateLoss lets the transaction run even after state has been saved.
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();

                if (!query.isEmpty()) {
                    FragmentManager fragmentManager = getChildFragmentManager();
                    FragmentTransaction transaction = fragmentManager
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null);

                    SearchFragment fragment = (SearchFragment) fragmentManager.findFragmentByTag("wall_result");
                    if (fragment == null) {
                        transaction.add(R.id.ll_wall_result, SearchFragment.newInstance(query), "wall_result")
                                .commitAllowingStateLoss();
                    } else {
                        fragment.startSearch(query);
                        if (fragment.isResumed()) return true;
                        transaction.replace(R.id.ll_wall_result, fragment, "wall_result")
                                .commitAllowingStateLoss();
                    }
                }
                return true;
            }
        });
    }

    /**
     * Inflates the list, wires the toolbar, the location helper, the adapter, the hiding behavior,
     * infinite scrolling and the mode toggles. A recreated view that still has posts in PostStore
     * only redraws them; otherwise a location lookup is started, and its callbacks load the first
     * page.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View view = inflater.inflate(R.layout.fragment_thing_list, container, false);

        attachRandomSeed();
        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar, 0, R.string.tab_label_wall);

        // The helper is kept across view recreation, so init runs only once per fragment instance.
        if (this.locationHelper == null) {
            this.locationHelper = LocationHelper.getInstance();
            LocationHelper.init(getActivity(), this);
        }

        // Restores whether the user declined location, so a recreated view does not ask again.
        if (bundle != null) {
            this.locationHelper.setLocationDeclined(bundle.getBoolean("is_reject_location"));
        }

        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        this.swipeRefreshLayout = swipeRefreshLayout;
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
        }

        coordinatorLayout = view.findViewById(R.id.coordinatorlayout);
        appBarLayout = view.findViewById(R.id.appbar);
        offlineMask = view.findViewById(R.id.ll_offline_mask);
        modeButtons[0] = view.findViewById(R.id.ll_wall_friend);
        modeButtons[1] = view.findViewById(R.id.ll_wall_near);
        setModeSelected(this.mode == 1);

        recyclerView = view.findViewById(R.id.list);

        // Set the adapter
        if (recyclerView instanceof RecyclerView) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The adapter reads the shared PostStore.items list directly; the screen width in
            // pixels is passed to it.
            wallAdapter = new MainWallAdapter(PostStore.items, metrics.widthPixels, new OnItemClickListener() {
                @Override
                public void onItemClick(PostStore.ThingItem item, View view) {
                    handleItemAction(item, view, false);
                }
            });
            Context context = recyclerView.getContext();
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int widthInDp = 16;
            // Converts 16dp to pixels with rounding: at density 2.0, 16 * 2.0 + 0.5 = 32.5, which
            // becomes 32 px; at 1.5 it becomes 24 px.
            int widthInPx = (int) (widthInDp * displayMetrics.density + 0.5f);
            recyclerView.addItemDecoration(new AppUtils().new SpaceItemDecoration(widthInPx));
            recyclerView.setAdapter(wallAdapter);
        }

        // hide the mode switch while scrolling
        LinearLayout ll = view.findViewById(R.id.ll_mode_group);
        // Attaches the behavior through the layout params, so the mode bar slides away while the
        // list scrolls down.
        HidingScrollBehavior hidingScrollBehavior = new HidingScrollBehavior();
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ll.getLayoutParams();
        layoutParams.setBehavior(hidingScrollBehavior);

        // Scroll loading
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        // Only downward scrolls (dy >= 0) count. Example: 20 items and the latch set, so the latch
        // is cleared and previousTotal becomes 20; when the last visible item reaches 18, 18 + 3 >
        // 20 sets the latch and calls loadFeed; once the page arrives and the count grows to 40,
        // the latch is cleared again.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (dy >= 0) { // dy:{-1, 1, ...} corresponds to scroll {up, down, ...}
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // ignore "no item is visible" event
                    if (lastVisibleItem == RecyclerView.NO_POSITION) return;
                    int totalItemCount = layoutManager.getItemCount();
                    if (canLoadMore && totalItemCount > previousTotal) {
                        canLoadMore = false;
                        previousTotal = totalItemCount;
                    }
                    if (!isEnd && !canLoadMore && (lastVisibleItem + visibleThreshold) > totalItemCount) {
                        canLoadMore = true;
                        loadFeed();
                    }
                }
            }
        });

        modeButtons[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onModeClick(view);
            }
        });
        modeButtons[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onModeClick(view);
            }
        });

        this.loadPendingOne();
        setHasOptionsMenu(true);
        // After recreation with cached posts, a redraw is enough; in every other case, loading
        // waits for the location result.
        if(bundle != null && PostStore.items.size() > 0) {
            wallAdapter.notifyDataSetChanged();
        } else {
            if (locationHelper != null)
                locationHelper.checkPermissionAndLocate(false);
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLocationUnavailable() {
        this.resetLocation();
    }

    /**
     * Cancels all running tasks and clears their references, so a recreated view can start new
     * ones. The like task is cancelled without interrupting, so its request may finish, but only
     * onCancelled runs afterwards.
     */
    @Override
    public void onDestroyView() {
        if (this.feedTask != null) {
            this.feedTask.cancel(true);
            this.feedTask = null;
        }
        if (this.oneItemTask != null) {
            this.oneItemTask.cancel(true);
            this.oneItemTask = null;
        }
        if (this.likeTask != null) {
            this.likeTask.cancel(false);
            this.likeTask = null;
        }
        wallAdapter.release();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        socialShareListener = null;
    }

    /**
     * Dispatches on the id of the tapped view: the two share buttons, the like button and the
     * share toggle are handled here, and any other view opens the post in a OneGoodFragment
     * overlay. isFromDialog tells whether the view belongs to the detail overlay or to a list row,
     * which changes what its tag holds.
     */
    @SuppressLint("NonConstantResourceId")
    public void handleItemAction(final PostStore.ThingItem item, final View view, final boolean isFromDialog) {
        int id = view.getId();
        switch (id) {
            case R.id.ibtnWallShareFb: {
                AppUtils.updateShareButtonVisibility(view, sharePosition);
                if (socialShareListener != null) {
                    Bitmap bitmap = null;
                    if (!item.image.isEmpty()) {
                        bitmap = bitmapFromView(isFromDialog, view);
                    }
                    // remember thing icon
                    View thingView = view;
                    View tmpView = view;
                    // Walks up at most four ancestors to find the rl_thing container. If it is not
                    // found, thingView stays the tapped view, and the icon lookup searches only
                    // below it.
                    for (byte i = 0; i < 4; i++) {
                        ViewParent viewParent = tmpView.getParent();
                        if (viewParent instanceof View) {
                            tmpView = (View)viewParent;
                            if (tmpView.getId() == R.id.rl_thing) {
                                thingView = tmpView;
                                break;
                            }
                        }
                    }
                    // When the author icon is a bitmap, it is handed to the activity before
                    // sharing, so the share can include it.
                    ShapeImageView iconView = thingView.findViewById(R.id.iv_thing_icon);
                    Drawable icon = iconView.getDrawable();
                    if (icon instanceof BitmapDrawable) {
                        Bitmap iconBm = ((BitmapDrawable) icon).getBitmap();
                        if (iconBm != null) {
                            ((ThingShareActivity)getActivity()).setIconBitmap(iconBm);
                        }
                    }

                    socialShareListener.shareContent(item.id, 1,
                            item.name, item.content, bitmap, item.virtue, item.city, item.time);
                }
                break;
            }
            case R.id.ibtnWallShareTwitter: {
                AppUtils.updateShareButtonVisibility(view, sharePosition);
                if (socialShareListener != null) {
                    Bitmap bitmap = null;
                    if (!item.image.isEmpty()) {
                        bitmap = bitmapFromView(isFromDialog, view);
                    }
                    socialShareListener.shareContent(item.id, 0,
                            item.name, item.content, bitmap, item.virtue, item.city, item.time);
                }
                break;
            }
            case R.id.ibtn_like: {
                // Taps are ignored while a like request is running. The button state and
                // item.liked flip at once, before the server answers; the server's count is
                // applied in LikeTask.
                if (likeTask == null) {
                    ImageButton button = (ImageButton) view;
                    button.setActivated(item.liked = !button.isActivated());
                    this.likeTask = new LikeTask(item, view, isFromDialog);
                    this.likeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppPrefs.getInstance().getToken(), item.id);
                }
                break;
            }
            case R.id.ibtn_share: {
                AppUtils.updateShareButtonVisibility(view, sharePosition);
                break;
            }
            default: {
                // Only list rows open the overlay; taps on other views inside the overlay itself
                // do nothing here.
                if (!isFromDialog) {
                    final Runnable runnable = new Runnable() {
                        public void run() {
                            // The state is checked again inside the posted runnable, because the
                            // fragment may have paused or been removed before it runs.
                            if(isAdded() && !isRemoving() && isResumed()) {
                                FragmentManager fragmentManager = getChildFragmentManager();
                                FragmentTransaction transaction = fragmentManager.beginTransaction()
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                        .addToBackStack(null);
                                FragmentActivity activity = getActivity();
                                if (activity != null && activity instanceof MainActivity) {
                                    final MainActivity mainActivity = (MainActivity) activity;
                                    String pendingTag = mainActivity.getPendingTag();
                                    // Any other overlay recorded as pending in MainActivity is
                                    // hidden in the same transaction, and "one_good" becomes the
                                    // pending tag.
                                    if (!pendingTag.isEmpty() && !pendingTag.equals("one_good")) {
                                        Fragment fragment = fragmentManager.findFragmentByTag(pendingTag);
                                        if (fragment != null && fragment.isAdded()) {
                                            transaction = transaction.hide(fragment);
                                        }
                                    }
                                    mainActivity.setPendingTag("one_good");
                                }
                                itemFragment = OneGoodFragment.newInstance();
                                transaction.add(R.id.llMainOverlay, itemFragment, "one_good")
                                        .commitAllowingStateLoss();
                                // The listener and item are set right after commit, while the
                                // transaction is still pending; the row's WallViewHolder is passed
                                // along with the item.
                                itemFragment.setListener(WallFragment.this);
                                itemFragment.setItem(item, (MainWallAdapter.WallViewHolder) view.getTag());
                            }
                        }
                    };
                    new Handler().post(runnable);
                }
                break;
            }
        }
    }

    @Override
    public void onPermissionDenied() {
        this.resetLocation();
    }

    /**
     * Location updates run only while the tab is visible: hiding stops them and showing starts a
     * new lookup.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            if (locationHelper != null) {
                locationHelper.stopLocationUpdates();
            }
        } else {
            if (locationHelper != null) {
                locationHelper.startLocationLookup();
            }
        }
    }

    /**
     * Clears the cursor at once, then on the next loop pass reloads the first page, scrolls the
     * list to the top and sends a large upward pre-scroll to the app bar behavior so it moves back
     * toward its expanded position.
     */
    public void refreshWall() {
        PostStore.cursorTime = "";
        final Runnable runnable = new Runnable() {
            public void run() {
                WallFragment.this.onRefresh();
                recyclerView.scrollToPosition(0);
                CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
                params.getBehavior().onNestedPreScroll(coordinatorLayout, appBarLayout,
                                null, 0, -1000, collapseOffsets);
            }
        };
        handler.post(runnable);
    }

    public void setPendingOneId(String pendingOneId) {
        this.pendingOneId = pendingOneId;
    }

    /**
     * Collapses the search, closes the result fragment, then forwards the chosen type and id to
     * MainActivity.
     */
    @Override
    public void onResultSelected(int type, String id) {
        searchView.onActionViewCollapsed();
        if (getChildFragmentManager().getBackStackEntryCount() > 0)
            getChildFragmentManager().popBackStack();

        FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) activity;
            mainActivity.setPendingTypeAndData(type, id);
            mainActivity.onResult(2);
        }
    }

    /**
     * Starts OneItemTask for pendingOneId when one is set and no such task is running. The id is
     * cleared inside the posted runnable, after the task has received it.
     */
    public void loadPendingOne() {
        if (!pendingOneId.isEmpty() && oneItemTask == null) {
            final Runnable runnable = new Runnable() {
                public void run() {
                    oneItemTask = new OneItemTask();
                    oneItemTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pendingOneId);
                    pendingOneId = "";
                }
            };

            Handler handler = new Handler();
            handler.post(runnable);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Location updates are stopped while paused and started again in onResume.
     */
    @Override
    public void onPause() {
        if (locationHelper != null) {
            locationHelper.stopLocationUpdates();
        }
        super.onPause();
    }

    /**
     * Runs only when the view has a SwipeRefreshLayout. It resets every paging field, so the next
     * FeedTask is treated as a first page and clears PostStore. The spinner is turned off here;
     * FeedTask.onPreExecute turns it on again while loading.
     */
    @Override
    public void onRefresh() {
        if (this.swipeRefreshLayout != null) {
            this.swipeRefreshLayout.setRefreshing(false);
            this.isEnd = false;
            this.canLoadMore = true;
            this.previousTotal = 0;
            PostStore.cursorTime = "";
            loadFeed();
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the offline mask once the network is reachable again; it is never shown from here.
        if (this.offlineMask != null && OfflineSyncManager.isNetworkAvailable()) {
            this.offlineMask.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
        if (locationHelper != null) {
            locationHelper.onRequestPermissionsResult(requestCode, permission, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (locationHelper != null) {
            locationHelper.startLocationLookup();
        }
    }

    /**
     * Saves the paging counters, the first visible position and the location-declined flag;
     * onCreate and onCreateView read back all but the position.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("previous_total", previousTotal);
        outState.putBoolean("is_end", isEnd);
        int position = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        outState.putInt("position", position);
        outState.putBoolean("is_reject_location", locationHelper.isLocationDeclined());
    }

    /**
     * The request code is passed through unchanged; onRequestPermissionsResult forwards it to the
     * location helper.
     */
    @Override
    public void onPermissionRequired() {
        requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 1205);
    }

    /**
     * The coordinates are always stored for the next request, but only a changed location restarts
     * paging from the first page; an unchanged fix does not trigger a load.
     */
    @Override
    public void onLocationFound(boolean isLocationChanged, double lat, double lon, String city) {
        this.latitude = lat;
        this.longitude = lon;
        if(isLocationChanged) {
            PostStore.cursorTime = "";
            isEnd = false;
            this.loadFeed();
        }
    }

    @Override
    public void onLocationDeclined() {
        this.resetLocation();
    }

    /**
     * Fetches one post by id behind a cancelable loading dialog and opens it in a OneGoodFragment
     * overlay. doInBackground returns null on success, the empty string when cancelled or
     * detached, and an error message otherwise.
     */
    class OneItemTask extends AsyncTask<String, Void, String> {
        AppSingleton client = new AppSingleton();
        AlertDialog dialog = null;
        PostStore.ThingItem item = null;
        Bitmap icon = null;

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) return "";
            if (params.length > 0) {
                try {
                    JSONObject postParams = new JSONObject();
                    postParams.put("token", AppPrefs.getInstance().getToken());
                    postParams.put("id", params[0]);
                    String url = "https://server.example:8080/goodseed/one";
                    JSONObject json = client.requestJson(url, "POST", postParams);
                    if (isCancelled()) return "";
                    if (json == null) {
                        return getString(R.string.error_try_again_later);
                    }

                    if (json.has("errcode") && json.getInt("errcode") != 0) {
                        if (!isAdded()) return "";
                        return AppUtils.getErrorMessage(getActivity(), json);
                    }

                    // The item is accepted only when the response echoes the requested id.
                    if (json.has("id") && json.getString("id").equals(params[0])) {
                        item = AppUtils.parseThing(json);

                        if (json.has("icon_url") && !json.getString("icon_url").isEmpty()) {
                            if (isCancelled()) return "";
                            // Glide's get() blocks until the bitmap is loaded, which is allowed
                            // here because doInBackground runs on a worker thread; it runs only
                            // when the response has a non-empty icon_url.
                            icon = Glide.with(SixBookApplication.getInstance())
                                    .load("http://server.example/sixbook/frontend/web/files/" + item.avatar)
                                    .asBitmap()
                                    .into(-1, -1)
                                    .get();
                        }
                    }
                    // Reaching this point counts as success, and onPostExecute opens the overlay.
                    return null;
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                } catch (ExecutionException ee) {
                    ee.printStackTrace();
                }
            }
            return getString(R.string.error_try_again_later);
        }

        /**
         * Runs in place of onPostExecute after cancel, including from the dialog's cancel button.
         * It closes the dialog and clears oneItemTask so loadPendingOne can start another one.
         */
        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            oneItemTask = null;
        }

        @Override
        protected void onPostExecute(String result) {
            if(isCancelled()) return;
            dialog.dismiss();
            if (result == null) {
                if(isCancelled()) return;
                // Opened from an id rather than a list row, so no view holder is passed and the
                // loaded icon is given as the photo.
                itemFragment = OneGoodFragment.newInstance();
                getChildFragmentManager()
                        .beginTransaction()
                        .add(R.id.llMainOverlay, itemFragment, "one_good")
                        .addToBackStack(null)
                        .commit();
                itemFragment.setPhotoBitmap(icon);
                itemFragment.setListener(WallFragment.this);
                itemFragment.setItem(item, null);
            } else {
                // Every failure shows the same generic message, whatever text doInBackground
                // returned.
                Toast.makeText(requireContext(),
                        getString(R.string.error_try_again_later), Toast.LENGTH_LONG).show();
            }
            oneItemTask = null;
        }

        @Override
        protected void onPreExecute() {
            if(isCancelled()) return;
            dialog = new AlertDialog.Builder(requireContext())
                    .setMessage(R.string.text_loading)
                    .setCancelable(false)
                    .setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Interrupts the request; onCancelled then dismisses the dialog.
                            OneItemTask.this.cancel(true);
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    /**
     * Sends a like for one post and applies the count the server returns. On success it updates
     * either the overlay or the list row's counter, depending on where the tap came from.
     */
    class LikeTask extends AsyncTask<String, Void, String> {
        private AppSingleton client = new AppSingleton();
        private PostStore.ThingItem item;
        private View view = null;
        private boolean isFromDialog = false;

        public LikeTask(PostStore.ThingItem item, View view, boolean isFromDialog) {
            this.item = item;
            this.view = view;
            this.isFromDialog = isFromDialog;
        }

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) return "";
            try {
                JSONObject postParams = new JSONObject();
                postParams.put("token", params[0]);
                postParams.put("id", params[1]);
                String url = "https://server.example:8080/goodseed/like";
                JSONObject json = client.requestJson(url, "POST", postParams);
                if (json == null) {
                    return getString(R.string.error_try_again_later);
                }

                if (json.has("errcode") && json.getInt("errcode") != 0) {
                    if (!isAdded()) return "";
                    if (isCancelled()) return "";
                    return AppUtils.getErrorMessage(getActivity(), json);
                }

                // The server's count overwrites the local value; the liked flag was already
                // toggled when the tap happened.
                if (json.has("like")) {
                    this.item.likeCount = json.getInt("like");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return getString(R.string.error_try_again_later);
            }
            return null;
        }

        /**
         * Clears likeTask so new like taps are accepted again after cancellation.
         */
        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            likeTask = null;
        }

        /**
         * likeTask is cleared before any early return, so a finished request always unlocks the
         * like button.
         */
        @Override
        protected void onPostExecute(String result) {
            likeTask = null;
            if (result == null) {
                if (isFromDialog) {
                    if (isCancelled()) return;
                    itemFragment.refreshLikes();
                } else {
                    if (isCancelled()) return;
                    ((MainWallAdapter.WallViewHolder) view.getTag()).likeCountText.setText(String.valueOf(item.likeCount));
                }
            } else {
                if (isCancelled()) return;
                Toast.makeText(getActivity().getBaseContext(), result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Loads one page of the feed. doInBackground returns null on success, the empty string when
     * cancelled or detached (no toast), and an error message otherwise; the response is kept in a
     * field for processResponse on the UI thread.
     */
    class FeedTask extends AsyncTask<String, Integer, String> {
        private JSONObject response = null;
        private final AppSingleton client = new AppSingleton();
        /**
         * An empty cursor means a first page, so PostStore is cleared first. A non-empty data
         * array is appended, and the cursor becomes the last post's time. An empty page with an
         * end_time moves the cursor there and chains another load. An empty page without one marks
         * the end, and shows the offline mask when it was a first page and the network is down.
         */
        protected void processResponse(){
            if (PostStore.cursorTime.isEmpty()) {
                PostStore.clear();
                if (!isCancelled() && wallAdapter != null) {
                    wallAdapter.notifyDataSetChanged();
                }
            }
            try {
                JSONObject postItem = new JSONObject();
                JSONArray posts = this.response.optJSONArray("data");
                // optJSONArray gives null when data is missing or not an array; the isNull check
                // comes first so posts.length() is reached only when data is present.
                if (!this.response.isNull("data") && posts.length() > 0) {
                    offlineMask.setVisibility(View.GONE);
                    isEnd = false;

                    for (int i = 0; i < posts.length(); i++) {
                        postItem = (JSONObject) posts.get(i);
                        PostStore.addItem(AppUtils.parseThing(postItem));
                        if (isCancelled()) return;
                    }
                    // postItem ends as the last parsed post, so the next request continues after
                    // its time.
                    PostStore.cursorTime = postItem.optString("time", "");
                } else {
                    if (this.response.has("end_time")
                            && !this.response.optString("end_time", "").equals("")) {
                        PostStore.cursorTime = this.response.optString("end_time", "");

                        // feedTask is cleared first because loadFeed returns early while it is
                        // set.
                        feedTask = null;
                        loadFeed();
                        return;
                    }
                    isEnd = true;
                    if (PostStore.cursorTime.isEmpty() && !OfflineSyncManager.isNetworkAvailable()) {
                        offlineMask.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads mode, the coordinates and the cursor from the fragment on the worker thread; they
         * are taken at the moment the request is built.
         */
        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) return "";
            try {
                JSONObject postParams = new JSONObject();
                postParams.put("token", params[0]);
                // mode is 1 for friends and 3 for nearby, as set by onModeClick.
                postParams.put("mode", mode);
                postParams.put("lat", latitude);
                postParams.put("lng", longitude);
                postParams.put("time", PostStore.cursorTime);
                String url = "https://server.example:8080/goodseed";
                this.response = this.client.requestJson(url, "POST", postParams);
                if (isCancelled()) return "";
                if (this.response == null) return getString(R.string.error_try_again_later);

                if (this.response.has("errcode") && this.response.getInt("errcode") != 0) {
                    if (!isAdded()) return "";
                    return AppUtils.getErrorMessage(getActivity(), this.response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return getString(R.string.error_try_again_later);
            }
            return null;
        }

        /**
         * Stops the spinner only when attached and clears feedTask so that later loads are not
         * blocked.
         */
        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            if (swipeRefreshLayout != null && isAdded()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            feedTask = null;
        }

        /**
         * On success, processResponse updates PostStore and the adapter redraws; an error message
         * is shown as a toast. An empty result shows nothing. feedTask is cleared last.
         */
        @Override
        protected void onPostExecute(String result) {
            if (isCancelled()) return;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }
            if (isCancelled()) return;
            if (result == null) {
                this.processResponse();
                wallAdapter.notifyDataSetChanged();
            } else if(!result.isEmpty()) {
                Toast.makeText(getActivity().getBaseContext(), result, Toast.LENGTH_LONG).show();
            }
            feedTask = null;
        }

        /**
         * Step 1 redraws the list, step 2 shows the offline mask and step 3 hides it.
         */
        @Override
        protected void onProgressUpdate(Integer... step) {
            super.onProgressUpdate(step);
            if (step.length > 0) {
                switch (step[0]) {
                    case 1:
                        if (!isCancelled() && wallAdapter != null) {
                            wallAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 2:
                        offlineMask.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        offlineMask.setVisibility(View.GONE);
                        break;
                }
            }
        }

        /**
         * Shows the pull-to-refresh spinner for every feed load, including scroll-triggered pages.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isCancelled()) return;
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }

    }

    /**
     * Slides the mode bar down by its own height after the list has scrolled down past that
     * height, and back to 0 when the scroll direction turns up.
     */
    class HidingScrollBehavior extends CoordinatorLayout.Behavior<LinearLayout> {
        private int scrollOffset;
        private final Interpolator interpolator = new androidx.interpolator.view.animation.FastOutSlowInInterpolator();

        public HidingScrollBehavior() {
        }

        @Override
        public boolean layoutDependsOn(CoordinatorLayout parent, LinearLayout child, View dependency) {
            return dependency instanceof RecyclerView;
        }

        @Override
        public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, LinearLayout child,
                                      View target, int dx, int dy, int[] consumed) {
            // A change of direction cancels the running animation and restarts the count from 0.
            // Example with height 120: dy 50, 50, 50 gives 150 > 120, so the bar hides; a
            // following dy of -10 resets the count and leaves -10, so the bar shows again.
            if ((dy > 0 && this.scrollOffset < 0) || (dy < 0 && this.scrollOffset > 0)) {
                child.animate().cancel();
                this.scrollOffset = 0;
            }
            this.scrollOffset += dy;
            ViewPropertyAnimator animator = child.animate()
                    .setInterpolator(this.interpolator).setDuration(200);
            // Between 0 and the child height, no target is set, so the bar stays where it is.
            if (this.scrollOffset > child.getHeight()) {
                animator.translationY(child.getHeight());
            } else if (this.scrollOffset < 0) {
                animator.translationY(0);
            }
            animator.start();
        }

        /**
         * Only vertical nested scrolls are tracked, so onNestedPreScroll sees vertical list
         * movement only.
         */
        @Override
        public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout,
                                           LinearLayout child, View directTargetChild,
                                           View target, int nestedScrollAxes) {
            return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
        }
    }
}
