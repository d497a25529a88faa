/*
 * Picks the first screen and forwards to it, then closes itself. With no stored token it runs
 * service setup, records the first-launch time once and opens GuideActivity. With a token it
 * routes push extras by their "type" value and copies all extras onto the target intent; otherwise
 * it opens MainActivity.
 */
package com.vellavio.sixplusthebook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import app.helper.AppUtils;
import app.helper.SharedPrefs;
import app.prefs.AppPrefs;

public class LaunchActivity extends AppCompatActivity {

    private Intent createMainIntent() {
        return new Intent(this, MainActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent toLaunch;

        super.onCreate(savedInstanceState);

        if (AppPrefs.getInstance().getToken().isEmpty()) {
            AppUtils.initServices();
        }

        // The token is read again instead of reusing the first result, so this check sees any
        // change made by initServices.
        if (AppPrefs.getInstance().getToken().isEmpty()) {

            //check first launch date time
            long inst_date = (long) SharedPrefs.getValue("prefs_inst_date", 0l);

            // The stored time is written only while it is still zero, so it keeps the time of the
            // first launch without a token.
            if (inst_date == 0) {
                //save first launch date time
                SharedPrefs.putValue("prefs_inst_date", Calendar.getInstance().getTimeInMillis());
            }
            toLaunch = new Intent(this, GuideActivity.class);
        }
        else {
            Bundle data = this.getIntent().getExtras();
            if (data != null) {

                //push
                if (data.containsKey("type")) {
                    Log.d("pushToData", data.toString());
                    //parse push type
                    int iType = Integer.parseInt(data.getString("type"));


                    if (iType == 1) {
                        //track push
                        Log.d("pushTo", "launch track");
                        toLaunch = new Intent(LaunchActivity.this, ActivityPersonInfo.class);

                    } else if (iType == 10) {
                        Log.d("pushTo", "launch message");
                        toLaunch = new Intent(LaunchActivity.this, ActivityMessage.class);
                    } else {
                        Log.d("pushTo", "launch main");
                        toLaunch = createMainIntent();
                    }

                } else {
                    toLaunch = createMainIntent();
                }
                // Every extra is passed on, including those that arrived without a "type" key.
                toLaunch.putExtras(data);
            } else {
                toLaunch = createMainIntent();
            }
        }
        startActivity(toLaunch);
        // Finishes so this routing screen is not left on the back stack.
        this.finish();
    }
}
