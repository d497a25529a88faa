/*
 * Shows a paged list of notices for the person section and opens the item behind a tapped notice.
 * onCreateView binds NoticeAdapter to the shared MessageCache.items list and starts NoticeListTask
 * for the current page. Scrolling near the end raises pageIndex and starts another page, and
 * swipe-refresh resets the paging state; a successful page 0 response clears the cache before new
 * items are appended. Tapping a notice opens either a profile activity or a OneGoodFragment
 * overlay, filled by OneNoticeTask, whose share and like clicks come back through onActionClick.
 * Each task field holds at most one running request, is cleared when that request finishes or is
 * cancelled, and all three are cancelled in onDestroyView.
 */
package com.vellavio.sixplusthebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.ShapeImageView;

import adapter.NoticeAdapter;
import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.prefs.AppPrefs;
import model.MessageCache;
import model.PostStore;

import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPersonNotice extends PersonFragment implements SwipeRefreshLayout.OnRefreshListener, OneGoodFragment.OnGoodActionListener {

    /**
     * Passed to AppUtils.updateShareButtonVisibility on every share-related click; nothing in this
     * class changes it.
     */
    private int animationStyle = 3;

    private OnNoticeSelectedListener noticeListener;
    /**
     * Set in onAttach from the host context and cleared in onDetach; share clicks do nothing while
     * it is null.
     */
    private OnSocialShareListener shareListener = null;

    /**
     * A non-null task field means that request is still running; new requests start only when the
     * field is null, so repeated taps are ignored until it finishes.
     */
    OneNoticeTask oneNoticeTask = null;
    LikeTask likeTask = null;

    /**
     * True while waiting for the item count to grow past lastMaxPosition; no further page is
     * requested until the previous page's items have arrived.
     */
    private boolean isFirstPage = true;
    private int lastMaxPosition = 0;
    /**
     * A page is requested once lastVisiblePosition + loadThreshold > itemCount; with 20 items that
     * means the last visible index is 18 or 19.
     */
    private int loadThreshold = 3;
    /**
     * Set when a response carries no "data" array, which stops scroll paging until onRefresh
     * resets it.
     */
    private boolean endReached = false;
    NoticeListTask noticeListTask = null;
    /**
     * Sent as "page" in each list request; 0 makes a successful response clear the cache first.
     */
    private int pageIndex = 0;
    /**
     * Overlay for the most recently opened post; OneNoticeTask fills it and LikeTask refreshes its
     * like count.
     */
    private OneGoodFragment wallDialog = null;
    private NoticeAdapter noticeAdapter = null;
    private SwipeRefreshLayout swipeRefreshLayout;

    public interface OnNoticeSelectedListener {
        void onNoticeClick(MessageCache.NoticeItem item);
    }

    public interface OnSocialShareListener {
        void shareContent(String id, int platform, String title, String content, Bitmap image, int virtue, String city, String time);
    }

    /**
     * Notice types other than 1 and 2 fall through and do nothing.
     */
    private void onNoticeSelected(MessageCache.NoticeItem item) {
        // type 1 opens the person's profile, type 2 opens the post
        switch (item.type) {
            case 1:
                Intent i = new Intent(getActivity(), ActivityPersonInfo.class);
                i.putExtra("id", item.accountId);
                i.putExtra("name", item.name);
                i.putExtra("icon_url", item.avatar);
                startActivity(i);
                break;
            case 2:
                // Uses the parent fragment's manager so the overlay goes into the main overlay
                // container; this requires the fragment to be nested in a parent fragment.
                FragmentManager fm = getParentFragment().getParentFragmentManager();
                FragmentTransaction ft = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null);
                FragmentActivity activity = getActivity();
                if (activity != null && activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    // Hides whichever fragment the activity last recorded as pending, unless the
                    // tag is empty or already the overlay's. It then records "one_good" so the
                    // next overlay can hide this one.
                    String tag = mainActivity.getPendingTag();
                    if (tag.isEmpty() == false && tag.equals("one_good") == false) {
                        Fragment pf = fm.findFragmentByTag(tag);
                        if (pf != null && pf.isAdded()) {
                            ft = ft.hide(pf);
                        }
                    }
                    mainActivity.setPendingTag("one_good");
                }
                // A new overlay is created on every tap; setting this fragment as its listener
                // routes its share and like buttons into onActionClick.
                wallDialog = OneGoodFragment.newInstance();
                ft.add(R.id.llMainOverlay, wallDialog, "one_good").commit();
                wallDialog.setListener(this);
                // The notice's targetId becomes params[0] of the single-post request; if a request
                // is already running, the new overlay is not filled by this tap.
                if (oneNoticeTask == null) {
                    oneNoticeTask = new OneNoticeTask();
                    oneNoticeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item.targetId);
                }
                break;
        }
    }

    public static FragmentPersonNotice newInstance() {
        FragmentPersonNotice fragment = new FragmentPersonNotice();
        return fragment;
    }

    @Override
    public void onActionClick(PostStore.ThingItem wallItem, View inItemView, boolean fromDialog) {
        Bitmap cover = null;
        View parent = null;

        int id = inItemView.getId();
        switch (id) {
            case R.id.ibtnWallShareFb:
                AppUtils.updateShareButtonVisibility(inItemView, animationStyle);
                if (shareListener != null) {
                    if (!wallItem.image.isEmpty()) {
                        cover = captureViewBitmap(inItemView);
                    }
                    // falls back to the button itself when no item container is found
                    View thingView = inItemView;
                    parent = inItemView;
                    // Walks up at most four ancestors looking for the rl_thing container; if none
                    // is found, thingView stays the button itself.
                    for (int i = 0; i < 4; ++i) {
                        ViewParent pv = parent.getParent();
                        if (pv instanceof View) {
                            parent = (View) pv;
                            if (parent.getId() == R.id.rl_thing) {
                                thingView = parent;
                                break;
                            }
                        }
                    }
                    // The post's icon bitmap is handed to the host activity, which the cast
                    // requires to be a ThingShareActivity.
                    ShapeImageView imageView = thingView.findViewById(R.id.iv_thing_icon);

                    Drawable drawable = imageView.getDrawable();
                    if (drawable instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (bitmap != null) {
                            ((ThingShareActivity) getActivity()).setIconBitmap(bitmap);
                        }
                    }
                    // platform 1: Facebook
                    shareListener.shareContent(wallItem.id, 1, wallItem.name, wallItem.content, cover, wallItem.virtue, wallItem.city, wallItem.time);
                }
                break;
            case R.id.ibtnWallShareTwitter:
                AppUtils.updateShareButtonVisibility(inItemView, animationStyle);
                if (shareListener != null) {
                    if (!wallItem.image.isEmpty()) {
                        cover = captureViewBitmap(inItemView);
                    }
                    // platform 0: Twitter
                    shareListener.shareContent(wallItem.id, 0, wallItem.name, wallItem.content, cover, wallItem.virtue, wallItem.city, wallItem.time);
                }
                break;
            // The like is shown at once: the button's activated state and wallItem.liked flip
            // before the request, and the server's reply only updates likeCount. While a like
            // request runs, further taps change nothing.
            case R.id.ibtn_like:
                if (likeTask == null) {
                    ImageButton ibtn = (ImageButton) inItemView;
                    boolean currentState = ibtn.isActivated();
                    wallItem.liked = !currentState;
                    ibtn.setActivated(wallItem.liked);
                    likeTask = new LikeTask(wallItem, inItemView, fromDialog);
                    // The token and post id arrive in LikeTask as params[0] and params[1].
                    likeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppPrefs.getInstance().getToken(), wallItem.id);
                }
                break;
            case R.id.ibtn_share:
                AppUtils.updateShareButtonVisibility(inItemView, animationStyle);
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof OnSocialShareListener)) {
            throw new RuntimeException(context.toString()
                    + " must implement OnSocialShareListener");
        }
        this.shareListener = (OnSocialShareListener) context;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item already in the menu, so this screen shows an empty options menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice_list, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar, R.drawable.menu, R.string.nav_notice);

        contentView = view.findViewById(R.id.ll_offline_mask);

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
        }

        // Forwards adapter clicks to onNoticeSelected; it is nulled in onDestroyView.
        noticeListener = new OnNoticeSelectedListener() {
            @Override
            public void onNoticeClick(MessageCache.NoticeItem item) {
                onNoticeSelected(item);
            }
        };

        View rv = view.findViewById(R.id.list);
        if (rv instanceof RecyclerView) {
            Context context = rv.getContext();
            RecyclerView recyclerView = (RecyclerView) rv;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The adapter reads the static MessageCache.items directly, so the tasks change that
            // list and then call notifyDataSetChanged.
            noticeAdapter = new NoticeAdapter(MessageCache.items, noticeListener);
            recyclerView.setAdapter(noticeAdapter);
            final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                // 表示滚动改变后的事件响应
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolls can trigger paging.
                    if (dy > 0) {
                        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                        if (lastVisiblePosition == RecyclerView.NO_POSITION) {
                            return;
                        }
                        int itemCount = layoutManager.getItemCount();
                        // The first downward scroll after new items arrive records the larger
                        // count and re-enables paging. For example, after a first page of 20,
                        // lastMaxPosition becomes 20 and isFirstPage false.
                        if (isFirstPage) {
                            if (itemCount > lastMaxPosition) {
                                isFirstPage = false;
                                lastMaxPosition = itemCount;
                            }
                        }
                        // Requesting a page sets isFirstPage back to true, so another request
                        // waits until the count exceeds the recorded 20.
                        if (endReached == false && isFirstPage == false) {
                            if (lastVisiblePosition + loadThreshold > itemCount) {
                                if (noticeListTask == null) {
                                    isFirstPage = true;
                                    ++pageIndex;
                                    noticeListTask = new NoticeListTask();
                                    noticeListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                    }
                }
            });
        }
        // After recreation, the listener is taken again from the parent when that parent is a
        // PersonHostFragment.
        if (savedInstanceState != null) {
            Fragment f = getParentFragment();
            if (f instanceof PersonHostFragment) {
                setListener((PersonHostFragment) f);
            }
        }
        setHasOptionsMenu(true);

        // Loads the page at the current pageIndex, which is 0 for a new instance, unless a list
        // request is already running.
        if (noticeListTask == null) {
            noticeListTask = new NoticeListTask();
            noticeListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // cancel(true) also interrupts the worker thread. Clearing the fields here means a
        // reattached view starts fresh requests.
        if (noticeListTask != null) {
            noticeListTask.cancel(true);
            noticeListTask = null;
        }
        if (oneNoticeTask != null) {
            oneNoticeTask.cancel(true);
            oneNoticeTask = null;
        }
        if (likeTask != null) {
            likeTask.cancel(true);
            likeTask = null;
        }
        // The adapter is released before super.onDestroyView while it still exists.
        noticeAdapter.release();
        super.onDestroyView();
        noticeListener = null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        shareListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar's home button reports to the listener inherited from PersonFragment.
            listener.onPersonReady();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Hides the spinner immediately and resets paging to page 0. The list is cleared only when
        // the page 0 response succeeds, so old items stay visible until then.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            lastMaxPosition = 0;
            endReached = false;
            pageIndex = 0;
            if (noticeListTask == null) {
                noticeListTask = new NoticeListTask();
                noticeListTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Loads one page of notices. doInBackground returns null on success, otherwise a message
     * string that onPostExecute shows as a toast; pageIndex is read when the request is built.
     */
    class NoticeListTask extends AsyncTask<String, Integer, String> {
        AppSingleton apiClient = new AppSingleton();
        JSONArray noticeArray = null;

        @Override
        protected String doInBackground(String... params) {
            // Cancelled tasks skip the request; cancellation is checked again after the blocking
            // call returns.
            if (isCancelled()) {
                return "";
            }
            try {
                JSONObject jsonCmd = new JSONObject();
                jsonCmd.put("token", AppPrefs.getInstance().getToken());
                jsonCmd.put("page", pageIndex);

                JSONObject jsonRet = apiClient.requestJson("https://server.example:8080/account/notice", "POST", jsonCmd);
                if (isCancelled()) {
                    return "";
                }

                if (jsonRet == null) {
                    return getString(R.string.error_try_again_later);
                }

                // A non-zero errcode is turned into a readable message via AppUtils, which needs
                // the activity, so a detached fragment returns early.
                if (jsonRet.has("errcode") == true && jsonRet.getInt("errcode") != 0) {
                    if (FragmentPersonNotice.this.isAdded() == false) {
                        return "";
                    }

                    return AppUtils.getErrorMessage(getActivity(), jsonRet);
                }

                // publishProgress runs onProgressUpdate on the UI thread, so the cache is cleared
                // before onPostExecute appends the new page; a refresh therefore replaces the list
                // instead of extending it.
                if (pageIndex == 0) {
                    publishProgress(1);
                }

                // A missing or non-array "data" leaves noticeArray null, which onPostExecute
                // treats as the end of the list.
                noticeArray = jsonRet.optJSONArray("data");
            } catch (JSONException e) {
                // JSON error
                e.printStackTrace();

                return getString(R.string.error_try_again_later);
            }

            return null;
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            noticeListTask = null;
        }

        @Override
        protected void onPostExecute(final String message) {
            // Cleared first so that scrolling can start the next page even if this result is
            // ignored below.
            noticeListTask = null;
            if (isCancelled()) {
                return;
            }
            if (message == null) {
                try {
                    if (noticeArray != null) {
                        for (int i = 0; i < noticeArray.length(); ++i) {
                            JSONObject jo = noticeArray.getJSONObject(i);
                            // Missing fields default to an empty string, or type 0, which
                            // onNoticeSelected ignores.
                            MessageCache.NoticeItem item = new MessageCache.NoticeItem(
                                    jo.has("target_id") ? jo.getString("target_id") : "",
                                    jo.has("type") ? jo.getInt("type") : 0,
                                    jo.has("time") ? jo.getString("time") : "",
                                    jo.has("content") ? jo.getString("content") : "",
                                    jo.has("icon_url") ? jo.getString("icon_url") : "",
                                    jo.has("account") ? jo.getString("account") : ""
                            );
                            MessageCache.addItem(item);

                            // A cancellation during the loop returns before notifyDataSetChanged,
                            // so items already added are not yet shown.
                            if (isCancelled()) {
                                return;
                            }
                        }
                    } else {
                        endReached = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                    // A single notification after the whole page keeps the list from redrawing
                    // once per item.
                    noticeAdapter.notifyDataSetChanged();
            } else if (isCancelled() == false) {
                // Server and network errors are shown as a long toast with the returned message.
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }

            noticeListTask = null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            super.onProgressUpdate(values);
            if (values.length > 0) {
                // Progress value 1 is published only for page 0 and means "clear before
                // appending".
                if (values[0] == 1) {
                    MessageCache.clear();
                    if (isCancelled() == false) {
                        if (noticeAdapter != null) {
                            noticeAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches one post by id for the overlay. onPreExecute shows a loading dialog that
     * onPostExecute dismisses; on success the parsed ThingItem is passed to the overlay.
     */
    class OneNoticeTask extends AsyncTask<String, Void, String> {
        AppSingleton apiClient = new AppSingleton();
        AlertDialog loadingDialog = null;
        PostStore.ThingItem wallItem = null;
        Bitmap shareBitmap = null;

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) {
                return "";
            }

            // Without an id no request is made and the generic error message is returned.
            int count = params.length;
            if (count > 0) {
                try {
                    JSONObject jsonCmd = new JSONObject();
                    jsonCmd.put("token", AppPrefs.getInstance().getToken());
                    jsonCmd.put("id", params[0]);

                    JSONObject jsonRet = apiClient.requestJson("https://server.example:8080/goodseed/one", "POST", jsonCmd);
                    if (isCancelled()) {
                        return "";
                    }

                    if (jsonRet == null) {
                        return getString(R.string.error_try_again_later);
                    }

                    if (jsonRet.has("errcode") == true && jsonRet.getInt("errcode") != 0) {
                        if (FragmentPersonNotice.this.isAdded() == false) {
                            return "";
                        }

                        return AppUtils.getErrorMessage(getActivity(), jsonRet);
                    }

                    // The response is parsed only when its "id" matches the requested one;
                    // otherwise wallItem stays null.
                    if (jsonRet.has("id") == true && jsonRet.getString("id").equals(params[0])) {
                        wallItem = AppUtils.parseThing(jsonRet);
                        if (jsonRet.has("icon_url") == true && !jsonRet.getString("icon_url").isEmpty()) {
                            if (isCancelled()) {
                                return "";
                            }

                            // get() blocks this worker thread until Glide has loaded the avatar.
                            // The bitmap goes to the overlay for sharing before the item itself is
                            // set.
                            shareBitmap = Glide.with(getContext())
                                    .load("http://server.example/sixbook/frontend/web/files/" + wallItem.avatar)
                                    .asBitmap()
                                    .into(-1, -1)
                                    .get();
                            wallDialog.setPhotoBitmap(shareBitmap);
                        }
                    }
                    return null;
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    // Restores the thread's interrupt flag, which cancel(true) may have set,
                    // before falling through to the error message.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            // Reached when no id was given or any of the caught exceptions occurred.
            return getString(R.string.error_try_again_later);
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            oneNoticeTask = null;
        }

        @Override
        protected void onPostExecute(final String message) {
            oneNoticeTask = null;
            if (isCancelled()) {
                return;
            }
            // The loading dialog is dismissed only on the non-cancelled path.
            loadingDialog.dismiss();
            if (message == null) {
                // Success fills the overlay. Failure shows the generic error string rather than
                // the returned message.
                wallDialog.setItem(wallItem, null);
            } else {
                Toast.makeText(getContext(), getString(R.string.error_try_again_later), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            if (isCancelled()) {
                return;
            }
            // The dialog uses the fragment's context and stays up until onPostExecute dismisses
            // it.
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(R.string.text_loading);
            loadingDialog = builder.create();
            loadingDialog.show();
        }
    }

    /**
     * Sends a like for one post and stores the server's like count on the same ThingItem that the
     * overlay displays.
     */
    class LikeTask extends AsyncTask<String, Void, String> {
        AppSingleton apiClient = new AppSingleton();
        PostStore.ThingItem wallItem = null;

        public LikeTask(PostStore.ThingItem thing, View inItemView, boolean fromDialog) {
            // Only the item is kept; the view and fromDialog arguments are not stored.
            wallItem = thing;
        }

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) {
                return "";
            }
            try {
                JSONObject jsonCmd = new JSONObject();
                jsonCmd.put("token", params[0]);
                jsonCmd.put("id", params[1]);

                JSONObject jsonRet = apiClient.requestJson("https://server.example:8080/goodseed/like", "POST", jsonCmd);
                if (isCancelled()) {
                    return "";
                }

                if (jsonRet == null) {
                    return getString(R.string.error_try_again_later);
                }

                // As in the other tasks, a non-zero errcode becomes a server message, or an early
                // return when the fragment is no longer added.
                if (jsonRet.has("errcode") == true && jsonRet.getInt("errcode") != 0) {
                    if (FragmentPersonNotice.this.isAdded() == false) {
                        return "";
                    }

                    return AppUtils.getErrorMessage(getActivity(), jsonRet);
                }

                // likeCount is written on the worker thread, and the overlay re-reads it in
                // refreshLikes after onPostExecute runs.
                if (jsonRet.has("like") == true) {
                    wallItem.likeCount = jsonRet.getInt("like");
                }

                return null;
            } catch (JSONException e) {
                // JSON error
                e.printStackTrace();
            }

            return getString(R.string.error_try_again_later);
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            likeTask = null;
        }

        @Override
        protected void onPostExecute(final String message) {
            likeTask = null;
            if (isCancelled()) {
                return;
            }
            if (message == null) {
                // wallDialog is null until a post overlay has been opened, so likes from the list
                // itself refresh nothing.
                if (wallDialog != null) {
                    wallDialog.refreshLikes();
                }
            } else {
                // Errors are toasted through the activity's base context.
                Toast.makeText(getActivity().getBaseContext(), message, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * The clicked share button's tag must hold the post's ImageView; the cast fails for any other
     * tag.
     */
    private Bitmap captureViewBitmap(View view) {
        return AppUtils.getBitmapFromImageView((ImageView) view.getTag());
    }
}
