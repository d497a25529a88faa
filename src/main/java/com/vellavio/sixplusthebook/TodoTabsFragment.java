/*
 * Shows a two-tab list of to-do items, unfinished and finished, backed by the shared lists in
 * FollowCache, and opens a detail screen for one item. onCreateView reloads the cache, builds the
 * tabs and pager, and starts a ListLoadTask that fetches every list at once; scrolling near a
 * list's end starts further ListLoadTasks for one page of that tab. Each ListLoadTask parses
 * results into FollowCache on the main thread, refreshes both adapters and then calls
 * loadPendingTodo, which opens a stored or cached item or starts a DetailLoadTask to fetch it. At
 * most one task of each kind runs at a time, tracked by listTask and detailTask, which are cleared
 * when a task ends, is cancelled or the fragment detaches.
 */
package com.vellavio.sixplusthebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.TodoAdapter;
import app.prefs.AppPrefs;
import model.FollowCache;
import app.helper.AppSingleton;
import app.helper.OfflineSyncManager;
import app.helper.AppUtils;

/**
 * Registers itself as the listener of each detail fragment it opens, so a change reported there
 * calls onChanged, which refreshes the cache and refetches the lists.
 */
public class TodoTabsFragment extends Fragment implements TodoDetailFragment.OnTodoChangedListener {

    // UI components
    private TabLayout tabLayout;
    private ViewPager viewPager;

    // Adapters for each tab
    private TodoAdapter[] listAdapters = new TodoAdapter[2];
    /**
     * Index 0 is the unfinished tab and index 1 the finished tab in both arrays; entries stay null
     * until the pager instantiates that page with a RecyclerView layout.
     */
    private RecyclerView[] recyclerViews = new RecyclerView[listAdapters.length];

    // Offline mask view
    private View offlineMask = null;

    // Pagination page counter for each tab
    private int[] pageCounts = { 0, 0 };

    // Loading progress bar
    private ProgressBar progressBar = null;

    /**
     * Both views are looked up in onCreateView, and collapseAppBar needs both.
     */
    private AppBarLayout appBarLayout = null;
    private CoordinatorLayout coordinatorLayout = null;

    // Consumed offsets for the app bar nested pre-scroll
    private int[] scrollOffsets = { 0, 0 };

    /**
     * Non-null while a list load runs; the scroll listener, onCreateView and onChanged start a new
     * one only when this is null.
     */
    private ListLoadTask listTask = null;
    /**
     * Non-null while a single-item fetch runs; onDetach reaches its progress dialog through this
     * reference.
     */
    private DetailLoadTask detailTask = null;

    /**
     * Id of an item to open once the lists are loaded; empty or null means nothing is pending.
     */
    private String pendingTodoId = "";

    // Pagination scroll listener state
    private boolean canLoadMore = true;
    /**
     * Item count recorded when the scroll listener last armed a page load; it is shared by both
     * tabs and reset to 0 by reload.
     */
    private int maxVisibleIndex = 0;
    /**
     * A page load starts when the last visible position plus this value exceeds the item count:
     * with 20 items, position 18 triggers (21 > 20) but position 17 does not (20 > 20 is false).
     */
    private int prefetchThreshold = 3;
    /**
     * Set per tab when a page request returns a null or empty list, which stops further page loads
     * for that tab until it is reselected or reload runs.
     */
    private boolean[] listEndReached = {false, false};

    /*
    Parse Json data into model object
     */
    private FollowCache.TodoItem parseItem(JSONObject one) throws JSONException {
        // Only id is required and throws JSONException if absent; every other field falls back to
        // an empty string, false or 0. Used for items read from prefs and from the single-item
        // response.
        return new FollowCache.TodoItem(one.getString("id"),
                one.optString("bad_seed_id", ""),
                one.optString("content", ""),
                one.optString("notice_time", ""),
                one.optBoolean("is_notice_loop"),
                one.optString("time", ""),
                one.optInt("bad_virtue_index"),
                one.optString("bad_virtue_caption", ""),
                one.optString("bad_content", ""),
                one.optString("bad_url", ""));
    }

    // Initialize tabs and pager
    private void setupTabs(View view) {
        tabLayout = view.findViewById(R.id.todo_tabs);
        // Tab order matches the pager: position 0 is unfinished, position 1 is finished.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.todo_unfinished));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.todo_finished));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting a tab refreshes its list, clears its end flag so paging can resume,
                // and jumps back to the top.
                int pos = tab.getPosition();
                listAdapters[pos].notifyDataSetChanged();
                listEndReached[pos] = false;
                collapseAppBar();
                if (recyclerViews[pos] != null) recyclerViews[pos].scrollToPosition(0);
                updateEmptyView(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateEmptyView(tab.getPosition());
            }
        });

        viewPager = view.findViewById(R.id.todo_view_pager);
        viewPager.setAdapter(new TodoPagerAdapter());
        // setupWithViewPager below rebuilds the tabs from the adapter's page titles, which use the
        // same two strings as the tabs added above.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setupWithViewPager(viewPager);

    }

    // Pager adapter for the two TODO tabs
    private class TodoPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        @Override
        public int getCount() {
            // Fixed at two pages to match the sizes of listAdapters and recyclerViews.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the inflated view itself as the page key, so identity
            // comparison is enough.
            return o == view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return (position == 0) ? getResources().getString(R.string.todo_unfinished) : getResources().getString(R.string.todo_finished);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // If the layout root is not a RecyclerView, the page is still added but gets no
            // adapter or paging, and its listAdapters entry stays null.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_todo_container, container, false);
            if (view instanceof RecyclerView) {
                // Page 0 is bound to FollowCache.unfinished and page 1 to FollowCache.finished; a
                // tap on a row opens the detail screen.
                listAdapters[position] = new TodoAdapter(
                        (position == 0) ? FollowCache.unfinished : FollowCache.finished,
                        new TodoTabsFragment.OnTodoClickListener() {
                            @Override
                            public void onTodoClick(FollowCache.TodoItem item, View view) {
                                openTodoDetail(item);
                            }
                        }, position);
                Context context = view.getContext();
                RecyclerView recyclerView = (RecyclerView)view;
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(listAdapters[position]);
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // Only downward scrolls can trigger a page load.
                        if (dy > 0) {
                            int visibleIndex = layoutManager.findLastVisibleItemPosition();
                            if (visibleIndex != RecyclerView.NO_POSITION) {
                                int listEnd = layoutManager.getItemCount();
                                // First step arms the trigger: when the item count has grown past
                                // the last recorded count, that count is stored and canLoadMore is
                                // cleared.
                                if (canLoadMore && listEnd > maxVisibleIndex) {
                                    canLoadMore = false;
                                    maxVisibleIndex = listEnd;
                                }
                                // Second step fires once per armed count: it needs the tab not
                                // exhausted, the trigger armed, the threshold passed and no list
                                // load running. Setting canLoadMore back to true means the next
                                // load waits for the item count to grow again.
                                if (!listEndReached[position] && !canLoadMore && visibleIndex + prefetchThreshold > listEnd && null == listTask) {
                                    canLoadMore = true;
                                    listTask = new ListLoadTask();
                                    // Scroll loads send page numbers from 1 upward, because the
                                    // initial full load sends no page; the type sent is position
                                    // plus 1.
                                    ++pageCounts[position];

                                    listTask.executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                        AppPrefs.getInstance().getToken(), String.valueOf(position + 1),
                                                String.valueOf(pageCounts[position]));
                                }
                            }
                        }
                    }
                });
                // Kept so onTabReselected can scroll this list back to the top.
                recyclerViews[position] = recyclerView;
            }
            container.addView(view);

            return view;
        }
    }

    public static TodoTabsFragment newInstance() {
        return new TodoTabsFragment();
    }

    // Send a nested pre-scroll to the app bar behavior
    private void collapseAppBar() {
        // Feeds a pre-scroll of -1000 pixels into the app bar's behavior as if a nested child had
        // scrolled; the consumed amounts are written into scrollOffsets, a scratch array reused on
        // every call.
        CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams)appBarLayout.getLayoutParams()).getBehavior();
        behavior.onNestedPreScroll(coordinatorLayout, appBarLayout, null,
                0, -1000, scrollOffsets);
    }

    // Update empty view based on current tab and list content
    private void updateEmptyView(int current) {
        if (!OfflineSyncManager.isNetworkAvailable()) {
            // While offline, the mask covers the tab only if its cached list is empty. While
            // online it is left alone here and hidden by onPrepareOptionsMenu.
            offlineMask.setVisibility((0 == ((current == 0) ? FollowCache.unfinished : FollowCache.finished).size())
                    ? View.VISIBLE : View.GONE);
        }
    }

    // Navigate to TODO detail fragment with the given item
    private void openTodoDetail(final FollowCache.TodoItem item) {
        // Posted to a Handler so the fragment transaction runs on a later turn of the main loop,
        // not inside the click or task callback that called this method.
        Runnable reloadTask = new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Hiding instead of removing keeps this fragment and its lists alive, and the back
                // stack entry shows it again when the user goes back.
                transaction.hide(TodoTabsFragment.this);
                transaction.addToBackStack(null);

                // At most one detail fragment exists under the tag one_todo: an existing one is
                // removed and a fresh one for this item is added in the same transaction.
                TodoDetailFragment todoDetailFragment = (TodoDetailFragment)fragmentManager.findFragmentByTag("one_todo");
                if (null == todoDetailFragment) {
                    todoDetailFragment = TodoDetailFragment.newInstance(item);
                    transaction.add(R.id.realtabcontent, todoDetailFragment, "one_todo").commit();
                    // commit only schedules the transaction, so the listener is set on the new
                    // fragment before the transaction runs.
                    todoDetailFragment.setListener(TodoTabsFragment.this);
                } else {
                    transaction.remove(todoDetailFragment).add(R.id.realtabcontent, todoDetailFragment = TodoDetailFragment.newInstance(item), "one_todo").commit();
                    todoDetailFragment.setListener(TodoTabsFragment.this);
                }
            }
        };
        android.os.Handler handler = new Handler();
        handler.post(reloadTask);
    }

    // Load TODO detail by pending ID
    public void loadPendingTodo() {
        // Called after every successful list load; it returns at once when no id is pending.
        if (null == pendingTodoId || pendingTodoId.isEmpty()) return;

        FollowCache.TodoItem item = FollowCache.unfinishedById.get(pendingTodoId);
        if (null == item) item = FollowCache.finishedById.get(pendingTodoId);

        // A copy saved in prefs takes precedence over the cached item. If that copy fails to
        // parse, the item is cleared, which forces a network fetch below.
        JSONObject jsonObject = AppPrefs.getInstance().getTodo(pendingTodoId);
        if (null != jsonObject && jsonObject.length() > 0) {
            try {
                item = parseItem(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                item = null;
            }
        }

        // Clearing the id after opening keeps later list loads from opening the same item again.
        if (null != item) {
            openTodoDetail(item);
            pendingTodoId = "";
        }
        else if (null == detailTask) {
            // Only one fetch runs at a time. It starts from a posted runnable and reads
            // pendingTodoId when the runnable runs, not when it is posted.
            Runnable reloadTask = new Runnable() {
                @Override
                public void run() {
                    detailTask = new DetailLoadTask();
                    detailTask.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR,
                            pendingTodoId);
                }
            };
            android.os.Handler handler = new Handler();
            handler.post(reloadTask);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    // Select the first tab and reload all TODO data
    public void reload() {
        // Needs onCreateView to have run first, since tabLayout is set there.
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (!tab.isSelected()) tab.select();
        // Both tabs restart paging from the beginning; the list data itself is refetched through
        // onChanged on a later main loop turn.
        listEndReached[0] = listEndReached[1] = false;
        pageCounts[0] = pageCounts[1] = 0;
        maxVisibleIndex = 0;
        if (null != listAdapters[0]) listAdapters[0].notifyDataSetChanged();
        if (null != listAdapters[1]) listAdapters[1].notifyDataSetChanged();

        Runnable reloadTask = new Runnable() {
            @Override
            public void run() {
                // onChanged posts its own runnable, so collapseAppBar runs before the cache reload
                // and list fetch.
                TodoTabsFragment.this.onChanged();
                TodoTabsFragment.this.collapseAppBar();
            }
        };
        android.os.Handler handler = new Handler();
        handler.post(reloadTask);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Read by loadPendingTodo after the next successful list load, or at once if loadPendingTodo
     * is called directly.
     */
    public void setPendingTodoId(String todoId) { pendingTodoId = todoId; }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Empties the options menu while this fragment's menu is active, so this screen shows no
        // option items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_todo_tabs,  container, false);

        // Set up the toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar, 0, R.string.tab_label_todo);

        appBarLayout = view.findViewById(R.id.appbar);
        coordinatorLayout = view.findViewById(R.id.coordinatorlayout);

        offlineMask = view.findViewById(R.id.ll_offline_mask);

        progressBar = view.findViewById(R.id.progressbar_todos);

        // The cache is refreshed before the tabs and adapters are created.
        FollowCache.reload();
        setupTabs(view);

        // A single token argument makes ListLoadTask request type 0 with no page, which fetches
        // all lists in one response.
        if (null == listTask) {
            listTask = new ListLoadTask();
            listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppPrefs.getInstance().getToken());
        }
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDetach() {
        // Tasks are cancelled and dropped so that their callbacks, which check isCancelled, no
        // longer touch the views of a detached fragment.
        if (null != listTask) {
            listTask.cancel(true);
            listTask = null;
        }

        if (null != detailTask) {
            // The dialog cannot be cancelled by the user, so it has to be dismissed here.
            detailTask.progressDialog.dismiss();
            detailTask.cancel(true);
            detailTask = null;
        }

        super.onDetach();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Hides the offline mask once the network is back; updateEmptyView only shows or hides it
        // while offline.
        if (null != offlineMask && OfflineSyncManager.isNetworkAvailable())
            offlineMask.setVisibility(View.GONE);
    }

    /**
     * Takes either the token alone for a full load, or token, type and page for one page.
     * doInBackground returns null on success, an error message on failure, or an empty string when
     * cancelled or when a server error arrives after the fragment was detached.
     */
    class ListLoadTask extends AsyncTask<String, Void, String> {
        private AppSingleton httpClient = new AppSingleton();
        JSONArray pages = null;
        /**
         * Tab index of a page request, or -1 for a full load; onPostExecute uses it to roll back
         * the page counter on error.
         */
        int pageIndex = -1;

        @Override
        protected String doInBackground(String... args) {
            if (isCancelled()) return "";

            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("token", args[0]);

                int type = 0;
                // Example: a scroll on position 1 sends token, "2", "1", so type is 2, page is 1
                // and pageIndex is 1.
                if (3 == args.length) {
                    type = Integer.parseInt(args[1]);
                    jsonObj.put("page", Integer.parseInt(args[2]));
                    pageIndex = type - 1;
                }
                jsonObj.put("type", type);

                JSONObject response = httpClient.requestJson("https://todo-api.example:8080/todo",
                        "POST", jsonObj);
                if (isCancelled()) return "";

                if (null == response)
                    return TodoTabsFragment.this.getString(R.string.error_try_again_later);

                // A response without errcode counts as success.
                if (response.has("errcode") && response.getInt("errcode") != 0) {
                    if (isAdded()) return AppUtils.getErrorMessage(getActivity(), response);
                    return "";
                }
                // data holds one array per list type, and onPostExecute hands array i to
                // FollowCache.add with type i plus 1.
                JSONArray data = response.getJSONArray("data");
                pages = data;

                // For a page request only the array at type minus 1 is checked; a null or empty
                // array marks that tab exhausted.
                int index = type - 1;
                if (type > 0 && (data.isNull(index) || data.optJSONArray(index).length() == 0))
                    listEndReached[index] = true;
            } catch (JSONException e) {
                e.printStackTrace();
                return TodoTabsFragment.this.getString(R.string.error_try_again_later);
            }

            return null;
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);

            listTask = null;
        }

        @Override
        protected void onPostExecute(final String error) {
            if (isCancelled()) return;

            progressBar.setVisibility(View.GONE);
            if (null == error) {
                try {
                    // Parsing runs here on the main thread, reading the same fields with the same
                    // defaults as parseItem.
                    if (null != pages)
                        for (int i = 0; i < pages.length(); ++i) {
                            JSONArray jsonList = pages.getJSONArray(i);

                            for (int j = 0; j < jsonList.length(); ++j) {
                                JSONObject one = (JSONObject) jsonList.get(j);
                                if (null != one && one.length() > 0)
                                    FollowCache.add(i + 1, new FollowCache.TodoItem(one.getString("id"),
                                            one.optString("bad_seed_id", ""),
                                            one.optString("content", ""),
                                            one.optString("notice_time", ""),
                                            one.optBoolean("is_notice_loop"),
                                            one.optString("time", ""),
                                            one.optInt("bad_virtue_index"),
                                            one.optString("bad_virtue_caption", ""),
                                            one.optString("bad_content", ""),
                                            one.optString("bad_url", "")));
                                // A JSONException stops parsing where it occurs, keeping the items
                                // already added, and the adapters are refreshed either way.
                                if (isCancelled()) return;
                            }
                        }
                } catch (JSONException e) {

                }
                if (null != listAdapters[0]) listAdapters[0].notifyDataSetChanged();
                if (null != listAdapters[1]) listAdapters[1].notifyDataSetChanged();
                updateEmptyView(0);

                if (isCancelled()) return;
                // The first-visit flag is stored only when the user taps OK on the empty-list
                // prompt, so the prompt appears again on later visits until then. With items
                // present, or while offline, the flag is stored at once.
                if (AppPrefs.getInstance().getFlag("first_enter_todo").isEmpty()) {
                    if (FollowCache.unfinished.size() + FollowCache.finished.size() == 0 && OfflineSyncManager.isNetworkAvailable())
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.text_to_plant_new_seed)
                                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppPrefs.getInstance().putFlag("first_enter_todo", "1");
                                    }
                                })
                                .create().show();
                    else
                        AppPrefs.getInstance().putFlag("first_enter_todo", "1");
                }
                if (isCancelled()) return;
                // The pending id is tried after every successful load, both full and paged.
                loadPendingTodo();
            } else {
                if (isCancelled()) return;
                // Only page requests roll back their counter; a failed full load leaves the
                // counters as they are.
                if (pageIndex >= 0) {
                    // the page is asked for again at the next scroll
                    --pageCounts[pageIndex];
                    canLoadMore = false;
                }
                Toast.makeText(getActivity().getBaseContext(), error, Toast.LENGTH_LONG).show();
            }
            // Cleared on both success and error so that the scroll listener or onChanged can start
            // another load.
            listTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isCancelled()) return;
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onChanged() {
        // Deferred to the main loop. The lists are refreshed from the cache first, and a network
        // load starts only if none is running.
        Runnable update = new Runnable() {
            @Override
            public void run() {
                FollowCache.reload();
                listAdapters[0].notifyDataSetChanged();
                listAdapters[1].notifyDataSetChanged();

                if (null == listTask) {
                    listTask = new ListLoadTask();
                    listTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppPrefs.getInstance().getToken());
                }
            }
        };
        android.os.Handler handler = new Handler();
        handler.post(update);
    }

    /**
     * Fetches one item by id behind a progress dialog the user cannot dismiss, then opens its
     * detail screen.
     */
    class DetailLoadTask extends AsyncTask<String, Void, String> {
        private AppSingleton httpClient = new AppSingleton();
        private ProgressDialog progressDialog;
        private FollowCache.TodoItem item = null;

        @Override
        protected String doInBackground(String... ids) {
            if (isCancelled()) return "";
            if (ids.length == 0)
                return TodoTabsFragment.this.getString(R.string.text_no_data);

            try {
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("token", AppPrefs.getInstance().getToken());
                jsonObj.put("id", ids[0]);

                JSONObject response = httpClient.requestJson("https://todo-api.example:8080/todo/one",
                        "POST", jsonObj);
                if (isCancelled()) return "";

                if (null == response)
                    return TodoTabsFragment.this.getString(R.string.error_try_again_later);

                if (response.has("errcode") && response.getInt("errcode") != 0) {
                    if (isAdded()) return AppUtils.getErrorMessage(getActivity(), response);
                    return "";
                }

                // The response object itself is parsed as the item, so it must carry id at its top
                // level.
                item = parseItem(response);
            } catch (JSONException e) {
                e.printStackTrace();
                return TodoTabsFragment.this.getString(R.string.error_try_again_later);
            }

            return null;
        }

        @Override
        protected void onCancelled(String error) {
            super.onCancelled(error);

            detailTask = null;
        }

        @Override
        protected void onPostExecute(final String error) {
            super.onPostExecute(error);

            if (isCancelled()) return;

            progressDialog.dismiss();
            // Set to null, not empty, whether the fetch succeeded or not; loadPendingTodo treats
            // both as nothing pending, so a failed id is not retried.
            pendingTodoId = null;
            detailTask = null;
            if (null == error) {
                openTodoDetail(item);
            } else {
                if (isCancelled()) return;
                Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isCancelled()) return;

            // Created here on the main thread; onPostExecute and onDetach dismiss it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.text_loading));
            progressDialog.show();
        }
    }

    /**
     * Callback interface for TODO item click events
     */
    public interface OnTodoClickListener {
        void onTodoClick(FollowCache.TodoItem item, View view);
    }
}
