/*
 * Lets the user edit person settings (six time slots, a full time, a full-notice flag, a goal
 * text, an extra virtue flag and a sort order) and saves only the values that changed.
 * onCreateView fills the widgets from AppPrefs and wires listeners that put key/value strings into
 * pendingChanges instead of storing them at once. The save menu item calls saveSettings, which
 * adds the goal if it differs and starts SaveConfigTask to post pendingChanges to the server. On
 * success the task writes each change into AppPrefs, reschedules changed slot notices, refreshes a
 * visible BookFragment and navigates the host away.
 */
package com.vellavio.sixplusthebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import app.helper.AppSingleton;
import app.helper.AppConstants;
import app.helper.AppUtils;
import app.prefs.AppPrefs;

public class PersonSettingFragment extends PersonFragment {

    // Array of button IDs
    private Button[] timeButtons;
    /**
     * Index i here matches AppConstants.sixtimeNames[i] and AppPrefs.formatTime(i), so the order
     * of these ids decides which stored slot each button shows and edits.
     */
    private static int[] timeButtonIds = {
            R.id.btn_time_1,
            R.id.btn_time_2,
            R.id.btn_time_3,
            R.id.btn_time_4,
            R.id.btn_time_5,
            R.id.btn_time_6};

    /**
     * Non-null while a save is running; saveSettings checks it so at most one task starts, and
     * onPostExecute, onCancelled and onDestroyView reset it.
     */
    private SaveConfigTask saveTask = null;
    /**
     * Mirrors the checkbox state, seeded from the stored "full_notice" flag and flipped on each
     * click.
     */
    private boolean fullNoticeChecked = false;
    /**
     * Setting key to new string value, filled by the listeners and read by SaveConfigTask both for
     * the request body and to update AppPrefs afterwards; a later edit of the same setting
     * replaces the earlier value.
     */
    private Map<String, String> pendingChanges = new HashMap<String,String>();

    private EditText goalInput = null;
    /**
     * Index 0 is the serial-order button, index 1 the by-type button; they are filled in
     * onCreateView, so setSortSelected must not run before that.
     */
    private Button[] sortButtons = {null, null};
    public static PersonSettingFragment newInstance() {
        PersonSettingFragment fragment = new PersonSettingFragment();
        return fragment;
    }

    public PersonSettingFragment() {
        // Required empty public constructor
        timeButtons = new Button[timeButtonIds.length];
    }

    /**
     * Index 0 activates the serial button in white and the other in gray; any other index does the
     * opposite. This only changes the look; the click listeners record the value.
     */
    private void setSortSelected (int index) {
        boolean serialSelected = (index == 0);
        sortButtons[0].setActivated(serialSelected);
        sortButtons[1].setActivated(!serialSelected);
        // Change text color
        int white = ContextCompat.getColor (getContext(), R.color.white);
        int gray = ContextCompat.getColor (getContext(), R.color.gray1);
        sortButtons[0].setTextColor (serialSelected ? white : gray);
        sortButtons[1].setTextColor (serialSelected ? gray : white);
    }


    /**
     * Parses the "H:MM" button text to preset the picker; an empty hour part or a missing minute
     * part gives 0, e.g. "7:05" opens at 7:05, while non-numeric text makes parseInt throw. A
     * picked time that differs is stored under tag and shown on the button.
     */
    private void showTimePicker (View v, String text, final String tag) {
        String[] parts = text.split(":");

        int hour = parts[0].isEmpty() ? 0 : Integer.parseInt(parts[0].trim());
        int min = parts.length < 2 ? 0 : Integer.parseInt(parts[1]);
        // Get right button instance
        final Button timeButton = (Button) v;
        // The picker is shown in 12-hour mode, but onTimeSet still delivers the hour as 0 to 23.
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hour, int min) {
                // The hour is space-padded to width two, so 7:05 shows as " 7:05" on the button
                // but is stored as "7:05" after trim; the comparison uses the padded form against
                // the text the button had when the picker opened.
                String texttime = String.format("% 2d:%02d", hour, min);
                if (text.equals(texttime) == false) {
                    // user changed the time
                    pendingChanges.put(tag, texttime.trim());
                    timeButton.setText(texttime);
                }
            }
        }, hour, min, false).show();
    }

    /**
     * The goal field has no listener writing to pendingChanges, so it is compared with the stored
     * flag here at save time. Nothing starts when there are no changes, and a call while a task is
     * running does nothing.
     */
    public void saveSettings () {
        String goal = goalInput.getText().toString();
        if (goal.equals(AppPrefs.getInstance().getFlag("goal")) == false) {
            pendingChanges.put("goal", goal);
        }
        if (pendingChanges.isEmpty() == false) {
            if (saveTask == null) {
                saveTask = new SaveConfigTask();
                // The thread pool executor runs the task without waiting behind other AsyncTasks
                // on the default serial executor.
                saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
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
        // Clears items added by other fragments before inflating the save action, so only this
        // fragment's menu shows.
        menu.clear();
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.save, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_person_setting, container, false);
        Toolbar toolbar = v.findViewById (R.id.toolbar);
        AppUtils.setupToolbar (getActivity(), toolbar, R.drawable.menu, R.string.nav_setting);

        contentView = v.findViewById(R.id.ll_offline_mask);

        CheckBox notice_enable = v.findViewById(R.id.chkbox_full_notice);
        Button fullTime = v.findViewById(R.id.btn_time_moon);
        goalInput = v.findViewById(R.id.et_person_setting_goal);
        final TextView goalWordCount = v.findViewById(R.id.tv_person_setting_goal_text_count);
        CheckBox cbox_buddha_virtue = v.findViewById (R.id.cbox_show_buddha_virtue);
        sortButtons[0] = v.findViewById(R.id.btn_sort_serial);
        sortButtons[1] = v.findViewById(R.id.btn_sort_type);

        AppPrefs accountStore = AppPrefs.getInstance();
        fullTime.setText (accountStore.getFlag ("full_time"));
        goalInput.setText (accountStore.getFlag ("goal"));
        // The box is checked only when the stored flag is exactly "1".
        notice_enable.setChecked (accountStore.getFlag ("full_notice").equals("1"));
        fullNoticeChecked = notice_enable.isChecked();

        for (int i = 0; i < timeButtonIds.length; i ++) {
            // Find all time buttons and bind listener to a new listener instance.
            // Therefore, every button will get its own listener, and the parameter i has
            // the right value available.
            timeButtons [i]	= v.findViewById(timeButtonIds[i]);
            timeButtons[i].setText(accountStore.formatTime(i));
            final int index = i;
            timeButtons[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The tag is sixtimeNames[index], so the pending key for button i is that slot
                    // name, which onPostExecute later maps back to a slot number.
                    showTimePicker(view, ((Button) view).getText().toString(), AppConstants.sixtimeNames[index]);
                }
            });
        }
        fullTime.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker(view,((Button) view).getText().toString(), "full_time");
            }
        });

        notice_enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second click restores the stored state, so it removes the pending key instead
                // of sending an unchanged value; this relies on fullNoticeChecked starting at the
                // stored value.
                fullNoticeChecked = !fullNoticeChecked;
                if (pendingChanges.containsKey("full_notice")) {
                    pendingChanges.remove("full_notice");
                } else {
                    pendingChanges.put("full_notice", fullNoticeChecked ?  "1" : "0");
                }
            }
        });

        // The 140 limit matches the "n/140" counter that afterTextChanged updates on every edit.
        AppUtils.setMaxLength (goalInput, 140);
        goalInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable edt) {
                int length = edt.length();
                goalWordCount.setText(length + "/140");

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        cbox_buddha_virtue.setChecked(AppPrefs.getInstance ().getFlag ("virtue_extra").equals("1"));
        cbox_buddha_virtue.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                boolean enabled = (((CheckBox) view).isChecked());
                // Unlike the notice box, every click records the current state, even when it
                // matches the stored one. The dialog shown on enabling only informs; its OK button
                // has no action.
                pendingChanges.put("virtue_extra", enabled ? "1":"0");

                if (enabled) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.person_setting_enable_buddha_message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.text_ok, null);
                    builder.create().show();
                }
            }
        });

        setSortSelected(AppPrefs.getInstance().getSortType());
        for (int i = 0; i < sortButtons.length; i ++) {
            final Button button = sortButtons [i];
            // A null transformation method keeps the label text as written instead of the button's
            // default transformation.
            button.setTransformationMethod(null);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Either button flips the selection, since the new index depends on which
                    // button is active now, not on which was clicked; e.g. with serial active, a
                    // click on either selects type and records "1".
                    int index = 0;
                    if (sortButtons[0].isActivated()) {
                        setSortSelected(1);
                        index = 1;
                    } else {
                        setSortSelected(0);
                    }
                    pendingChanges.put("virtue_order", index == 0 ? "0" : "1");
                }
            });
        }

        // After recreation the listener is rebound from the parent PersonHostFragment; on a first
        // creation the counter is filled here because the goal text was set before the TextWatcher
        // was added.
        if (savedInstanceState != null) {
            Fragment host = getParentFragment();
            if (host instanceof PersonHostFragment) {
                setListener(((PersonHostFragment) host));
            }
        } else {
            goalWordCount.setText(goalInput.getText().toString().length() + "/140");
        }
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onDestroyView() {
        // cancel(false) lets a running request finish; the task then reaches onCancelled instead
        // of onPostExecute, which also clears saveTask.
        if (saveTask != null) {
            saveTask.cancel(false);
            saveTask = null;
        }
        super.onDestroyView();

    }
    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the keyboard and drops focus from the goal field before handling either action.
        if (isAdded() && !isDetached()) {
            AppUtils.hideKeyboardIfFocused(getActivity(), goalInput);
            if (goalInput.isFocused()) {
                goalInput.clearFocus();
            }
        }
        int id = item.getItemId();
        switch (id) {
            case R.id.action_save:
                saveSettings();
                break;
            case android.R.id.home:
                // listener comes from PersonFragment; the home button hands control back through
                // onPersonReady.
                listener.onPersonReady();
                break;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Posts the token and pendingChanges as a JSON array. doInBackground returns null when no
     * error message applies, a user message on failure, or "" when the task is cancelled or the
     * fragment is gone; onPostExecute applies the changes locally only on null.
     */
    public class SaveConfigTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        private AppSingleton apiClient = new AppSingleton();
        private Activity activity = null;

        @Override
        protected String doInBackground(String... strings) {
            String endpoint = "https://config-server.example:8080/account/config";
            try {
                JSONObject body = new JSONObject();
                body.put("token", AppPrefs.getInstance().getToken());
                body.put("configs", AppUtils.toJsonArray(pendingChanges));
                JSONObject result = apiClient.requestJson(endpoint, "POST", body);
                // A null result means no usable response; when cancelled, the empty string stands
                // in for a message.
                if (result == null) {
                    if (isCancelled()) {
                        return "";
                    }
                    return getString (R.string.error_try_again_later);
                }

                // A response without errcode, or with errcode 0, counts as success and falls
                // through to return null.
                if (result.has("errcode")) {
                    if (result.getInt("errcode") != 0) {
                        // Handle errors
                        if (!isAdded()) {
                            return "";
                        }

                        if (isCancelled()) {
                            return "";
                        }
                        return AppUtils.getErrorMessage(getActivity(), result);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled(String message) {
            super.onCancelled (message);
            saveTask = null;
        }
        @Override
        protected void onPostExecute(String exceptionMessage) {
            saveTask = null;
            if (isCancelled() == false && progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            if (exceptionMessage == null) {
                AppPrefs accountStore = AppPrefs.getInstance();

                boolean changeTime = false;
                Set<String> keys = pendingChanges.keySet();
                // Keys containing the part before the first "_" of the first slot name are slot
                // keys; a key whose second "_" part is "3" gives slot 2.
                String key_time = AppConstants.sixtimeNames[0].split("_")[0];
                for (String key : keys) {
                    if (key.contains(key_time)) {
                        String[] parts = key.split("_");
                        int slot = Integer.parseInt(parts[1]) - 1;
                        // Slot changes are applied only when onPreExecute captured an activity;
                        // otherwise that time is neither stored locally nor rescheduled.
                        if (activity != null) {
                            // the part after "_" is the one-based slot number
                            String time = pendingChanges.get(key);
                            accountStore.parseTime(slot, time);
                            AppUtils.scheduleSixTimeNotice (slot, time);
                            changeTime = true;
                        }
                    } else if (key.contains("virtue_order"))  {

                        // virtue_order goes to setSortType as an int, 0 for serial and 1 for type;
                        // every other key, such as goal, full_notice or virtue_extra, is stored as
                        // a plain flag string.
                        AppPrefs.getInstance().setSortType(
                                Integer.parseInt(pendingChanges.get(key)));
                    } else {
                        accountStore.putFlag(key, pendingChanges.get(key));
                    }
                }

                // Slot times are written one by one through parseTime and persisted together once
                // after the loop.
                if (changeTime) {
                    // persist time
                    accountStore.saveTimeSlots();
                }
                // A cancelled task still keeps the local changes but skips the refresh and
                // navigation, recording markPending(1) just as when the book view isn't visible.
                if (isCancelled()) {
                    accountStore.markPending(1);
                    return;
                }
                // A visible BookFragment, found by tag "book" in the same fragment manager, is
                // refreshed at once for dates, time blocks and goal; otherwise markPending(1) is
                // recorded instead.
                BookFragment bookFragment = (BookFragment) (getParentFragmentManager().findFragmentByTag("book"));
                if (bookFragment != null && bookFragment.isVisible()) {
                    bookFragment.resetDates();
                    bookFragment.reloadSelectedDate();
                    bookFragment.setupTimeBlocks(false);
                    bookFragment.showGoal();
                } else {
                    accountStore.markPending(1);
                }
                Fragment host = getParentFragment();
                if (host instanceof PersonHostFragment) {
                    ((PersonHostFragment) host).navigate(R.id.nav_my);
                }

            } else {
                if (isCancelled()) {
                    return;
                }
                Toast.makeText (getContext(), exceptionMessage, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isCancelled()) {
                return;
            }
            // The user can dismiss the dialog, but that doesn't cancel the task; the activity is
            // captured here on the UI thread for the check in onPostExecute.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.show();
            activity = getActivity();
        }
    }
}
