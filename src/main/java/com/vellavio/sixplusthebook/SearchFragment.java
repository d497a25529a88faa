/*
 * Runs a server search for a query and shows the results on up to three ViewPager pages: people,
 * meditations and yoga. The type argument picks the mode: 0 shows every category as a tab,
 * dropping people when no network is reported; 2 shows only meditations; 4 shows only yoga.
 * mapTabIndex converts a pager position into the category index used for both titles and page
 * contents. setupTabs builds the tabs and pager and then starts one SearchTask. On success that
 * task refills the static PersonCache and MeditationCache lists the page adapters display and
 * notifies the adapters. The static filterToJson and toJson helpers turn local VirtueData entries
 * into JSON objects.
 */
package com.vellavio.sixplusthebook;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import adapter.ResultAdapter;
import adapter.UserAdapter;
import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.helper.OfflineSyncManager;
import app.prefs.AppPrefs;
import app.prefs.VirtueData;
import com.vellavio.sixplusthebook.model.MeditationCache;
import com.vellavio.sixplusthebook.model.PersonCache;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchFragment extends Fragment {
    /**
     * Implemented by the parent fragment. It receives the category code (1 for meditation, 3 for
     * yoga) and the string reported by the tapped result row.
     */
    public interface ResultListener {
        void onResultSelected(int type, String query);
    }

    /**
     * Used by the people page; a tap opens ActivityPersonInfo with the person's id, name and
     * avatar URL as extras.
     */
    public interface PersonListener {
        void onPersonSelected(PersonCache.PersonInfo info);
    }

    public interface QueryListener {
        void onQuerySelected(String name);
    }

    /**
     * Every instantiateItem call inflates a new page and creates a new adapter over the static
     * cache lists, replacing the adapter field that onPostExecute notifies; destroyItem does
     * nothing.
     */
    private class ResultPagerAdapter extends PagerAdapter {
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent and added to the container explicitly before returning, as
            // PagerAdapter expects.
            View view = inflater.inflate(R.layout.recycler_view, null);

            // Pager position becomes category index. For example, under type 4 position 0 becomes
            // 2 (yoga), and under type 0 with skipFirstTab position 0 becomes 1 (meditation).
            position = mapTabIndex(position);

            RecyclerView recyclerView;
            recyclerView = view.findViewById(R.id.recycler_view);

            switch (position) {
                case 0:
                    if (personAdapter != null) personAdapter.release(); // the page's earlier list is gone
                    personAdapter = new UserAdapter(PersonCache.items, new PersonListener() {
                        @Override
                        public void onPersonSelected(PersonCache.PersonInfo info) {
                            Intent i = new Intent(getContext(), ActivityPersonInfo.class);
                            i.putExtra("id", info.id);
                            i.putExtra("name", info.name);
                            i.putExtra("icon_url", info.avatar);
                            startActivity(i);
                        }
                    });
                    recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
                    recyclerView.setAdapter(personAdapter);
                    break;

                case 1:
                    // Code 1 is given both to the adapter and to the parent listener. listener
                    // stays null when the parent is not a ResultListener, and onDestroyView clears
                    // it.
                    meditationAdapter = new ResultAdapter(1, MeditationCache.meditationItems, new QueryListener() {
                        @Override
                        public void onQuerySelected(String query) {
                            listener.onResultSelected(1, query);
                        }
                    });
                    recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
                    recyclerView.setAdapter(meditationAdapter);
                    break;

                case 2:
                    // Yoga rows use code 3, the same code their entries are stored under in
                    // MeditationCache.
                    yogaAdapter = new ResultAdapter(3, MeditationCache.yogaItems, new QueryListener() {
                        @Override
                        public void onQuerySelected(String query) {
                            listener.onResultSelected(3, query);
                        }
                    });
                    recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));
                    recyclerView.setAdapter(yogaAdapter);
                    break;
            }

            // Every non-zero type has exactly one page, so the tab strip is hidden; this runs
            // again for each page that is instantiated.
            if (type != 0)
                tabLayout.setVisibility(View.GONE);

            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        }

        @Override
        public int getCount() {
            // Type 0 gives 3 pages, or 2 when people are skipped; every other type gives 1.
            return type == 0 ?
                    (skipFirstTab ? 2 : tabTitles.length)
                    : 1;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return (view == object);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            // Titles go through the same mapping as the pages, so each label matches its page
            // contents.
            position = mapTabIndex(position);
            return getString(tabTitles[position]);
        }
    }

    /**
     * Indexed by category: 0 is people, 1 is meditation, 2 is yoga.
     */
    private final int[] tabTitles = {R.string.wall_user, R.string.seed_meditation, R.string.seed_yoga};
    /**
     * Comes from the arguments or saved state, and is also sent to the server as the search type.
     */
    private int type = 0;
    /**
     * Set in onCreate when no network is reported; it changes only the type 0 layout.
     */
    private boolean skipFirstTab = false;
    private String query;
    private ResultListener listener;
    /**
     * Non-null while a search is in flight; onPostExecute, onCancelled and onDestroyView reset it,
     * so at most one task runs at a time.
     */
    private SearchTask searchTask = null;
    // clears the cached search results
    private void clearCaches() {
        // Called only after a successful response, so a failed search leaves the previous results
        // in place.
        PersonCache.clear();
        MeditationCache.clear();
    }

    private UserAdapter personAdapter = null;
    private ResultAdapter meditationAdapter = null;
    private ResultAdapter yogaAdapter = null;

    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;

    /**
     * Scans the local VirtueData entries of the given type and keeps, case-sensitively, those
     * whose name or category contains filter; null entries are skipped.
     */
    public static JSONArray filterToJson(int type, String filter) {
        JSONArray array = new JSONArray();
        VirtueData dataInst = VirtueData.getInstance();
        List<VirtueData.Entry> entries = dataInst.getEntries(type);
        for(int i = 0; i < entries.size(); i++) {
            VirtueData.Entry entry = entries.get(i);
            if(entry == null)
                continue;
            if(entry.name.contains(filter) || entry.category.contains(filter))
                array.put(toJson(entry));
        }

        return array;
    }
    // 如果是0搜尋人，否則按照type搜尋
    private int mapTabIndex(int currentPosition) {
        // Types 4 and 2 always map to 2 and 1 because those modes have a single page at position
        // 0. Any other type shifts by one when people are skipped; for example, position 1 becomes
        // 2 (yoga).
        int position = currentPosition;
        switch (type) {
            case 4:
                position = 2;
                break;
            case 2:
                position = 1;
                break;
            default:
                if (skipFirstTab)
                    position++;
                break;
        }

        return position;
    }
    private void setupTabs() {
        // Tabs are added here by hand, but setupWithViewPager below rebuilds the tabs from the
        // adapter, so the labels shown come from getPageTitle.
        if(type == 2) {
            tabLayout.addTab(tabLayout.newTab().setText(tabTitles[1]));
        } else if(type == 4) { // 第四類 for Yoga
            tabLayout.addTab(tabLayout.newTab().setText(tabTitles[2]));
        } else {
            for (int i = 0; i < tabTitles.length; i++) {
                if (i == 0 && skipFirstTab)
                    continue;

                tabLayout.addTab(tabLayout.newTab().setText(tabTitles[i]));
            }
        }

        viewPager.setAdapter(new ResultPagerAdapter());
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.setupWithViewPager(viewPager);
        // 查詢開始
        startSearch(query);
    }

    public static JSONObject toJson(VirtueData.Entry entry) {
        // Maps entry fields to keys: key to id, name to caption, category to provider, text to
        // image_url and enabled to is_buy. A JSONException is only logged, so a partly filled
        // object can be returned.
        JSONObject object = new JSONObject();
        try {
            object.put("id", entry.key);
            object.put("caption", entry.name);
            object.put("provider", entry.category);
            object.put("image_url", entry.text);
            object.put("is_buy", entry.enabled);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
    /**
     * Stores type and query as arguments so they survive recreation; onCreate reads them back.
     */
    public static SearchFragment newInstanceOfType(int type, String key) {
        SearchFragment fragment = new SearchFragment();
        Bundle b = new Bundle();
        b.putString("query", key);
        b.putInt("type", type);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * Type 0 is the combined people, meditation and yoga search.
     */
    public static SearchFragment newInstance(String query) {
        return newInstanceOfType(0, query);
    }

    /**
     * The query field is updated even while a search is running, but a new task starts only when
     * none is in flight; the task runs on the shared thread pool.
     */
    public void startSearch(String query) {
        this.query = query;
        if (searchTask == null) {
            searchTask = new SearchTask();
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.query);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments take priority over saved state; both carry the same type and query keys.
        if (getArguments() != null) {
            type = getArguments().getInt("type");
            query = getArguments().getString("query");
        } else if (savedInstanceState != null) {
            type = savedInstanceState.getInt("type");
            query = savedInstanceState.getString("query");
        }

        // Only a parent fragment is checked as a ResultListener; the hosting activity is not.
        Fragment fragment = getParentFragment();
        if(fragment instanceof ResultListener)
            listener = (ResultListener) fragment;

        OfflineSyncManager.getInstance();
        // With no network the people tab is dropped from the type 0 layout.
        if(!OfflineSyncManager.isNetworkAvailable())
            skipFirstTab = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        tabLayout = view.findViewById(R.id.result_tabs);
        viewPager = view.findViewById(R.id.result_pager);
        // Runs only after both views are found, because it wires them together and also starts the
        // search.
        setupTabs();

        return view;
    }

    @Override
    public void onDestroyView() {
        // cancel(false) lets a running doInBackground finish but sends its result to onCancelled
        // instead of onPostExecute, so no cache or adapter update reaches the destroyed view.
        if (searchTask != null) {
            searchTask.cancel(false);
            searchTask = null;
        }
        if (personAdapter != null) personAdapter.release();

        super.onDestroyView();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", type);
        outState.putString("query", query);
    }

    /**
     * Inner task that reads type and searchTask and calls isAdded and getString on the enclosing
     * fragment. doInBackground returns null on success, an error message on failure, or an empty
     * string when there is nothing to search or the fragment is gone; only null updates the
     * caches.
     */
    class SearchTask extends AsyncTask<String, Void, String> {
        AppSingleton client = new AppSingleton();
        /**
         * Set on the background thread in doInBackground and read on the main thread in
         * onPostExecute.
         */
        JSONObject json = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isCancelled())
                return;
        }

        @Override
        protected void onCancelled(String msg) {
            super.onCancelled(msg);
            searchTask = null;
        }

        @Override
        protected void onPostExecute(String msg) {
            // Checked before searchTask is reset; a cancelled task is cleared by onCancelled
            // instead.
            if(isCancelled())
                return;

            super.onPostExecute(msg);
            searchTask = null;

            // Error strings are not displayed; any non-null message leaves the caches and adapters
            // unchanged.
            if (msg == null) { // 搜尋成功
                clearCaches(); // the lists the adapters show change on this thread only
                try {
                    // 先列出人，再列出文章列表
                    if(json.has("accounts") && !json.isNull("accounts")) {
                        // A JSONException from getJSONObject stops the remaining parsing, but the
                        // caches keep whatever was already added and the adapters are still
                        // notified below.
                        JSONArray accountList = json.optJSONArray("accounts");
                        for (int i = 0; i < accountList.length(); i++) {
                            JSONObject object = accountList.getJSONObject(i);
                            // Fields are read with opt getters, so a missing key yields an empty
                            // string or 0 rather than an exception.
                            PersonCache.add(new PersonCache.PersonInfo(
                                    object.optString("id"),
                                    object.optString("account"),
                                    object.optString("name"),
                                    object.optString("icon_url"),
                                    object.optString("city"),
                                    object.optInt("fan_size")
                            ));
                        }
                    }
                    // 成功寫進 cache
                    if(json.has("meditations") && !json.isNull("meditations")) {
                        JSONArray articleList = json.optJSONArray("meditations");
                        for (int i = 0; i < articleList.length(); i++) {
                            // Meditation entries are stored under code 1 and reach the page
                            // through MeditationCache.meditationItems.
                            MeditationCache.add(1, articleList.getJSONObject(i));
                        }
                    }

                    if(json.has("yogas") && !json.isNull("yogas")) {
                        JSONArray yogaList = json.optJSONArray("yogas");
                        for (int i = 0; i < yogaList.length(); i++) {
                            // optJSONObject returns null for an element that is not an object, and
                            // that null is passed to the cache unchanged.
                            MeditationCache.add(3, yogaList.optJSONObject(i));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // An adapter is null until its page has been instantiated; such pages read the
                // refreshed caches when they are created.
                if(personAdapter != null)
                    personAdapter.notifyDataSetChanged();
                if(meditationAdapter != null)
                    meditationAdapter.notifyDataSetChanged();
                if(yogaAdapter != null)
                    yogaAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected String doInBackground(String... args) {
            // Returns an empty string rather than null for cancelled or empty input, so
            // onPostExecute leaves the caches untouched.
            if(isCancelled())
                return "";

            try {
                if(args.length == 0)
                    return "";

                String text = args[0];
                if(text.isEmpty())
                    return "";

                JSONObject param = new JSONObject();
                AppPrefs prefs = AppPrefs.getInstance();
                // The request body carries the stored token, the search type and the query text.
                param.put("token", prefs.getToken());
                param.put("type", type); // 人物搜尋我把它列為 0
                param.put("text", text);

                // A null response counts as a failure and produces the generic retry message.
                json = client.requestJson("https://api.example:8080/search", "POST", param);

                if (json == null) {
                    // isAdded guards getString, which needs the fragment to be attached to a
                    // context.
                    if(!isAdded())
                        return "";
                    return getString(R.string.error_try_again_later);
                } else if(json.has("errcode") && json.getInt("errcode") != 0) {
                    if(!isAdded()) // 在Fragment死掉或是退出時例外
                        return "";
                    if(isCancelled())
                        return "";

                    return AppUtils.getErrorMessage(getActivity(), json);
                }
            } catch (JSONException e) {
                // A JSON error while building the request or reading errcode returns the generic
                // retry message.
                e.printStackTrace();
                return getString(R.string.error_try_again_later);
            }

            // Null tells onPostExecute that the search succeeded and json holds the response.
            return null;
        }
    }
}
