/*
 * Instantiates the fragment class named by the className extra through reflection, adds it on the
 * back stack, and finishes the activity once that back stack empties again.
 */
package com.vellavio.sixplusthebook;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * The activity to host fragment specified by "className".
 */
public class FragmentActivity extends androidx.appcompat.app.AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        String className = getIntent().getStringExtra("className");

        Fragment fragment = null;

        try {
            // Requires a Fragment subclass with a public no-argument constructor. A missing extra,
            // an unknown class or a failed cast lands in the catch, which toasts the exception
            // text and closes the activity.
            fragment = (Fragment) Class.forName(className).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        androidx.fragment.app.FragmentManager fragmentManager = getSupportFragmentManager();

        // The only fragment is added with addToBackStack, so popping it on back drops the count to
        // zero, and this listener then finishes the activity instead of leaving it empty.
        fragmentManager.addOnBackStackChangedListener (new androidx.fragment.app.FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // close this activity as last fragment is gone.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    finish();
            }
        });

        // The same tag is used whichever fragment class was loaded.
        fragmentManager.beginTransaction()
                .setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .add(R.id.fragment, fragment, "login_privacy")
                .commit();
    }
}
