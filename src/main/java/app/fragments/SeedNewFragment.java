/*
 * Shows the new-seed menu: five buttons that each open a child screen in the realtabcontent
 * container. Every opener hides this fragment and adds its transaction to the back stack, so Back
 * undoes it and shows this menu again. The three helpers differ in how they treat an instance
 * already registered under their tag. syncMenuState lets MainActivity open the meditation or yoga
 * screen directly when this menu is prepared or shown again.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.helper.AppUtils;

import com.vellavio.sixplusthebook.MainActivity;
import com.vellavio.sixplusthebook.NewMedYogaFragment;
import com.vellavio.sixplusthebook.R;
import com.vellavio.sixplusthebook.SeedNewGoodFragment;

public class SeedNewFragment extends Fragment {

    public static SeedNewFragment newInstance() {
        return new SeedNewFragment();
    }

    /**
     * The full-moon fragment takes no arguments, so an existing one is simply shown again. A new
     * one is added under the tag "new_fullmoon" only the first time.
     */
    private void openFullMoon() {
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(this);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        FullmoonFragment newFragment = (FullmoonFragment) fm.findFragmentByTag("new_fullmoon");
        if (newFragment == null) {
            ft.add(R.id.realtabcontent, FullmoonFragment.newInstance(), "new_fullmoon").commit();
        } else {
            ft.show(newFragment).commit();
        }
    }

    /**
     * type true opens the meditation form and false the yoga form. The mode is fixed at creation,
     * so an existing instance is removed and a new one added in the same transaction, which keeps
     * a single fragment under "new_med_yoga".
     */
    private void showMedYoga(final boolean type) {
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(this);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        NewMedYogaFragment newFragment = (NewMedYogaFragment) fm.findFragmentByTag("new_med_yoga");
        if (newFragment == null) {
            ft.add(R.id.realtabcontent, NewMedYogaFragment.newInstance(type), "new_med_yoga").commit();
        } else {
            ft.remove(newFragment).add(R.id.realtabcontent, NewMedYogaFragment.newInstance(type), "new_med_yoga").commit();
        }
    }

    /**
     * type true is the good-seed form and false the bad one. Unlike showMedYoga, an existing
     * instance is kept: its flag is set before it is shown, and resetSeedForm is called on it
     * after commit. Since commit only schedules the transaction, both calls run before the
     * fragment is actually shown.
     */
    private void showSeedGood(final boolean type) {
        FragmentManager fm = getParentFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.hide(this);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        SeedNewGoodFragment newFragment = (SeedNewGoodFragment) fm.findFragmentByTag("seed_new_good");
        if (newFragment == null) {
            ft.add(R.id.realtabcontent, SeedNewGoodFragment.newInstance(type), "seed_new_good").commit();
        } else {
            newFragment.setGoodFlag(type);
            ft.show(newFragment).commit();
            newFragment.resetSeedForm();
        }
    }

    public SeedNewFragment() {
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing removes items other fragments placed in the shared options menu, so this screen
        // shows none of them.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_seed_new, container, false);

        Toolbar toolbar = mView.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar,  0, R.string.title_new_seed);

        Button btnFullmoon = mView.findViewById(R.id.btn_seed_menu_fullmoon);
        Button btnGood = mView.findViewById(R.id.btn_seed_menu_good);
        Button btnBad = mView.findViewById(R.id.btn_seed_menu_bad);
        Button btnMed = mView.findViewById(R.id.btn_seed_menu_med);
        Button btnYoga = mView.findViewById(R.id.btn_seed_menu_yoga);
        // Clearing transformation methods shows the labels as written rather than in the default
        // all-caps.
        btnFullmoon.setTransformationMethod(null);
        btnGood.setTransformationMethod(null);
        btnBad.setTransformationMethod(null);
        btnMed.setTransformationMethod(null);
        btnMed.setTransformationMethod(null);
        btnYoga.setTransformationMethod(null);

        // All five listeners route to onSeedMenuClick, which picks the screen from the clicked
        // view's id.
        btnFullmoon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSeedMenuClick(v);
            }
        });
        btnGood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {onSeedMenuClick(v);}
        });
        btnBad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSeedMenuClick(v);
            }
        });
        btnMed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSeedMenuClick(v);
            }
        });
        btnYoga.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSeedMenuClick(v);
            }
        });
        // Needed for onPrepareOptionsMenu, and with it syncMenuState, to be called for this
        // fragment.
        setHasOptionsMenu(true);
        return mView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Checked on every menu preparation, so a type that MainActivity holds later is still
        // acted on.
        syncMenuState();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // This fragment is shown again when Back pops one of its child screens, and the pending
        // type is then checked again.
        if (!hidden)
            syncMenuState();
    }

    /**
     * Acts only when the host is MainActivity and takePendingType returns a positive value. 1
     * opens the meditation form, 3 the yoga form, and any other value leaves this menu as it is;
     * for example a returned 3 calls showMedYoga(false).
     */
    public void syncMenuState(){
        boolean isMeditation;
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainActivity){
            int type = ((MainActivity) activity).takePendingType();
            if (type > 0){
                switch(type){
                    case 1: isMeditation = true;
                        showMedYoga(isMeditation);
                        break;
                    case 3: isMeditation = false;
                        showMedYoga(isMeditation);
                        break;
                }
            }
        }
    }

    /**
     * Good and bad share the seed form, with its flag true or false. Meditation and yoga share one
     * screen in the same way. An id not listed falls to the default branch, which only shows a
     * toast.
     */
    public void onSeedMenuClick(View v){
        int btnId = v.getId();
        switch (btnId){
            case R.id.btn_seed_menu_fullmoon:
                openFullMoon();
                break;
            case R.id.btn_seed_menu_good:
                showSeedGood(true);
                break;
            case R.id.btn_seed_menu_bad:
                showSeedGood(false);
                break;
            case R.id.btn_seed_menu_med:
                showMedYoga(true);
                break;
            case R.id.btn_seed_menu_yoga:
                showMedYoga(false);
                break;
            default:
                Toast.makeText(getActivity(), "default", Toast.LENGTH_LONG).show();
                break;
        }
    }

}
