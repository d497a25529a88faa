/*
 * Shows one tab per virtue in a ViewPager. Each page loads that virtue's good and bad seed counts
 * from a server plus an intro with a background image, then draws a small bar chart of the recent
 * months. Per-page views and background tasks live in arrays indexed by page position.
 * TabPagerAdapter fills them when a page is created and clears them when it is destroyed, and it
 * starts a CountLoadTask and a BitmapLoadTask for the page. Each task frees its slot when it
 * finishes or is cancelled, and the results are applied only if the page's views still exist. The
 * options menu opens a virtue picker that reports back through onVirtueSelected.
 */
package com.vellavio.sixplusthebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.helper.AppConstants;
import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.helper.OfflineSyncManager;
import app.prefs.AppPrefs;
import app.prefs.VirtueData;

public class VirtueSeedCountFragment extends PersonFragment
        implements PersonVirtueMenuFragment.OnVirtueSelectedListener, ViewPager.OnPageChangeListener {
    /**
     * Index of the visible page, kept in sync by onPageSelected and onVirtueSelected so the picker
     * menu can preselect it.
     */
    private int currentPage = 0;
    /**
     * Every per-page array below has this length, which matches the adapter's getCount, so page
     * positions index them directly.
     */
    private int tabCount = AppConstants.virtueStrings.length;
    /**
     * At most one pending task per page; a non-null slot means a load is running and blocks a
     * second one from starting.
     */
    private CountLoadTask[] countTasks = new CountLoadTask[tabCount];
    private BitmapLoadTask[] bitmapTasks = new BitmapLoadTask[tabCount];
    /**
     * Five axis labels, evenly spaced from the axis maximum in showCounts.
     */
    private int[] seedAxisIds = new int[]{
            R.id.tv_virtue_seed_axis_0,
            R.id.tv_virtue_seed_axis_1,
            R.id.tv_virtue_seed_axis_2,
            R.id.tv_virtue_seed_axis_3,
            R.id.tv_virtue_seed_axis_4};
    /**
     * Three month rows in the chart, newest first; this length also limits how many count pairs
     * are drawn.
     */
    private int[] monthLabelIds = new int[]{
            R.id.tv_month_label_0,
            R.id.tv_month_label_1,
            R.id.tv_month_label_2};
    private int[] goodLineIds = new int[]{
            R.id.iv_line_good_0,
            R.id.iv_line_good_1,
            R.id.iv_line_good_2};
    private int[] badLineIds = new int[]{
            R.id.iv_line_bad_0,
            R.id.iv_line_bad_1,
            R.id.iv_line_bad_2};

    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;
    private ImageView[] introIcons = new ImageView[tabCount];
    private ImageView[] introBackgrounds = new ImageView[tabCount];
    private TextView[] introTitles = new TextView[tabCount];
    private TextView[] introContents = new TextView[tabCount];
    private TextView[] goodCountViews = new TextView[tabCount];
    private TextView[] badCountViews = new TextView[tabCount];
    private RelativeLayout[] plotLayouts = new RelativeLayout[tabCount];
    private FrameLayout[] gridLayouts = new FrameLayout[tabCount];

    /**
     * Uses the slot's own title when the data has one and it is not empty; otherwise falls back to
     * the built-in string resource for that position.
     */
    private String getTabTitle(int tabPos) {
        String title = null;
        VirtueData virtueData = VirtueData.getInstance();
        VirtueData.Slot slot = virtueData.getSlot(tabPos);
        if (slot == null) {
            title = getString(AppConstants.virtueStrings[tabPos]);
        } else {
            title = slot.getTitle();
            if (title.isEmpty()) {
                title = getString(AppConstants.virtueStrings[tabPos]);
            }
        }
        return title;
    }

    private void setupTabs()
    {
        for (int i = 0; i < AppConstants.virtueStrings.length; ++i) {
            String title = getTabTitle(i);
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }

        // setupWithViewPager fills the tabs from the adapter's getPageTitle, which also calls
        // getTabTitle, so the titles match the ones added above.
        TabPagerAdapter pagerAdapter = new TabPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        viewPager.addOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);
    }

    public static VirtueSeedCountFragment newInstance()
    {
        return new VirtueSeedCountFragment();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first stops menu items from parent or sibling fragments stacking up with this
        // fragment's classify menu.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.classify, menu);
        menu.getItem(0).setVisible(true);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_virtue_seed_count_tabs, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar, R.drawable.menu, R.string.nav_virtue);
        // contentView is the offline mask view used by the PersonFragment base class.
        contentView = view.findViewById(R.id.ll_offline_mask);

        tabLayout = view.findViewById(R.id.virtue_seed_count_tabs);
        viewPager = view.findViewById(R.id.virtue_seed_count_pager);

        setupTabs();

        // After a recreation, the listener field is not restored on its own, so it is taken again
        // from the parent PersonHostFragment when that is the parent.
        if (savedInstanceState != null) {
            Fragment fragment = getParentFragment();
            if (fragment instanceof PersonHostFragment) {
                setListener((PersonHostFragment) fragment);
            }
        }

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDetach() {
        // Cancelling with interrupt stops any blocking network or image load; nulling the slots
        // lets a later attach start fresh tasks.
        for (int i = 0; i < countTasks.length; ++i) {
            if (countTasks[i] != null) {
                countTasks[i].cancel(true);
                countTasks[i] = null;
            }
        }
        for (int i = 0; i < bitmapTasks.length; ++i) {
            if (bitmapTasks[i] != null) {
                bitmapTasks[i].cancel(true);
                bitmapTasks[i] = null;
            }
        }
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_classify:
                FragmentManager fm = getFragmentManager();
                // The picker fragment is reused by tag if it already exists, so repeated menu taps
                // show one instance instead of stacking new ones.
                PersonVirtueMenuFragment fragment = (PersonVirtueMenuFragment) fm.findFragmentByTag("person_virtue_menu");
                androidx.fragment.app.FragmentTransaction transaction = fm.beginTransaction()
                        .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .addToBackStack(null)
                        .hide(this);
                if (fragment == null) {
                    fragment = PersonVirtueMenuFragment.newInstance();
                    transaction = transaction.add(R.id.person_content_container, fragment, "person_virtue_menu");
                } else {
                    transaction = transaction.show(fragment);
                }
                // The listener is set on every open because a reused picker may still hold a
                // listener from an older instance of this fragment.
                fragment.setListener(this);
                transaction.commit();
                // Called with currentPage so the picker shows the virtue whose tab is visible.
                fragment.setSelectedIndex(currentPage);
                break;
            case android.R.id.home:
                // The toolbar home button tells the host listener to return to its main person
                // view.
                listener.onPersonReady();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onVirtueSelected(int virtueIndex)
    {
        // currentPage is set before the page change, so the onPageSelected callback that follows
        // sees no change and returns early.
        currentPage = virtueIndex;
        viewPager.setCurrentItem(virtueIndex);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int page)
    {
        if (currentPage == page) {
            return;
        }
        currentPage = page;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Label i shows the month i steps before the current one, wrapping below January; in February
     * (month 1) the labels read February, January, December, since 1 - 2 = -1 and -1 + 12 = 11.
     */
    private void fillMonthLabels(int page) {
        int[] monthRes = {
                R.string.month_1, R.string.month_2, R.string.month_3,
                R.string.month_4, R.string.month_5, R.string.month_6,
                R.string.month_7, R.string.month_8, R.string.month_9,
                R.string.month_10, R.string.month_11, R.string.month_12};

        final Calendar cal = Calendar.getInstance();
        int month = cal.get(Calendar.MONTH); // January = 0
        RelativeLayout pagePlotLayout = plotLayouts[page];
        for (int i = 0; i < monthLabelIds.length; ++i) {
            int m = month - i;
            if (m < 0) {
                m += 12;
            }
            TextView monthLabelView = pagePlotLayout.findViewById(monthLabelIds[i]);
            monthLabelView.setText(getString(monthRes[m]));
        }
    }

    /**
     * Element 0 of array holds the totals as [good, bad]; elements 1 onward hold one [good, bad]
     * pair per month row. The month pairs are copied only when array has more than 3 elements;
     * otherwise every bar stays at zero.
     */
    private void showCounts(int page, JSONArray array) {
        try {
            JSONArray lines = new JSONArray();
            if (array.length() > 3) {
                for (int i = 1; i < array.length(); ++i) {
                    lines.put(i - 1, array.optJSONArray(i));
                }
            }
            int[] goodCount = new int[goodLineIds.length];
            int[] badCount = new int[badLineIds.length];
            for (int i = 0; i < goodLineIds.length; ++i) {
                if (lines.length() > i) {
                    JSONArray current = lines.optJSONArray(i);
                    goodCount[i] = current.optInt(0, 0);
                    badCount[i] = current.optInt(1, 0);
                }
            }
            // maxRecord is the largest good-plus-bad sum in any month row; it decides how far the
            // axis must reach.
            int maxRecord = 0;
            for (int i = 0; i < goodCount.length; ++i) {
                if ((goodCount[i] + badCount[i]) > maxRecord) {
                    maxRecord = goodCount[i] + badCount[i];
                }
            }
            // Walks AppConstants.retryDelaysMs, moving maxAxis to the next entry while maxRecord
            // still exceeds the current one. With entries 10, 20, 50 and maxRecord 15, the first
            // check moves it to 20, and 15 does not exceed 20, so it stays at 20.
            int maxAxis = AppConstants.retryDelaysMs[0];
            for (int i = 1; i < AppConstants.retryDelaysMs.length; ++i) {
                if (maxRecord > maxAxis) {
                    maxAxis = AppConstants.retryDelaysMs[i];
                }
            }

            JSONArray totalCount = array.optJSONArray(0);
            // Views are null once the pager has destroyed this page, so results that arrive late
            // for an off-screen page are dropped.
            if (goodCountViews[page] != null) {
                goodCountViews[page].setText(String.valueOf(totalCount.optInt(0)));
            }
            if (badCountViews[page] != null) {
                badCountViews[page].setText(String.valueOf(totalCount.optInt(1)));
            }
            // The axis maximum is split across the five labels, so with maxAxis 100 the step is 20
            // and the labels read 20, 40, 60, 80, 100.
            int axisNumberStep = Math.round((float) maxAxis / seedAxisIds.length);
            RelativeLayout pagePlotLayout = plotLayouts[page];
            if (pagePlotLayout != null) {
                fillMonthLabels(page);
                for (int i = 0; i < seedAxisIds.length; ++i) {
                    TextView axisNumberView = pagePlotLayout.findViewById(seedAxisIds[i]);
                    axisNumberView.setText(String.valueOf(axisNumberStep * (i + 1)));
                }
                // The full bar length is five grid cells wide. With a 40 px cell, maxLen is 200,
                // and a good count of 30 on a maxAxis of 100 gives a bar 30 * 200 / 100 = 60 px
                // wide. The width is 0 if the grid has not been laid out yet.
                int maxLen = gridLayouts[page].getWidth() * (seedAxisIds.length);
                for (int i = 0; i < goodLineIds.length; ++i) {
                    ImageView lineGood = pagePlotLayout.findViewById(goodLineIds[i]);
                    ImageView lineBad = pagePlotLayout.findViewById(badLineIds[i]);
                    lineGood.getLayoutParams().width = goodCount[i] * maxLen / maxAxis;
                    // The layout params are changed in place, so requestLayout is needed for the
                    // new width to be measured and drawn.
                    lineGood.requestLayout();
                    lineBad.getLayoutParams().width = badCount[i] * maxLen / maxAxis;
                    lineBad.requestLayout();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadVirtueIntro(int page)
    {
        VirtueData virtueData = VirtueData.getInstance();
        VirtueData.Slot slot = virtueData.getSlot(page);
        // Without a data slot for this virtue the page keeps its layout defaults and no background
        // load starts.
        if (slot == null) {
            return;
        }

        if (introIcons[page] != null) {
            introIcons[page].setImageResource(AppConstants.greenImages[page]);
        }
        if (introTitles[page] != null) {
            introTitles[page].setText(slot.getTitle());
        }
        introContents[page].setText(slot.getSummary());
        // Only one background load runs per page; the task clears the slot when it finishes so a
        // re-created page can load again.
        if (bitmapTasks[page] == null) {
            bitmapTasks[page] = new BitmapLoadTask();
            bitmapTasks[page].executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, page);
        }
    }

    /**
     * Loads a page's background image off the main thread. The result string tells onPostExecute
     * what to do: null means success (with or without a bitmap), and an empty string means skipped
     * or failed, which leaves the background unchanged.
     */
    class BitmapLoadTask extends AsyncTask<Integer, Void, String> {
        Bitmap bitmap = null;
        /**
         * Set from the task argument in doInBackground and used afterwards to find this page's
         * slot and views.
         */
        int virtueIndex = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            // A fragment no longer attached has no page to show the image on, so the load is
            // skipped.
            if (!isAdded()) {
                return "";
            }
            if (isCancelled()) {
                return "";
            }

            try {
                if (params.length > 0) {
                    virtueIndex = params[0];
                    VirtueData virtueData = VirtueData.getInstance();
                    VirtueData.Slot slot = virtueData.getSlot(virtueIndex);
                    String detail = slot.getBgUrl();
                    // An empty background name leaves bitmap null, which onPostExecute turns into
                    // the default bg_u4 drawable.
                    if (!detail.isEmpty()) {
                        final String photoUrl = "http://api.example/sixbook/frontend/web/files/" + detail;
                        // Glide's get() blocks this worker thread until the image is decoded at
                        // its full size (-1, -1 asks for the original size), which is why it runs
                        // inside the AsyncTask.
                        bitmap = Glide.with(SixBookApplication.getInstance())
                                .load(photoUrl)
                                .asBitmap()
                                .into(-1, -1)
                                .get();
                    } else {
                        bitmap = null;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
            return null;
        }

        @Override
        protected void onCancelled(String result)
        {
            super.onCancelled(result);
            bitmapTasks[virtueIndex] = null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            // The slot is freed before the cancel check, so a cancelled or finished task never
            // blocks a later load for this page.
            bitmapTasks[virtueIndex] = null;
            if (isCancelled()) {
                return;
            }
            if (result == null) {
                if (bitmap == null) {
                    introBackgrounds[virtueIndex].setImageResource(R.drawable.bg_u4);
                } else {
                    introBackgrounds[virtueIndex].setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Posts the login token and virtue index to the count endpoint, keeping the count array on
     * success. It returns null on success or a message to show to the user; an empty string means
     * cancelled or detached, and no message is shown.
     */
    class CountLoadTask extends AsyncTask<Integer, Void, String> {
        AppSingleton apiClient = new AppSingleton();
        int virtueIndex = 0;
        JSONArray counts = new JSONArray();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Integer... params) {
            if (isCancelled()) {
                return "";
            }

            try {
                JSONObject postObj = new JSONObject();
                postObj.put("token", AppPrefs.getInstance().getToken());

                virtueIndex = 0;
                if (params.length > 0) {
                    virtueIndex = params[0];
                }
                postObj.put("index", virtueIndex);

                final String url = "https://api.example:8080/virtue/count";
                JSONObject response = apiClient.requestJson(url, "POST", postObj);

                if (isCancelled()) {
                    return "";
                }
                if (response == null) {
                    return getString(R.string.error_try_again_later);
                } else {
                    // A non-zero errcode becomes a server-provided message through AppUtils; when
                    // the fragment is detached, no activity exists to build it, so an empty result
                    // is returned instead.
                    if (response.has("errcode") && (response.getInt("errcode") != 0)) {
                        if (!isAdded()) {
                            return "";
                        }
                        return AppUtils.getErrorMessage(getActivity(), response);
                    }

                    // Only a data object with a count entry counts as success; any other response
                    // shape falls through to the generic retry message below.
                    if (response.length() > 0 && response.has("data")) {
                        JSONObject body = response.getJSONObject("data");
                        if (body.length() > 0 && body.has("count")) {
                            counts = body.getJSONArray("count");
                            return null;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return getString(R.string.error_try_again_later);
        }

        @Override
        protected void onCancelled(String result)
        {
            super.onCancelled(result);
            countTasks[virtueIndex] = null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            countTasks[virtueIndex] = null;
            if (isCancelled()) {
                return;
            }
            if (result == null) {
                // Drawn for virtueIndex rather than the current page, because several pages' tasks
                // can finish in any order.
                showCounts(virtueIndex, counts);
            } else {
                if (isCancelled()) {
                    return;
                }
                // Errors are shown only when the network is up, so being offline does not cause a
                // toast for every page that loads.
                if (OfflineSyncManager.isNetworkAvailable()) {
                    Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private class TabPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        TabPagerAdapter() {
        }

        @Override
        public int getCount()
        {
            // Must equal tabCount, because positions handed to instantiateItem and destroyItem
            // index the per-page arrays directly.
            return AppConstants.virtueStrings.length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return getTabTitle(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view == object;
        }

        @SuppressWarnings("ConstantConditions")
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Each page is inflated without a parent and added to the container below; the view
            // itself is the key object matched in isViewFromObject.
            View view = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_virtue_seed_count, null);

            // The view references are stored before the count task starts, so showCounts can find
            // them once the result arrives.
            plotLayouts[position] = view.findViewById(R.id.rl_plot);
            gridLayouts[position] = view.findViewById(R.id.fl_grid_child);
            goodCountViews[position] = view.findViewById(R.id.tv_person_count_good_seed);
            badCountViews[position] = view.findViewById(R.id.tv_person_count_destroyed_bad);
            if (countTasks[position] == null) {
                countTasks[position] = new CountLoadTask();
                countTasks[position].executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
            }

            introIcons[position] = view.findViewById(R.id.iv_virtue_intro_icon);
            introTitles[position] = view.findViewById(R.id.tv_virtue_intro_title);
            introContents[position] = view.findViewById(R.id.tv_virtue_intro_content);
            introBackgrounds[position] = view.findViewById(R.id.iv_person_seed_count_bg);
            loadVirtueIntro(position);

            container.addView(view);
            return view;
        }

        /**
         * Clearing the references makes late task results for this page skip their updates. Tasks
         * are cancelled without interrupt, and their slots are freed, so returning to the page
         * starts new loads.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            introIcons[position] = null;
            introTitles[position] = null;
            introContents[position] = null;
            introBackgrounds[position] = null;
            goodCountViews[position] = null;
            badCountViews[position] = null;
            gridLayouts[position] = null;
            plotLayouts[position] = null;
            if (countTasks[position] != null) {
                countTasks[position].cancel(false);
                countTasks[position] = null;
            }
            if (bitmapTasks[position] != null) {
                bitmapTasks[position].cancel(false);
                bitmapTasks[position] = null;
            }
            container.removeView((View) object);
        }
    }
}
