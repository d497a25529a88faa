package com.vellavio.sixplusthebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import app.auth.SocialAuthManager;
import app.helper.ApiClient;
import app.helper.AppUtils;
import app.helper.LocationHelper;
import app.prefs.AppPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonHostFragment extends Fragment implements PersonBaseFragment.PersonListener {

    private static final String[] fragmentTags = new String[] {
            "person_info", "person_msg", "person_virtue", "person_notice", "person_setting", "person_donate",
    };

    private NavigationView navigationView;
    private final int[] navItemIds = new int[]{
            R.id.nav_my, R.id.nav_message, R.id.nav_virtue, R.id.nav_notice, R.id.nav_setting, R.id.nav_donate,
            R.id.nav_about, R.id.nav_introduction, R.id.nav_logout,
    };
    private LogoutTask logoutTask = null;
    private NavigationView.OnNavigationItemSelectedListener navListener = null;
    private DrawerLayout drawerLayout = null;

    private PersonInfoFragment personInfoFragment = null;
    private Object lock = new Object();
    private int checkedIndex = 0;

    /**
     * Required empty constructor.
     */
    public PersonHostFragment() {
       // required
    }

    public static PersonHostFragment newInstance() {
        PersonHostFragment fragment = new PersonHostFragment();
        return fragment;
    }

    @Override
    public void R0(Context context) {
        super.R0(context);
    }

    @Override
    public void U0(Bundle savedInstanceState) {
        super.U0(savedInstanceState);
        if(savedInstanceState != null) {
            checkedIndex = savedInstanceState.getInt("checked_id");
        }
    }

    @Override
    public View Y0(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_person, container, false);
        drawerLayout = (DrawerLayout)view.findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        navigationView = (NavigationView)view.findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_my);
        navigationView.setItemIconTintList(null);
        navListener = new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean a(MenuItem item) {
                navigate(item.getItemId());
                return false;
            }
        };
        navigationView.setNavigationItemSelectedListener(navListener);

        if(savedInstanceState == null) {
            FragmentManager fm = Q();
            FragmentTransaction transaction = fm.n();
            FragmentActivity activity = J();
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                if(!mainActivity.consumeFirstLogin()) {
                    // open the configuration page on first login
                    Bundle activityIntent = mainActivity.getIntent().getExtras();
                    if(activityIntent!=null && activityIntent.getBoolean("is_first_login", false)) {
                        mainActivity.takeTabReloadFlag();
                        Fragment fragment = PersonConfigFragment.newInstance();
                        Q().n()
                                .s(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .q(R.id.person_content_container, fragment, "person_config")
                                .h();
                        return view;
                    }
                }

            }
            synchronized (lock) {
                // restore
                personInfoFragment = (PersonInfoFragment)fm.j0("person_info");
                if(personInfoFragment == null) {
                    personInfoFragment = PersonInfoFragment.newInstance();
                    transaction.c(R.id.person_content_container, personInfoFragment, "person_info")
                            .h();
                } else {
                    transaction.t(personInfoFragment)
                            .h();
                    personInfoFragment.refresh();
                }
                personInfoFragment.setListener(this);
            }
        }

        return view;
    }

    @Override
    public void onPersonReady() {
        drawerLayout.I(Gravity.LEFT);
    }

    @Override
    public Context R() {
        return super.R();
    }

    @Override
    public void c1() {
        if(logoutTask!=null) {
            logoutTask.cancel(false);
            logoutTask = null;
        }
        super.c1();
    }

    @Override
    public void k1() {
        removeFragments(true);
        super.k1();
    }

    @Override
    public void q1(Bundle outState) {
        super.q1(outState);
        outState.putInt("checked_id", checkedIndex);
    }


    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(J());
        builder.g(R.string.text_confirm_logout)
                .i(android.R.string.cancel, null)
                .l(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AppUtils.clearCaches();
                        AppPrefs prefs = AppPrefs.getInstance();
                        FragmentActivity activity = J();
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).requestTabReload();
                        }
                        if (prefs.getListener() != null || SocialAuthManager.getInstance() != null) {
                            SocialAuthManager.getInstance().logout();
                        }
                        LocationHelper.getInstance().setLocationDeclined(false); // reset location declination
                        if (logoutTask == null) {
                            logoutTask = new LogoutTask(); // log out in server
                            logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppPrefs.getInstance().getToken());
                        }
                    }
                }).a().show();
    }
    public void navigate(final int itemId) {
        final FragmentManager fm = Q();
        FragmentTransaction transaction = fm.n()
                .s(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (itemId != R.id.nav_logout) {
            // clear backstack (for fragment transition)
            for (int i = 0; i < fm.n0(); i++)
                fm.Y0();
            if (itemId != R.id.nav_introduction || itemId != R.id.nav_about) {
                navigationView.setCheckedItem(itemId);
                // hide the current fragment unless it is selected again
                Fragment checked = fm.j0(fragmentTags[checkedIndex]);
                if (checked == null) {
                    Fragment personConfig = fm.j0("person_config");
                    if(itemId==R.id.nav_my && personConfig != null && personConfig.B0()
                            && personConfig.M0()) {
                        ((PersonConfigFragment) personConfig).goBack();
                        return;
                    }
                } else if (itemId != navItemIds[checkedIndex]) {
                    transaction = transaction.n(checked);
                }
            }
        }
        switch (itemId) {

            case R.id.nav_my: {
                synchronized (lock) {
                    checkedIndex = 0;
                    personInfoFragment = (PersonInfoFragment) fm.j0("person_info");
                    if (personInfoFragment == null) {
                        personInfoFragment = PersonInfoFragment.newInstance();
                        AppPrefs.getInstance().consumePending(3);
                        transaction = transaction.c(R.id.person_content_container,
                                personInfoFragment, "person_info");
                    } else {
                        transaction = transaction.t(personInfoFragment);
                        if (AppPrefs.getInstance().consumePending(3)) {
                            personInfoFragment.refresh();
                        }
                    }
                    personInfoFragment.setListener(this);
                    transaction.i();
                    break;
                }
            }

            case R.id.nav_message: {
                checkedIndex = 1;
                Fragment f = fm.j0("person_msg");
                if (f == null) {
                    f = FragmentPersonMessage.newInstance();
                    transaction = transaction.c(R.id.person_content_container, f, "person_msg");
                } else
                    transaction = transaction.t(f);
                ((FragmentPersonMessage) f).setListener(this);
                transaction.i();
                break;
            }

            case R.id.nav_virtue: {
                checkedIndex = 2;
                Fragment f = fm.j0("person_virtue");
                if (f == null) {
                    f = VirtueSeedCountFragment.newInstance();
                    transaction = transaction.c(R.id.person_content_container, f, "person_virtue");
                } else
                    transaction = transaction.t(f);
                ((VirtueSeedCountFragment) f).setListener(this);
                transaction.i();
                break;
            }

            case R.id.nav_notice: {
                checkedIndex = 3;
                Fragment f = fm.j0("person_notice");
                if (f == null) {
                    f = FragmentPersonNotice.newInstance();
                    transaction = transaction.c(R.id.person_content_container, f, "person_notice");
                } else
                    transaction = transaction.t(f);
                ((FragmentPersonNotice) f).setListener(this);
                transaction.i();
                break;
            }

            case R.id.nav_setting: {
                checkedIndex = 4;
                Fragment f = fm.j0("person_setting");
                if (f == null) {
                    f = PersonSettingFragment.newInstance();
                    transaction = transaction.c(R.id.person_content_container, f, "person_setting");
                } else
                    transaction = transaction.t(f);
                ((PersonSettingFragment) f).setListener(this);
                transaction.i();
                break;
            }

            case R.id.nav_donate: {
                checkedIndex = 5;
                Fragment f = fm.j0("person_donate");
                if (f == null) {
                    f = new DonateFragment();
                    transaction = transaction.c(R.id.person_content_container, f, "person_donate");
                } else
                    transaction = transaction.t(f);
                ((DonateFragment) f).setListener(this);
                transaction.i();
                break;
            }

            case R.id.nav_about: {
                // it should not have a fragment associated with it.
                navigationView.getMenu().getItem(checkedIndex).setChecked(true);
                Intent intent = new Intent(J(), ActivityAbout.class);
                q2(intent);
                break;
            }

            case R.id.nav_introduction: {
                // it should not have a fragment associated with it.
                navigationView.getMenu().getItem(checkedIndex).setChecked(true);
                Intent intent = new Intent(J(), GuideActivity.class);
                q2(intent);
                break;
            }

            case R.id.nav_logout: {
                PersonSettingFragment settings = (PersonSettingFragment) fm.j0("person_setting");
                if(settings != null && settings.M0()) {
                    settings.saveSettings();
                }
                showLogoutDialog();
                break;
            }
        }

        drawerLayout.d(Gravity.START);
    }

    public void removeFragments(boolean keepLastVisited) {
        FragmentManager fm = Q();
        FragmentTransaction transaction = fm.n();
        for (int i = 0; i < fragmentTags.length; i++) {
            if (i == checkedIndex && keepLastVisited)
                continue;
            Fragment fragment = fm.j0(fragmentTags[i]);
            if (fragment != null)
                transaction.o(fragment);
        }
        transaction.j();
    }

    public void resetNavigation() {
        synchronized (lock) {
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    if(navListener!=null && navigationView != null) {
                        MenuItem item = navigationView.getMenu().getItem(0);
                        item.setChecked(true);
                        navListener.a(item);
                    }

                    if(personInfoFragment != null)
                        personInfoFragment.refresh();
                }
            };
            new Handler().post(task);
        }
    }

    public void refreshPersonInfo() {
        synchronized (lock) {
            if(checkedIndex == 0) { // at my account
                Runnable refreshRunnable = new Runnable() {

                    @Override
                    public void run() {
                        if(personInfoFragment == null)
                            personInfoFragment = (PersonInfoFragment)Z().j0("person_info");
                        if(personInfoFragment != null) {
                            personInfoFragment.refresh();
                        }
                    }
                };
                new Handler().post(refreshRunnable);
            }
        }
    }



    class LogoutTask extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;
        private ApiClient apiClient = new ApiClient();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(isCancelled())
                return;
            progressDialog = new ProgressDialog(J());
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(s0(R.string.text_waiting));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            if(isCancelled())
                return "";
            try {
                JSONObject postData = new JSONObject();
                postData.put("token", params[0]);
                JSONObject jResult = apiClient.request("http://api.example:8080/logout", "POST", postData);
                if (jResult == null) {
                    return s0(R.string.error_try_again_later);
                }
                AppPrefs prefs = AppPrefs.getInstance();
                prefs.clearAll();
                if (!jResult.has("errcode") || jResult.getInt("errcode") == 0) {
                    return null;
                }
                if(!B0())
                    return "";
                if(isCancelled())
                    return "";
                return AppUtils.getErrorMessage(J(), jResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return s0(R.string.error_try_again_later);
        }


        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            logoutTask = null;
        }

        @Override
        protected void onPostExecute(String errorMsg) {
            logoutTask = null;
            if(!isCancelled())
                progressDialog.dismiss();
            if(errorMsg == null) {
                if(!isCancelled()) {
                    q2(new Intent(J(), LoginActivity.class));
                    J().finish();
                }
            } else {
                if(!isCancelled()) {
                    new AlertDialog.Builder(J())
                            .h(errorMsg)
                            .i(android.R.string.ok, null)
                            .j(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    q2(new Intent(J(), LoginActivity.class));
                                    J().finish();
                                }
                            }).a().show();
                }
            }
        }

    }
}
