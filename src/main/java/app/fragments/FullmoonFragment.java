/*
 * A full-moon variant of NewMedYogaFragment. It turns on the inherited isFullMoon flag, runs the
 * parent's onCreateView for its setup, and then discards that view in favour of its own layout.
 * Three buttons in that layout all route to onTimeButtonClick, which picks an inherited action by
 * view id: the prepare dialog, the length dialog or starting the session. The inherited
 * prepareButton and lengthButton fields are repointed at this layout's buttons.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.vellavio.sixplusthebook.NewMedYogaFragment;
import com.vellavio.sixplusthebook.R;

public class FullmoonFragment extends NewMedYogaFragment {

    public FullmoonFragment(){

        // Set in the constructor, so the flag is already true when any lifecycle method runs,
        // including the parent's onCreateView.
        isFullMoon = true;
    }

    public static FullmoonFragment newInstance(){
        return new FullmoonFragment();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by others before the superclass runs, so this screen adds no option
        // items of its own.
        menu.clear();

        // and call super
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // the parent's views and dialogs hold what the three actions use
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View main = inflater.inflate(R.layout.fragment_fullmoon, container, false);

        Toolbar toolbar = main.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // Replaces the activity's action bar with this layout's toolbar. Only after this call does
        // getSupportActionBar return a bar tied to it.
        activity.setSupportActionBar(toolbar);
        ActionBar appBar = activity.getSupportActionBar();
        appBar.setDisplayHomeAsUpEnabled(true);
        appBar.setHomeAsUpIndicator(R.drawable.action_back);
        appBar.setTitle(R.string.title_new_fullmoon);

        Button startButton = main.findViewById(R.id.btn_start_fullmoon);
        // All three buttons share one dispatch method, so adding an action means adding a case
        // there as well as a listener here.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimeButtonClick(view);
            }
        });

        View btn = main.findViewById(R.id.btn_fullmoon_prepare_time);
        // Overwrites whatever the parent's onCreateView stored, so the inherited field refers to
        // the button that is actually on screen.
        prepareButton = (Button) btn;
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimeButtonClick(view);
            }
        });

        btn = main.findViewById(R.id.btn_fullmoon_length_time);
        lengthButton = (Button) btn;
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimeButtonClick(view);
            }
        });

        setHasOptionsMenu(true);

        return main;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle the selection of ActionBar back button
        int id = item.getItemId();
        if(id == android.R.id.home){
            // Returning true consumes the event, so the superclass handler does not also run for
            // the up arrow.
            getParentFragmentManager().popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTimeButtonClick(View view) {
        // Ids not listed here are ignored. The view id alone decides which inherited action runs.
        switch (view.getId()){
            case R.id.btn_fullmoon_prepare_time:
                showPrepareDialog();
                break;
            case R.id.btn_fullmoon_length_time:
                showLengthDialog();
                break;
            case R.id.btn_start_fullmoon:
                startSession();
                break;
        }
    }
}
