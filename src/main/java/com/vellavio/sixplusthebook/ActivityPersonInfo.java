/*
 * Hosts a PersonInfoFragment for one person in the activity_person_info_container view. The
 * fragment is built from the launching intent's extras or, after recreation, from saved state that
 * carries those same extras. The fragment reports tab changes through onTabSelected, and its share
 * requests are forwarded to shareThing. It is detached on every pause and rebuilt on resume with
 * the last reported tab, which is also saved across recreation.
 */
package com.vellavio.sixplusthebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import app.helper.AppUtils;
import app.prefs.AppPrefs;

/**
 * The activity to host fragment PersonInfoFragment.
 */
public class ActivityPersonInfo extends ThingShareActivity
    implements FragmentPersonShared.SocialShareListener, PersonInfoFragment.PersonInfoListener {

    /**
     * Null between onPause and the next onResume, which is how onResume knows it must rebuild the
     * fragment.
     */
    private PersonInfoFragment personFragment = null;
    private Bundle arguments = null;
    /**
     * Last tab reported by the fragment; passing it to newInstanceWithArgs makes a rebuilt
     * fragment reopen on that tab.
     */
    private int tabId = 0;

    private void showPersonFragment() {
        if (arguments != null) {
            // When a type key is present, the person is identified by the account value; otherwise
            // the id value is used. For example, extras holding type and account pass the account
            // string.
            personFragment = PersonInfoFragment.newInstanceWithArgs(arguments.getString(arguments.containsKey("type") ? "account" : "id"),
                    arguments.getString("name"), arguments.getString("icon_url"), tabId);
            personFragment.setTabListener(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_person_info_container, personFragment).commit();
        }
    }

    @Override
    public void onTabSelected(int tabId) {
        this.tabId = tabId;
    }

    @Override
    public void shareContent(String id, int platform, String name, String content,
                             Bitmap image, int virtue, String city, String time) {
        shareThing(id, platform, name, content, image, virtue, city, time);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (AppPrefs.getInstance().getToken().isEmpty())
            AppUtils.initServices();

        setContentView(R.layout.activity_person_info);

        if (savedInstanceState != null) {
            // The saved bundle holds every original extra, copied in onSaveInstanceState, so it
            // can stand in for the intent extras.
            arguments = savedInstanceState;
            if (personFragment != null) {
                // remove stale fragment
                getSupportFragmentManager().beginTransaction()
                        .detach(personFragment)
                        .commit();
            }
            tabId = savedInstanceState.getInt("show_tab_id", 0);
        } else
            arguments = getIntent().getExtras();

        showPersonFragment();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Detaching drops the current fragment, and nulling the field makes onResume build a fresh
        // one from the same arguments and tabId.
        if (personFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .detach(personFragment)
                    .commit();
            personFragment = null;
        }
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        AppUtils.onResumeHook(this);
        super.onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (personFragment == null)
            showPersonFragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Copies the full arguments so onCreate can rebuild the fragment from saved state alone,
        // and adds the tab under show_tab_id.
        if (arguments != null) outState.putAll(arguments);
        super.onSaveInstanceState(outState);
        outState.putInt("show_tab_id", tabId);
    }
}
