/*
 * Shows a two-tab virtue picker and reports the user's choice to a listener, which is either set
 * through setListener or looked up as the fragment tagged "seed_new_good". The first tab depends
 * on the "virtue_extra" flag: when it equals "1" it is a confirm-on-tap list, otherwise it is ten
 * buttons whose labels come from VirtueData slots or from the default strings. The second tab
 * lists stored custom captions and has an add row, which opens a VirtueCustomFragment in a child
 * container; once that fragment saves, onVirtueSaved reloads the list. The selected index and
 * caption are kept across recreation and are read by both lists through VirtueListCallbacks.
 */
package com.vellavio.sixplusthebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import adapter.VirtueAdapter;
import app.helper.AppConstants;
import app.helper.AppUtils;
import app.prefs.AppPrefs;
import app.prefs.VirtueData;

public class FragmentSeedMenuVirtue extends Fragment
        implements VirtueCustomFragment.VirtueCustomListener {

    /**
     * Passed into each VirtueAdapter. Both implementations below answer getSelectedIndex and
     * getSelectedCaption from the fragment's selectedIndex and selectedCaption fields.
     */
    public interface VirtueListCallbacks {
        void onItemClick(int pos, String caption);
        int getSelectedIndex();
        String getSelectedCaption();
    }

    /**
     * Gets the chosen virtue. The preset tab sends only its index, while the custom tab sends the
     * index and caption of the tapped row.
     */
    public interface VirtueTabListener {
        void onVirtueChosen(int index);
        void onCustomVirtueChosen(int index, String caption);
    }

    /**
     * Order matters. Index i is the slot passed to VirtueData.getSlot(i), the fallback
     * AppConstants.virtueStrings[i], and the index reported to onVirtueChosen, so keep all three
     * aligned. virtueStrings needs at least ten entries.
     */
    private final int[] virtueButtonIds = new int[]{R.id.btn_virtue_protect, R.id.btn_virtue_share,
            R.id.btn_virtue_respect, R.id.btn_virtue_honest, R.id.btn_virtue_harmony,
            R.id.btn_virtue_kind, R.id.btn_virtue_purposeful, R.id.btn_virtue_like,
            R.id.btn_virtue_empathy, R.id.btn_virtue_worldview};

    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;

    /**
     * Holds the custom-tab adapter and is assigned only when page 1 is instantiated. onVirtueSaved
     * reloads it so new captions appear.
     */
    private VirtueAdapter listAdapter = null;
    /**
     * Holds the current selection. It is written by setSelection or restored in onCreateView, then
     * read by the adapters through the callbacks.
     */
    private int selectedIndex = 0;
    private String selectedCaption = "";

    /**
     * Set to null in onDetach. The click handlers fill it again through findSeedListener before
     * they use it.
     */
    private VirtueTabListener listener;

    /**
     * Builds the two pages on demand. Page 0 follows the "virtue_extra" flag, and every other
     * position gets the custom list.
     */
    private class VirtuePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == o;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {

                case 0:

                    // The flag is compared by calling equals on it, so the value read here must
                    // not be null.
                    String flagValue = AppPrefs.getInstance().getFlag("virtue_extra");

                    if (flagValue.equals("1")) {
                        return FragmentSeedMenuVirtue.this.getString(R.string.seed_virtue_tab_buddha);
                    }
                    else {
                        return FragmentSeedMenuVirtue.this.getString(R.string.seed_virtue_tab_virtue);
                    }

                default:

                    return FragmentSeedMenuVirtue.this.getString(R.string.seed_virtue_tab_custom);
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {

            LayoutInflater inflater = (LayoutInflater) FragmentSeedMenuVirtue.this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view;

            switch (position) {

                case 0:

                    String flagValue = AppPrefs.getInstance().getFlag("virtue_extra");

                    if (flagValue.equals("1")) {

                        // Inflated with no parent and then attached to the container at the end of
                        // instantiateItem. Its root is cast to RecyclerView below, so the layout
                        // root has to be one.
                        view = inflater.inflate(R.layout.fragment_virtue_list, null);

                        // Only callbacks are passed here, unlike the custom tab, which also passes
                        // the stored captions.
                        VirtueAdapter adapter = new VirtueAdapter(new VirtueListCallbacks() {

                            @Override
                            public void onItemClick(int pos, String caption) {

                                // The confirmation dialog appears only if a listener is already
                                // set. The OK handler resolves it again because onDetach may have
                                // cleared it while the dialog was open.
                                if (FragmentSeedMenuVirtue.this.listener != null) {

                                    AlertDialog.Builder builder = new AlertDialog.Builder(FragmentSeedMenuVirtue.this.getContext());
                                    builder.setMessage(caption);
                                    builder.setNegativeButton(R.string.text_cancel, null);
                                    builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            if (FragmentSeedMenuVirtue.this.listener == null && isAdded()) {
                                                findSeedListener();
                                            }

                                            if (FragmentSeedMenuVirtue.this.listener != null) {
                                                FragmentSeedMenuVirtue.this.listener.onVirtueChosen(pos);
                                            }
                                        }
                                    });

                                    builder.create().show();
                                }
                            }

                            @Override
                            public int getSelectedIndex() {

                                return selectedIndex;
                            }

                            @Override
                            public String getSelectedCaption() {

                                return selectedCaption;
                            }
                        });

                        RecyclerView listView = (RecyclerView) view;

                        listView.setLayoutManager(new LinearLayoutManager(FragmentSeedMenuVirtue.this.getContext()));
                        listView.setAdapter(adapter);
                    }
                    else {

                        view = inflater.inflate(R.layout.fragment_seed_menu_virtue, null);

                        // Goes through the ten button ids. Button i shows the title of slot i if
                        // one exists, and a tap reports index i.
                        for (int i=0;i<virtueButtonIds.length;i++) {

                            Button btn = view.findViewById(virtueButtonIds[i]);

                            VirtueData.Slot virtue = VirtueData.getInstance().getSlot(i);

                            // If there is no stored slot, the button falls back to the default
                            // string at the same index.
                            if (virtue == null) {
                                btn.setText(AppConstants.virtueStrings[i]);
                            }
                            else {
                                btn.setText(virtue.getTitle());
                            }

                            // The loop variable is copied into a final local so the anonymous
                            // listener can capture it.
                            final int index = i;

                            btn.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {

                                    // The listener is resolved on demand. If no matching fragment
                                    // is found, the tap does nothing.
                                    if (FragmentSeedMenuVirtue.this.listener == null) {
                                        findSeedListener();
                                    }

                                    if (FragmentSeedMenuVirtue.this.listener != null) {
                                        FragmentSeedMenuVirtue.this.listener.onVirtueChosen(index);
                                    }
                                }
                            });
                        }
                    }

                    break;

                default:

                    view = inflater.inflate(R.layout.fragment_virtue_custom_list, null);

                    // Kept in a field rather than a local so that onVirtueSaved can call reload on
                    // it later.
                    listAdapter = new VirtueAdapter(
                            AppPrefs.getInstance().getCustomVirtueCaptions(),
                            new VirtueListCallbacks() {

                        @Override
                        public void onItemClick(final int pos, final String caption) {

                            // The lookup runs before the check, unlike in the preset list. If no
                            // listener can be found, no confirmation dialog is shown.
                            if (FragmentSeedMenuVirtue.this.listener == null) {
                                findSeedListener();
                            }

                            if (FragmentSeedMenuVirtue.this.listener != null) {

                                AlertDialog.Builder builder = new AlertDialog.Builder(FragmentSeedMenuVirtue.this.getContext());
                                builder.setMessage(caption);
                                builder.setNegativeButton(R.string.text_cancel, null);
                                builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        if (FragmentSeedMenuVirtue.this.listener == null && isAdded()) {
                                            findSeedListener();
                                        }

                                        if (FragmentSeedMenuVirtue.this.listener != null) {
                                            // Reports the caption as well as the row, because
                                            // custom entries have no fixed slot to map an index
                                            // to.
                                            FragmentSeedMenuVirtue.this.listener.onCustomVirtueChosen(pos, caption);
                                        }
                                    }
                                });

                                builder.create().show();
                            }
                        }

                        @Override
                        public int getSelectedIndex() {

                            return selectedIndex;
                        }

                        @Override
                        public String getSelectedCaption() {

                            return selectedCaption;
                        }
                    });

                    // The add row opens the custom-virtue input fragment inside this fragment's
                    // child container.
                    View addView = view.findViewById(R.id.ll_virtue_custom_add);

                    addView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showCustomVirtueInput();
                        }
                    });

                    // Here the list is a child found by id, not the layout root as on page 0.
                    RecyclerView listView = view.findViewById(R.id.virtue_list);

                    listView.setLayoutManager(new LinearLayoutManager(FragmentSeedMenuVirtue.this.getContext()));
                    listView.setAdapter(listAdapter);

                    break;
            }

            // ViewPager only shows views that instantiateItem has added to the container.
            container.addView(view);

            return view;
        }
    }

    /**
     * Looks in the fragment manager that holds this fragment for the fragment tagged
     * "seed_new_good". It assigns the listener only if that fragment implements VirtueTabListener,
     * and otherwise leaves the current value as it is.
     */
    private void findSeedListener() {

        Fragment fragment = getFragmentManager().findFragmentByTag("seed_new_good");

        if (fragment != null) {

            if (fragment instanceof VirtueTabListener) {
                this.listener = (VirtueTabListener) fragment;
            }
        }
    }

    public static FragmentSeedMenuVirtue newInstance() {

        return new FragmentSeedMenuVirtue();
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_seed_new_virtue_tabs, container, false);

        tabLayout = view.findViewById(R.id.virtue_tabs);

        // On KITKAT and later, the tab bar is made taller by the status bar height and padded at
        // the top by the same amount, so the tabs sit below the status bar. The cast means the tab
        // bar's parent must be a LinearLayout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            ViewGroup.LayoutParams params = tabLayout.getLayoutParams();

            ((LinearLayout.LayoutParams)params).height += AppUtils.getStatusBarHeight();

            tabLayout.setPaddingRelative(0, AppUtils.getStatusBarHeight(), 0, 0);
        }

        viewPager = view.findViewById(R.id.seed_menu_virtue_pager);

        // The listener is not carried over on recreation, so it is looked up again. The selection
        // is read back from the keys onSaveInstanceState writes.
        if (savedInstanceState != null) {

            findSeedListener();

            selectedIndex = savedInstanceState.getInt("virtue_index_selected");
            selectedCaption = savedInstanceState.getString("virtue_caption_selected");
        }

        // The pager adapter reads the selection fields, so they must be restored before the tabs
        // are set up.
        setupTabs();

        return view;
    }

    @Override
    public void onDetach() {

        this.listener = null;

        super.onDetach();
    }

    @Override
    public void onVirtueSaved() {

        // Called by VirtueCustomFragment through VirtueCustomListener after a caption is saved. It
        // refreshes the custom list from stored data.
        listAdapter.reload();
    }

    public void setListener(VirtueTabListener listener) {

        this.listener = listener;
    }

    /**
     * Adds two tabs labelled by the same flag rule as getPageTitle, then binds the pager.
     * setupWithViewPager rebuilds the tabs from the adapter's page titles, so both sources must
     * give the same labels.
     */
    private void setupTabs() {

        String flagValue = AppPrefs.getInstance().getFlag("virtue_extra");

        int stringId;

        if (flagValue.equals("1")) {
            stringId = R.string.seed_virtue_tab_buddha;
        }
        else {
            stringId = R.string.seed_virtue_tab_virtue;
        }

        this.tabLayout.addTab(this.tabLayout.newTab().setText(stringId));

        this.tabLayout.addTab(this.tabLayout.newTab().setText(R.string.seed_virtue_tab_custom));

        this.viewPager.setAdapter(new VirtuePagerAdapter());
        this.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(this.tabLayout));

        this.tabLayout.setupWithViewPager(this.viewPager);
    }

    /**
     * Adds the input fragment to the back stack, so Back removes or hides it again. An existing
     * instance found by tag is reused and given this fragment as its listener, because that
     * reference is not restored by the fragment manager.
     */
    private void showCustomVirtueInput() {

        FragmentManager manager = getChildFragmentManager();

        FragmentTransaction transaction = manager.beginTransaction().addToBackStack(null);

        // The cast requires that the tag "custom_virtue_add" is used only for a
        // VirtueCustomFragment.
        VirtueCustomFragment existing = (VirtueCustomFragment) manager.findFragmentByTag("custom_virtue_add");

        if (existing == null) {

            VirtueCustomFragment fragment = VirtueCustomFragment.newInstance(this);

            transaction.add(R.id.cstl_virtue_custom_input, fragment, "custom_virtue_add");
        }
        else {

            existing.setListener(this);

            transaction.show(existing);
        }

        transaction.commit();
    }

    /**
     * These keys must match the ones read back in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {

        super.onSaveInstanceState(bundle);

        bundle.putInt("virtue_index_selected", selectedIndex);
        bundle.putString("virtue_caption_selected", selectedCaption);
    }

    /**
     * Only updates the fields. The lists see the new values the next time the adapters call
     * getSelectedIndex or getSelectedCaption.
     */
    public void setSelection(int index, String caption) {

        this.selectedIndex = index;
        this.selectedCaption = caption;
    }
}
