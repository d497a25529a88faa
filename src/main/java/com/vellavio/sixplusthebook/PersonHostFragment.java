/*
 * Hosts the signed-in user's personal area: a locked drawer of items switches among child pages
 * placed in R.id.person_content_container, each kept under a fixed tag. checkedIndex records which
 * of the six tagged pages is current; it indexes both fragmentTags and navItemIds, is saved across
 * recreation, and tells navigate what to hide and removeFragments what to keep. On a fresh
 * creation the info page is added, or a configuration page when the activity's intent marks a
 * first login. Logging out clears caches and the social login session, then LogoutTask tells the
 * server on a pool thread and finally returns to LoginActivity.
 */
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

import com.facebook.login.LoginManager;
import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.helper.LocationHelper;
import app.prefs.AppPrefs;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonHostFragment extends Fragment implements PersonFragment.PersonListener {

    /**
     * Order must match the first six entries of navItemIds and the checkedIndex values set in
     * navigate: 0 info, 1 messages, 2 virtue, 3 notice, 4 settings, 5 donate.
     */
    private static final String[] fragmentTags = new String[] {
            "person_info", "person_msg", "person_virtue", "person_notice", "person_setting", "person_donate",
    };

    private NavigationView navigationView;
    /**
     * The last three items (about, introduction, logout) have no page or tag, so navigate never
     * sets checkedIndex to their positions.
     */
    private final int[] navItemIds = new int[]{
            R.id.nav_my, R.id.nav_message, R.id.nav_virtue, R.id.nav_notice, R.id.nav_setting, R.id.nav_donate,
            R.id.nav_about, R.id.nav_introduction, R.id.nav_logout,
    };
    private LogoutTask logoutTask = null;
    private NavigationView.OnNavigationItemSelectedListener navListener = null;
    private DrawerLayout drawerLayout = null;

    private PersonInfoFragment personInfoFragment = null;
    /**
     * Held while personInfoFragment is looked up, created or handed to a posted refresh.
     */
    private Object lock = new Object();
    /**
     * Index into fragmentTags of the page on screen; restored from saved state in onCreate.
     */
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
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null) {
            checkedIndex = savedInstanceState.getInt("checked_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_person, container, false);
        drawerLayout = view.findViewById(R.id.drawer_layout);
        // Locked closed so it cannot be swiped open; onPersonReady opens it in code and navigate
        // closes it after each choice.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        navigationView = view.findViewById(R.id.nav_view);
        navigationView.setCheckedItem(R.id.nav_my);
        navigationView.setItemIconTintList(null);
        navListener = new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                navigate(item.getItemId());
                // Returning false leaves the check mark to navigate, which sets it itself with
                // setCheckedItem or resets it to checkedIndex.
                return false;
            }
        };
        navigationView.setNavigationItemSelectedListener(navListener);

        // Pages are added only on a fresh creation; after recreation the child manager restores
        // its own fragments.
        if(savedInstanceState == null) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            FragmentActivity activity = getActivity();
            if (activity instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) activity;
                if(!mainActivity.consumeFirstLogin()) {
                    // open the configuration page on first login
                    Bundle extras = mainActivity.getIntent().getExtras();
                    // With is_first_login set in the intent extras, the configuration page takes
                    // the container and the method returns before the info page is added.
                    if(extras!=null && extras.getBoolean("is_first_login", false)) {
                        mainActivity.takeTabReloadFlag();
                        Fragment fragment = PersonConfigFragment.newInstance();
                        getChildFragmentManager().beginTransaction()
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .replace(R.id.person_content_container, fragment, "person_config")
                                .commit();
                        return view;
                    }
                }

            }
            // Looks the info page up by tag before adding, so a second copy is never placed in the
            // container; an existing one is shown and refreshed.
            synchronized (lock) {
                // restore
                personInfoFragment = (PersonInfoFragment)fm.findFragmentByTag("person_info");
                if(personInfoFragment == null) {
                    personInfoFragment = PersonInfoFragment.newInstance();
                    transaction.add(R.id.person_content_container, personInfoFragment, "person_info")
                            .commit();
                } else {
                    transaction.show(personInfoFragment)
                            .commit();
                    personInfoFragment.refresh();
                }
                // Set on both paths so the info page can call onPersonReady to open the drawer.
                personInfoFragment.setListener(this);
            }
        }

        return view;
    }

    @Override
    public void onPersonReady() {
        drawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public Context getContext() {
        return super.getContext();
    }

    @Override
    public void onDetach() {
        if(logoutTask!=null) {
            // cancel(false) lets a running request finish, but AsyncTask then calls onCancelled
            // instead of onPostExecute, so no dialog or activity start follows detach.
            logoutTask.cancel(false);
            logoutTask = null;
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Every tagged page except the current one is removed on each pause, so other pages are
        // created again when next chosen.
        removeFragments(true);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("checked_id", checkedIndex);
    }


    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.text_confirm_logout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AppUtils.clearCaches();
                        AppPrefs prefs = AppPrefs.getInstance();
                        FragmentActivity activity = getActivity();
                        if (activity instanceof MainActivity) {
                            ((MainActivity) activity).requestTabReload();
                        }
                        if (prefs.getAccessToken() != null || LoginManager.getInstance() != null) {
                            LoginManager.getInstance().logOut();
                        }
                        LocationHelper.getInstance().setLocationDeclined(false); // reset location declination
                        // A task already running is not started twice if OK is tapped again. The
                        // token is read here, before the task clears all prefs.
                        if (logoutTask == null) {
                            logoutTask = new LogoutTask(); // log out in server
                            logoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppPrefs.getInstance().getToken());
                        }
                    }
                }).create().show();
    }
    /**
     * For every item but logout the child back stack is popped first; for page items the new item
     * is checked and the current page hidden unless it is chosen again, then the matching case
     * shows or adds the target and commits. Example: from settings (checkedIndex 4) choosing
     * messages hides "person_setting", shows or adds "person_msg" and sets checkedIndex to 1.
     * About and introduction start activities instead and leave the current page in place.
     */
    public void navigate(final int itemId) {
        final FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        if (itemId != R.id.nav_logout) {
            // clear backstack (for fragment transition)
            for (int i = 0; i < fm.getBackStackEntryCount(); i++)
                fm.popBackStackImmediate();
            if (itemId != R.id.nav_introduction && itemId != R.id.nav_about) {
                navigationView.setCheckedItem(itemId);
                // hide the current fragment unless it is selected again
                Fragment checked = fm.findFragmentByTag(fragmentTags[checkedIndex]);
                // When no tagged page exists for checkedIndex, the configuration page may be
                // showing; choosing My then calls its goBack and returns without committing or
                // closing the drawer.
                if (checked == null) {
                    Fragment personConfig = fm.findFragmentByTag("person_config");
                    if(itemId==R.id.nav_my && personConfig != null && personConfig.isAdded()
                            && personConfig.isVisible()) {
                        ((PersonConfigFragment) personConfig).goBack();
                        return;
                    }
                } else if (itemId != navItemIds[checkedIndex]) {
                    transaction = transaction.hide(checked);
                }
            }
        }
        switch (itemId) {

            case R.id.nav_my: {
                synchronized (lock) {
                    checkedIndex = 0;
                    personInfoFragment = (PersonInfoFragment) fm.findFragmentByTag("person_info");
                    if (personInfoFragment == null) {
                        personInfoFragment = PersonInfoFragment.newInstance();
                        // For a newly added info page the pending flag 3 is consumed without a
                        // refresh; an existing page is refreshed only when consumePending(3)
                        // returns true.
                        AppPrefs.getInstance().consumePending(3);
                        transaction = transaction.add(R.id.person_content_container,
                                personInfoFragment, "person_info");
                    } else {
                        transaction = transaction.show(personInfoFragment);
                        if (AppPrefs.getInstance().consumePending(3)) {
                            personInfoFragment.refresh();
                        }
                    }
                    personInfoFragment.setListener(this);
                    // commitAllowingStateLoss lets the switch go through even when it runs after
                    // state was saved, such as from the task posted by resetNavigation.
                    transaction.commitAllowingStateLoss();
                    break;
                }
            }

            case R.id.nav_message: {
                checkedIndex = 1;
                Fragment f = fm.findFragmentByTag("person_msg");
                if (f == null) {
                    f = FragmentPersonMessage.newInstance();
                    transaction = transaction.add(R.id.person_content_container, f, "person_msg");
                } else
                    transaction = transaction.show(f);
                ((FragmentPersonMessage) f).setListener(this);
                transaction.commitAllowingStateLoss();
                break;
            }

            case R.id.nav_virtue: {
                checkedIndex = 2;
                Fragment f = fm.findFragmentByTag("person_virtue");
                if (f == null) {
                    f = VirtueSeedCountFragment.newInstance();
                    transaction = transaction.add(R.id.person_content_container, f, "person_virtue");
                } else
                    transaction = transaction.show(f);
                ((VirtueSeedCountFragment) f).setListener(this);
                transaction.commitAllowingStateLoss();
                break;
            }

            case R.id.nav_notice: {
                checkedIndex = 3;
                Fragment f = fm.findFragmentByTag("person_notice");
                if (f == null) {
                    f = FragmentPersonNotice.newInstance();
                    transaction = transaction.add(R.id.person_content_container, f, "person_notice");
                } else
                    transaction = transaction.show(f);
                ((FragmentPersonNotice) f).setListener(this);
                transaction.commitAllowingStateLoss();
                break;
            }

            case R.id.nav_setting: {
                checkedIndex = 4;
                Fragment f = fm.findFragmentByTag("person_setting");
                if (f == null) {
                    f = PersonSettingFragment.newInstance();
                    transaction = transaction.add(R.id.person_content_container, f, "person_setting");
                } else
                    transaction = transaction.show(f);
                ((PersonSettingFragment) f).setListener(this);
                transaction.commitAllowingStateLoss();
                break;
            }

            case R.id.nav_donate: {
                checkedIndex = 5;
                Fragment f = fm.findFragmentByTag("person_donate");
                if (f == null) {
                    f = new DonateFragment();
                    transaction = transaction.add(R.id.person_content_container, f, "person_donate");
                } else
                    transaction = transaction.show(f);
                ((DonateFragment) f).setListener(this);
                transaction.commitAllowingStateLoss();
                break;
            }

            case R.id.nav_about: {
                // it should not have a fragment associated with it.
                navigationView.getMenu().getItem(checkedIndex).setChecked(true);
                // Opens the about screen through this package's FragmentActivity, naming the
                // fragment class in the "className" extra.
                Intent intent = new Intent(getActivity(), com.vellavio.sixplusthebook.FragmentActivity.class).putExtra("className", "app.fragments.AboutFragment");
                startActivity(intent);
                break;
            }

            case R.id.nav_introduction: {
                // it should not have a fragment associated with it.
                navigationView.getMenu().getItem(checkedIndex).setChecked(true);
                Intent intent = new Intent(getActivity(), GuideActivity.class);
                startActivity(intent);
                break;
            }

            case R.id.nav_logout: {
                // A visible settings page saves its values before the confirmation appears, so
                // they are kept even if logout is cancelled.
                PersonSettingFragment settings = (PersonSettingFragment) fm.findFragmentByTag("person_setting");
                if(settings != null && settings.isVisible()) {
                    settings.saveSettings();
                }
                showLogoutDialog();
                break;
            }
        }

        // Reached on every path except the early return after goBack.
        drawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * With keepLastVisited false all six tagged pages are removed; commitNow applies the removals
     * before the method returns.
     */
    public void removeFragments(boolean keepLastVisited) {
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        for (int i = 0; i < fragmentTags.length; i++) {
            if (i == checkedIndex && keepLastVisited)
                continue;
            Fragment fragment = fm.findFragmentByTag(fragmentTags[i]);
            if (fragment != null)
                transaction.remove(fragment);
        }
        transaction.commitNow();
    }

    public void resetNavigation() {
        synchronized (lock) {
            // The task is posted rather than run at once, so it runs after the current message;
            // selecting item 0 through navListener goes through navigate exactly as a tap would,
            // then the info page is refreshed.
            Runnable task = new Runnable() {

                @Override
                public void run() {
                    if(navListener!=null && navigationView != null) {
                        MenuItem item = navigationView.getMenu().getItem(0);
                        item.setChecked(true);
                        navListener.onNavigationItemSelected(item);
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
            // Does nothing unless the info page is current; the posted task falls back to a lookup
            // by tag when the field is null.
            if(checkedIndex == 0) { // at my account
                Runnable refreshRunnable = new Runnable() {

                    @Override
                    public void run() {
                        if(personInfoFragment == null)
                            personInfoFragment = (PersonInfoFragment)getChildFragmentManager().findFragmentByTag("person_info");
                        if(personInfoFragment != null) {
                            personInfoFragment.refresh();
                        }
                    }
                };
                new Handler().post(refreshRunnable);
            }
        }
    }



    /**
     * Shows a non-cancelable progress dialog, posts the token to the logout endpoint on a pool
     * thread, and returns null on success or an error message otherwise. Either outcome ends by
     * opening LoginActivity and finishing the activity: directly on success, or once the error
     * dialog is dismissed.
     */
    class LogoutTask extends AsyncTask<String, Void, String> {

        private ProgressDialog progressDialog;
        private AppSingleton apiClient = new AppSingleton();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(isCancelled())
                return;
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.text_waiting));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            if(isCancelled())
                return "";
            try {
                JSONObject postData = new JSONObject();
                postData.put("token", params[0]);
                JSONObject jResult = apiClient.requestJson("https://api.example:8080/logout", "POST", postData);
                // With no reply at all the retry message is returned and prefs are left untouched.
                if (jResult == null) {
                    return getString(R.string.error_try_again_later);
                }
                AppPrefs prefs = AppPrefs.getInstance();
                // Any reply clears all stored prefs, even one with a nonzero errcode; a missing
                // errcode or 0 counts as success.
                prefs.clearAll();
                if (!jResult.has("errcode") || jResult.getInt("errcode") == 0) {
                    return null;
                }
                // An empty string is non-null, so onPostExecute would take the error path rather
                // than the success path.
                if(!isAdded())
                    return "";
                if(isCancelled())
                    return "";
                return AppUtils.getErrorMessage(getActivity(), jResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A JSONException falls through to the generic retry message.
            return getString(R.string.error_try_again_later);
        }


        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            // Cleared so a later logout can start a new task.
            logoutTask = null;
        }

        @Override
        protected void onPostExecute(String errorMsg) {
            logoutTask = null;
            // The dialog is dismissed only when the task was not cancelled.
            if(!isCancelled())
                progressDialog.dismiss();
            if(errorMsg == null) {
                if(!isCancelled()) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                }
            } else {
                if(!isCancelled()) {
                    new AlertDialog.Builder(getActivity())
                            .setMessage(errorMsg)
                            .setNegativeButton(android.R.string.ok, null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    startActivity(new Intent(getActivity(), LoginActivity.class));
                                    getActivity().finish();
                                }
                            }).create().show();
                }
            }
        }

    }
}
