/*
 * Shows one account's shared posts in a RecyclerView and pages them in from a server in background
 * tasks. It also lets the user like or share a post, or open it in an overlay fragment. fetchPosts
 * starts LoadPostsTask, which sends the token, the account and PostStore's last-seen time for
 * uiid; onPostExecute appends the parsed posts to PostStore, stores the last post's time as the
 * next cursor and redraws the adapter, which reads that same PostStore list. A like click flips
 * the button at once, and LikeTask then fetches the new count. Each task field is non-null only
 * while its task runs, so at most one load and one like run at a time.
 */
package com.vellavio.sixplusthebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.WallAdapter;
import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.prefs.AppPrefs;
import model.PostStore;

/**
 * Implements the overlay's listener so that clicks inside OneGoodFragment come back through
 * onActionClick to the same handler the list rows use.
 */
public class FragmentPersonShared extends Fragment implements OneGoodFragment.OnGoodActionListener
{
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_UIID = "UIID";
    private static final String ARG_ACCOUNT = "account";
 
    /**
     * A value of 1 or less gives a vertical list with scroll paging; any larger value gives a
     * grid, and the grid has no scroll listener and so never loads past the first page.
     */
    private int columnCount = 1;
    /**
     * Null means no load is running; fetchPosts checks this, and onPostExecute or onCancelled set
     * it back to null.
     */
    private LoadPostsTask loadTask = null;
    /**
     * Null means no like request is running; like clicks that arrive while one runs are ignored.
     */
    private LikeTask likeTask = null;

    private WallAdapter adapter;

    private ItemClickListener itemClickListener;
    private SocialShareListener shareListener = null;
    private RecyclerView recyclerView = null;
    private int shareStyle = 3;
    /**
     * Overlay created in the default click branch; the close button removes it and LikeTask calls
     * refreshLikes on it for likes made inside it.
     */
    private OneGoodFragment actionHost;

    /**
     * True lets the scroll listener take a new snapshot of the item count; false means a snapshot
     * was taken and the listener is waiting for the user to near the end.
     */
    private boolean canLoadMore = true;
    private int previousTotal = 0;
    private int visibleThreshold = 3;
    /**
     * Set when a page comes back empty; while true the scroll listener starts no more loads.
     */
    private boolean isEnd = false;
    /**
     * Set in onSaveInstanceState so that onDestroyView keeps the PostStore list for the recreated
     * fragment instead of releasing it.
     */
    private boolean isSaving = false;

    // Account whose posts are shown, and the key of the post list in PostStore.
    private String account = "";
    private String uiid = "";

    public interface ItemClickListener
    {
        void onItemClick(PostStore.ThingItem item, View view);
    }

    public interface SocialShareListener
    {
        void shareContent(String id, int platform, String name, String content, Bitmap image, int virtue, String city, String time);
    }

    /**
     * Returns the bitmap shown in the row's image view when the post has an image, else null; it
     * needs view's tag to be the row's WallViewHolder.
     */
    private Bitmap loadThumbnail(PostStore.ThingItem item, View view)
    {
        if (!item.image.isEmpty()) {
            WallAdapter.WallViewHolder holder = (WallAdapter.WallViewHolder) view.getTag();
            return AppUtils.getBitmapFromImageView(holder.image);
        }
        return null;
    }

    public FragmentPersonShared() { }

    /**
     * An empty account is replaced by the signed-in account in onCreate.
     */
    public static FragmentPersonShared newInstance(int columnCount, String uiid, String account) {
        FragmentPersonShared fragment = new FragmentPersonShared();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_UIID, uiid);
        args.putString(ARG_ACCOUNT, account);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Starts a load only when none is running, so repeated calls from scrolling or refresh do not
     * send duplicate page requests.
     */
    private void fetchPosts()
    {
        if (loadTask == null) {
            loadTask = new LoadPostsTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppPrefs.getInstance().getToken());
        }
    }

    @Override
    public void onActionClick(PostStore.ThingItem item, View view, boolean zoomedview)
    {
        handleItemAction(item, view, zoomedview);
    }

    /**
     * Dispatches on the clicked view's id. Rows from the list pass zoomedview false, and the
     * overlay passes its own flag. Share calls use platform code 1 for the Fb button and 0 for the
     * Twitter button.
     */
    public void handleItemAction(final PostStore.ThingItem item, final View view, boolean zoomedview)
    {
        int id = view.getId();
        switch(id) {
            case R.id.ibtn_like:
                if (likeTask == null) {
                    ImageButton wallLikeButton = (ImageButton) view;
                    // Optimistic toggle: the item and button change before the server answers, and
                    // this state is kept even when the request fails.
                    boolean state = !wallLikeButton.isActivated();

                    item.liked = state;

                    wallLikeButton.setActivated(state);
                    likeTask = new LikeTask(item, view, zoomedview);

                    likeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppPrefs.getInstance().getToken(), item.id);
                }
                break;
            case R.id.ibtn_share:
                AppUtils.updateShareButtonVisibility(view, shareStyle);
                break;
            case R.id.ibtnWallShareFb:
                AppUtils.updateShareButtonVisibility(view, shareStyle);
                if (shareListener != null) {
                    shareListener.shareContent(item.id, 1, item.name, item.content, loadThumbnail(item, view), item.virtue, item.city, item.time);
                }
                break;
            case R.id.ibtnWallShareTwitter:
                AppUtils.updateShareButtonVisibility(view, shareStyle);
                if (shareListener != null) {
                    shareListener.shareContent(item.id, 0, item.name, item.content, loadThumbnail(item, view), item.virtue, item.city, item.time);
                }
                break;
            // Assumes the overlay was opened through the default branch, since actionHost is only
            // set there.
            case R.id.ibtnOneGoodClose:
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                        .remove(actionHost)
                        .commit();
                break;
            default:
                // A click inside the overlay must not open a second overlay on top of it.
                if (!zoomedview) {
                    actionHost = OneGoodFragment.newInstance();
                    getActivity().getSupportFragmentManager()
                            .beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .add(getActivity() instanceof MainActivity ? R.id.llMainOverlay : R.id.activity_person_info_mask, actionHost, "one_good")
                            .addToBackStack(null)
                            .commit();
                    // Listener and item are set right after commit, which runs later, so they are
                    // already in place when the overlay first builds its view.
                    actionHost.setListener(this);
                    actionHost.setItem(item, null);
                }
                break;
        }
    }

    /**
     * Clearing the PostStore list also clears its last time, so the next load is treated as a
     * first page. The paging flags are reset so scrolling can start loads again.
     */
    public void refresh()
    {
        if (uiid != null) {
            PostStore.clear(uiid);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        isEnd = false;
        canLoadMore = true;
        previousTotal = 0;

        // Reload and scroll to the top on the next pass of the message loop.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                fetchPosts();
                if (recyclerView != null) recyclerView.scrollToPosition(0);
            }
        };

        // new Handler() binds to the calling thread's looper, so the fetch and scroll run on that
        // thread after the current message has been handled.
        new Handler().post(runnable);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement SocialShareListener or attaching fails, which lets the
        // share branches rely on shareListener while attached.
        if (context instanceof SocialShareListener) {
            shareListener = (SocialShareListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnSocialShareListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            uiid = getArguments().getString(ARG_UIID);
            account = getArguments().getString(ARG_ACCOUNT);
            if (account.isEmpty()) account = AppPrefs.getInstance().getAccount();
        }
        // Saved state overrides the arguments and also restores the paging counters, so scroll
        // paging continues where it stopped.
        if (savedInstanceState != null) {
            columnCount = savedInstanceState.getInt(ARG_COLUMN_COUNT);
            uiid = savedInstanceState.getString(ARG_UIID);
            account = savedInstanceState.getString(ARG_ACCOUNT);
            previousTotal = savedInstanceState.getInt("previous_total");
            isEnd = savedInstanceState.getBoolean("is_end");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_person_shared, container, false);

        // Set the adapter
        recyclerView = view.findViewById(R.id.list);
        if (recyclerView != null) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            // The adapter holds PostStore's list for uiid directly; every change to that list is
            // followed by notifyDataSetChanged.
            adapter = new WallAdapter(PostStore.getPosts(uiid), displaymetrics.widthPixels, new ItemClickListener() {
                @Override
                public void onItemClick(PostStore.ThingItem item, View view) {
                    handleItemAction(item, view, false);
                }
            });

            Context context = recyclerView.getContext();

            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
                {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                    {
                        super.onScrolled(recyclerView, dx, dy);

                        // Only when scrolling down
                        if (dy > 0) {
                            int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                            if (lastVisiblePosition == RecyclerView.NO_POSITION) return;
                            int totalItems = layoutManager.getItemCount();

                            if (canLoadMore && totalItems > previousTotal) {
                                canLoadMore = false;
                                previousTotal = totalItems;
                            }

                            if (!isEnd && !canLoadMore && (lastVisiblePosition + visibleThreshold) > totalItems) {
                                canLoadMore = true;
                                fetchPosts();
                            }
                        }
                    }
                });
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            // 16dp spacing between items
            final float scale = context.getResources().getDisplayMetrics().density;
            // Converts 16dp to pixels; adding 0.5 before the int cast rounds to the nearest pixel.
            int pixels = (int) (16 * scale + 0.5);
            recyclerView.addItemDecoration(new AppUtils().new SpaceItemDecoration(pixels));
            recyclerView.setAdapter(adapter);
        }

        // After recreation the PostStore list survives because isSaving kept it, so only a redraw
        // is needed; otherwise a load starts from PostStore's current last time.
        if (savedInstanceState != null)
            adapter.notifyDataSetChanged();
        else
            fetchPosts();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling here stops post-execute work from touching the destroyed view; the fields are
        // cleared at once so a new view can start fresh tasks.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (likeTask != null) {
            likeTask.cancel(true);
            likeTask = null;
        }
        adapter.release();

        itemClickListener = null;

        // Remove this session if any
        if (uiid != null && !isSaving) {
            PostStore.release(uiid);
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        shareListener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stays true for the rest of this instance, so any later onDestroyView keeps the list.
        isSaving = true;
        outState.putInt(ARG_COLUMN_COUNT, columnCount);
        outState.putString(ARG_UIID, uiid);
        outState.putString(ARG_ACCOUNT, account);
        outState.putInt("previous_total", previousTotal);
        outState.putBoolean("is_end", isEnd);
    }

    /**
     * Takes the token and the post id. Its result is null on success, an empty string when nothing
     * should be shown, or a message to toast.
     */
    class LikeTask extends AsyncTask<String, Void, String>
    {
        private AppSingleton requester = new AppSingleton();

        private PostStore.ThingItem item = null;
        private View itemView = null;
        private boolean fromDialog = false;

        public LikeTask(PostStore.ThingItem item, View view, boolean fromDialog)
        {
            this.item = item;
            this.itemView = view;
            this.fromDialog = fromDialog;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            if (isCancelled())
                return null;

            try {
                JSONObject postData = new JSONObject();
                postData.put("token", params[0]);
                postData.put("id", params[1]);

                final String url = "https://server.example:8080/goodseed/like";
                JSONObject response = requester.requestJson(url, "POST", postData);
                // Returns an empty string when cancelled; the result then goes to onCancelled,
                // which only clears likeTask.
                if (isCancelled()) return "";
                if (response == null) {
                    return getString(R.string.error_try_again_later);
                }

                // A nonzero errcode is a server-side failure. isAdded is checked first because
                // building the message needs the activity.
                if (response.has("errcode") && response.getInt("errcode") != 0) {
                    if (!isAdded())
                        return "";
                    return AppUtils.getErrorMessage(getActivity(), response);
                }

                // The count is written to the shared item from the background thread and shown
                // only later, in onPostExecute.
                if (response.has("like"))
                    item.likeCount = response.getInt("like");

                if (isCancelled()) return "";
            } catch (JSONException e) {
                e.printStackTrace();
                return getString(R.string.error_try_again_later);
            }

            return null;
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            likeTask = null;
        }

        @Override
        protected void onPostExecute(final String errmsg)
        {
            // Cleared before any other check so the next like click is accepted, even after an
            // error or a cancel.
            likeTask = null;

            if (isCancelled()) return;

            if (errmsg == null) {
                // Likes made in the overlay refresh the overlay; list likes update the row's count
                // text through its view holder.
                if (fromDialog)
                    actionHost.refreshLikes();
                else {
                    WallAdapter.WallViewHolder holder = (WallAdapter.WallViewHolder) itemView.getTag();
                    holder.likeCount.setText(String.valueOf(item.likeCount));
                }
            } else if (!errmsg.isEmpty()) {
                Toast.makeText(getActivity().getBaseContext(), errmsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Sends mode 2, the account and the time cursor. The result follows LikeTask's scheme: null,
     * empty string or message.
     */
    class LoadPostsTask extends AsyncTask<String, Integer, String>
    {
        private AppSingleton requester = new AppSingleton();
        private JSONArray items = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            if (isCancelled())
                return null;

            try {
                JSONObject postData = new JSONObject();
                postData.put("token", params[0]);
                postData.put("mode", 2);

                // An empty last time means no page is stored yet for uiid.
                String lastTime = PostStore.getLastTime(uiid);
                postData.put("time", lastTime);

                postData.put("account", account);

                final String url = "https://server.example:8080/goodseed";
                JSONObject response = requester.requestJson(url, "POST", postData);
                if (isCancelled()) return "";
                if (response == null) {
                    return getString(R.string.error_try_again_later);
                }

                if (response.has("errcode") && response.getInt("errcode") != 0) {
                    if (!isAdded())
                        return "";
                    return AppUtils.getErrorMessage(getActivity(), response);
                }

                // First page: clear the list before the new posts are added
                if (PostStore.getLastTime(uiid).isEmpty())
                    publishProgress(1);

                // optJSONArray gives null when "data" is missing or not an array; onPostExecute
                // treats that like an empty page.
                items = response.optJSONArray("data");
            } catch (JSONException e) {
                e.printStackTrace();
                return getString(R.string.error_try_again_later);
            }

            return null;
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            loadTask = null;
        }

        @Override
        protected void onProgressUpdate(Integer... args) {
            super.onProgressUpdate(args);

            // Runs on the UI thread, so the list is cleared there before onPostExecute appends the
            // first page.
            PostStore.clear(uiid);
            if (args.length > 0) {
                if (args[0] == 1 && !isCancelled() && adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPostExecute(final String errmsg)
        {
            loadTask = null;
            if (isCancelled()) return;
            if (errmsg == null) {
                JSONObject finalObj = new JSONObject();
                // A non-empty page also clears isEnd, so a refresh or a new page brings scroll
                // paging back.
                if (items != null && items.length() > 0) {
                    isEnd = false;

                    try {
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject item = (JSONObject) items.get(i);
                            PostStore.addPost(uiid, AppUtils.parseThing(item));
                            // Stopping here keeps the posts added so far but leaves the cursor
                            // where it was.
                            if (isCancelled()) return;
                            finalObj = item;
                        }
                        // The last post's time becomes the cursor for the next page; if it lacks
                        // "time", the cursor is empty and the next load is treated as a first
                        // page.
                        PostStore.setLastTime(uiid, finalObj.optString("time", ""));
                    }
                    catch (JSONException e) {
                    }
                } else {
                    // An empty or missing page marks the end; the scroll listener stops loading
                    // until refresh resets isEnd.
                    isEnd = true;
                }

                adapter.notifyDataSetChanged();
            } else if (!errmsg.isEmpty()) {
                Toast.makeText(getActivity().getBaseContext(), errmsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
