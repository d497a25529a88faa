package com.vellavio.sixplusthebook;

import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * The activity to host fragment specified by "className".
 */
public class FragmentActivity extends androidx.appcompat.app.c_2 {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);

        String className = getIntent().getStringExtra("className");

        Fragment fragment = null;

        try {
            fragment = (Fragment) Class.forName(className).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        androidx.fragment.app.n_2 fragmentManager = V();

        fragmentManager.i (new androidx.fragment.app.n_2.n_3() {
            @Override
            public void a() {
                // close this activity as last fragment is gone.
                if (V().n0() == 0)
                    finish();
            }
        });

        fragmentManager.n()
                .s(4097)
                .g(null)
                .c(R.id.fragment, fragment, "login_privacy")
                .h();
    }
}
