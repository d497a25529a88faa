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
import androidx.fragment.app.FragmentManager;

import com.vellavio.sixplusthebook.NewMedYogaFragment;
import com.vellavio.sixplusthebook.R;

/**
 * Full-moon variant of the parent screen. The inherited isFullMoon flag is set in the constructor,
 * before any view is built.
 */
public class FullmoonFragment extends NewMedYogaFragment {

    public FullmoonFragment(){

        isFullMoon = true;
    }

    public static FullmoonFragment newInstance(){
        FullmoonFragment _instance = new FullmoonFragment();

        return _instance;
    }

    @Override
    public void X0(Menu menu, MenuInflater inflater) {
        // Clearing first removes entries left by other screens, so only what super adds remains.
        menu.clear();

        // and call super
        super.X0(menu, inflater);
    }

    @Override
    public View Y0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View main = inflater.inflate(R.layout.fragment_fullmoon, container, false);

        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) J();
        activity.m0(toolbar);
        ActionBar appBar = activity.e0();
        appBar.s(true);
        appBar.t(R.drawable.action_back);
        appBar.v(R.string.title_new_fullmoon);

        Button startButton = (Button) main.findViewById(R.id.btn_start_fullmoon);
        // All three buttons go through onTimeButtonClick, which picks the action by view id.
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimeButtonClick(view);
            }
        });

        View btn = main.findViewById(R.id.btn_fullmoon_prepare_time);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimeButtonClick(view);
            }
        });

        btn = main.findViewById(R.id.btn_fullmoon_length_time);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTimeButtonClick(view);
            }
        });

        i2(true);

        return main;
    }

    @Override
    public boolean i1(MenuItem item) {
        // handle the selection of ActionBar back button
        int id = item.getItemId();
        if(id == android.R.id.home){
            FragmentManager manager = Z();
            manager.W0();
        }

        // The home item is still passed to super after it has been handled above.
        return super.i1(item);
    }

    @Override
    public void onTimeButtonClick(View view) {
        // Any other view id does nothing.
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
