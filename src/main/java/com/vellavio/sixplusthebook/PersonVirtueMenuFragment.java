/*
 * Shows a menu of ten virtue buttons whose labels come from VirtueData slots, falling back to
 * AppConstants.virtueStrings when a slot is missing. A click highlights the button, reports its
 * index to the listener and pops the back stack to return to the previous fragment. The host sets
 * selectedIndex and the listener before the view is created, and onDestroyView drops the listener
 * so a later click can't reach the other fragment.
 */
package com.vellavio.sixplusthebook;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.helper.AppConstants;
import app.helper.AppUtils;
import app.prefs.VirtueData;

public class PersonVirtueMenuFragment extends Fragment {

    /**
     * The order fixes each button's index, which is the VirtueData slot and virtueStrings position
     * read for its label and the value passed to onVirtueSelected.
     */
    private int []virtueButtonIds = {
            R.id.btn_person_virtue_protect,
            R.id.btn_person_virtue_share,
            R.id.btn_person_virtue_respect,
            R.id.btn_person_virtue_honest,
            R.id.btn_person_virtue_harmony,
            R.id.btn_person_virtue_kind,
            R.id.btn_person_virtue_purposeful,
            R.id.btn_person_virtue_like,
            R.id.btn_person_virtue_empathy,
            R.id.btn_person_virtue_worldview
    };
    private Button []virtueButtons;
    /**
     * Highlighted when the view is created; it must stay within 0 to 9, or the lookup in
     * onCreateView throws ArrayIndexOutOfBoundsException.
     */
    private int selectedIndex = 0;

    private OnVirtueSelectedListener listener;
    public interface OnVirtueSelectedListener {
        public void onVirtueSelected(int index);
    }

    public PersonVirtueMenuFragment() {
        // Required empty public constructor
        virtueButtons = new Button[virtueButtonIds.length];
    }

    public static PersonVirtueMenuFragment newInstance() {
       return new PersonVirtueMenuFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach (context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater menuInflater) {
        // No items of its own are inflated; clearing leaves only the toolbar's home button,
        // handled in onOptionsItemSelected.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_person_virtue_menu, container, false);
        Toolbar toolbar = v.findViewById (R.id.toolbar);
        AppUtils.setupToolbar (getActivity(), toolbar, R.drawable.action_back,
                R.string.seed_label_vertue_class);

        // Get data store to get the real title
        VirtueData dataStore = VirtueData.getInstance();

        for (int i = 0; i < virtueButtonIds.length; i ++) {
            // Find all button and bind listener to a new listener instance.
            // Therefore, every button will get its own listener, and the parameter i has
            // the right value available.
            virtueButtons [i] = v.findViewById(virtueButtonIds[i]);

            VirtueData.Slot p = dataStore.getSlot(i);
            // A null slot means no stored title for index i, so the built-in label is used.
            if (p == null) {
                virtueButtons [i].setText (AppConstants.virtueStrings [i]);
            } else {
                virtueButtons [i].setText (p.getTitle());
            }

            // Set listener
            final int index = i;
            virtueButtons [i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectButton(view);
                    // The listener stays null when setListener was never called; the menu still
                    // closes.
                    if (listener != null) {
                        listener.onVirtueSelected(index);
                    }

                    // Return to main fragment.
                    getParentFragmentManager().popBackStack();
                }
            });
        }
        selectButton(virtueButtons [selectedIndex]);
        setHasOptionsMenu(true);

        return v;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared once the view is gone, so no callback keeps or calls the other fragment after
        // that.
        listener = null;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                getParentFragmentManager().popBackStack();
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Highlights by setting activated on every ImageView child of the button's parent, so it
     * relies on each button sharing a parent with its highlight icon.
     */
    public void selectButton (View button) {
        // Look for parent
        ViewGroup parent = (ViewGroup) button.getParent();
        // Get highlight icon
        for (int i = 0; i < parent.getChildCount(); i ++) {
            View v = parent.getChildAt(i);
            if (v instanceof ImageView) {
                v.setActivated(true);
            }
        }
    }

    /**
     * The VirtueSeedCountFragment passed here is kept as the OnVirtueSelectedListener and receives
     * the index of the chosen virtue.
     */
    public void setListener (VirtueSeedCountFragment fragment) {
        listener = fragment;
    }

    public void setSelectedIndex (int index) {
        selectedIndex = index;
    }
}
