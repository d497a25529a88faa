package com.vellavio.sixplusthebook;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import model.FollowCache;
import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.helper.DateUtils;
import app.helper.OfflineSyncManager;
import app.prefs.AppPrefs;
import app.prefs.VirtueData;

/**
 * A null seed field selects the new-seed flow; a non-null one selects the edit flow. The view
 * fields below are assigned only in onCreateView, so setNoticeMode and onSaveInstanceState must
 * not run before the view exists.
 */
public class SeedTodoFragment extends Fragment implements MessageFragment.FinishListener {

    private EditText contentEdit;
    private View everydayLayout;
    private View onceLayout;
    private Button everydayTimeButton;
    private Button onceDateButton;
    private Button onceTimeButton;
    /**
     * Runs one save on the AsyncTask lifecycle. onPreExecute validates on the UI thread,
     * doInBackground does the network calls, and onPostExecute updates caches and navigation. As
     * an inner class it reads the fragment's content, noticeTime, noticeLoop, seed, photoUrl and
     * seedJson fields directly rather than taking parameters.
     */
    public class SaveTodoTask extends AsyncTask<String, Integer, String> {

        private AppSingleton apiClient = new AppSingleton();
        private ProgressDialog progressDialog;
        /**
         * Filled from the seed-create response for a new seed, or copied from seed.badSeedId when
         * editing.
         */
        String badSeedId = "";
        String todoId = "";

        private JSONObject buildRequestJson() {
            JSONObject json = new JSONObject();

            try {
                json.put("id", todoId);
                json.put("bad_seed_id", badSeedId);
                json.put("content", content);
                json.put("notice_time", noticeTime);
                json.put("is_notice_loop", noticeLoop);
                json.put("time", DateUtils.combineDateTime(seedJson.optString("date"), seedJson.optString("time")));
                json.put("bad_virtue_index", seedJson.optInt("virtue_index"));
                json.put("bad_virtue_caption", seedJson.optString("virtue_caption"));
                json.put("bad_content", seedJson.optString("content"));
                // Only the name returned by storePhoto is recorded. If it returns null, "bad_url"
                // is left out of the record.
                if (!photoUrl.isEmpty()) {
                    String name = OfflineSyncManager.getInstance().storePhoto(photoUrl);
                    if (name != null) {
                        json.put("bad_url", name);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return json;
        }

        /**
         * Writes the record under the key derived from itemId, then schedules the reminder for it.
         */
        private void saveLocally(String itemId) {
            AppPrefs prefs = AppPrefs.getInstance();
            String name = AppUtils.toTodoKey(itemId);
            try {
                prefs.putTodo(name, buildRequestJson());
                scheduleNotice(noticeLoop, itemId, noticeTime, content);

            } catch (JSONException e) {
                // Drops a half-written entry so no record is left without a scheduled reminder.
                AppPrefs.getInstance().removeTodo(name);
                e.printStackTrace();
            }
        }

        /**
         * Returns null on success, a user-facing error message on failure, and "" when the task
         * was cancelled or the fragment is no longer added.
         */
        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) {
                return "";
            }

            try {
                // Seed sync
                if (seed == null) {
                    // The photo goes in a separate multipart part under "photo", and only when a
                    // path is set.
                    JSONObject photoJson = new JSONObject();
                    if (!photoUrl.isEmpty()) {
                        photoJson.put("photo", photoUrl);
                    }
                    JSONObject json = apiClient.uploadMultipart("https://api-host.example:8080/badseed/create", seedJson, photoJson);
                    if (isCancelled()) {
                        return "";
                    }

                    if (json == null) {
                        return getString(R.string.error_try_again_later);
                    }

                    if (json.has("errcode") && json.getInt("errcode") > 0) {
                        if (isCancelled()) {
                            return "";
                        }
                        if (!isAdded()) {
                            return "";
                        }

                        return AppUtils.getErrorMessage(getActivity(), json);
                    } else if (!json.has("id") || json.getString("id").isEmpty()) {
                        return getString(R.string.error_try_again_later);
                    }

                    badSeedId = json.getString("id");
                    publishProgress(1);
                }

                // Todo sync
                String itemId;
                if (seed == null) {
                    itemId = badSeedId;
                } else {
                    itemId = seed.itemId;
                    badSeedId = seed.badSeedId;
                }
                JSONObject todoJson = buildTodoJson(badSeedId, content, noticeTime, noticeLoop);
                todoJson.put("id", itemId);
                // The create endpoint is used for a new seed and the update endpoint for an edit,
                // with the same body shape.
                JSONObject json = apiClient.requestJson(seed == null ? "https://api-host.example:8080/todo/create" : "https://api-host.example:8080/todo/update", "POST", todoJson);
                if (json == null) {
                    return getString(R.string.error_try_again_later);
                }

                if (json.has("errcode") && json.getInt("errcode") != 0) {
                    if (isCancelled()) {
                        return "";
                    }
                    return AppUtils.getErrorMessage(getActivity(), json);
                }

                todoId = json.optString("id");

            } catch (JSONException e) {
                e.printStackTrace();
                return getString(R.string.error_try_again_later);
            }

            // null tells onPostExecute the save succeeded.
            return null;
        }

        @Override
        protected void onCancelled(String result) {
            // Clearing saveTask lets submitTodo start a new task after a cancel, including the
            // cancels issued from onPreExecute.
            super.onCancelled(result);
            saveTask = null;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Cleared first so a later submit can start a fresh task whatever the outcome.
            saveTask = null;

            // When cancelled, the dialog is dismissed by onDetach instead.
            if (!isCancelled()) {
                progressDialog.dismiss();
            }

            if (result != null) {
                if (isCancelled()) {
                    return;
                }

                Toast.makeText(getActivity().getBaseContext(), result, Toast.LENGTH_LONG).show();
            } else {
                if (seed != null) {
                    synchronized (seed) {
                        seed.content = content;
                        seed.noticeTime = noticeTime;
                        seed.noticeLoop = noticeLoop;
                    }
                }

                // save todo in a new thread
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (!noticeTime.isEmpty() || seed != null) {
                            // remove&cancel existing timer before any further new one
                            if (seed != null) {
                                String name = AppUtils.toTodoKey(todoId);
                                AppPrefs prefs = AppPrefs.getInstance();
                                // The lookup passes false, unlike the true that scheduleNotice
                                // passes when it needs an id.
                                if (prefs.getNotificationId(name, false) > 0) {
                                    AppUtils.cancelNotice(todoId);

                                    if (isCancelled()) {
                                        return;
                                    }

                                    prefs.removeTodo(name);
                                }
                            }

                            if (isCancelled()) {
                                return;
                            }
                            if (!noticeTime.isEmpty()) saveLocally(todoId);
                        }
                    }
                };
                // The listener below is notified right away and does not wait for this thread to
                // finish storing or scheduling.
                new Thread(runnable).start();
                if (changeListener != null && !isCancelled()) {
                    changeListener.onTodoChanged();
                }

                if (isCancelled()) {
                    return;
                }

                androidx.fragment.app.FragmentManager manager = getFragmentManager();
                // A new seed shows a MessageFragment over llMainOverlay, and its finish later
                // calls onFinished. commitAllowingStateLoss avoids an exception if the activity
                // state has already been saved.
                if (seed == null) {
                    MessageFragment fragment = MessageFragment.newInstanceWithoutPlant();
                    fragment.setFinishListener(SeedTodoFragment.this);
                    getFragmentManager().beginTransaction()
                            .replace(R.id.llMainOverlay, fragment)
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .addToBackStack(null).commitAllowingStateLoss();
                } else {
                    // An edit refreshes the detail screen only if a fragment tagged "one_todo" is
                    // still in the manager.
                    TodoDetailFragment fragment = (TodoDetailFragment)manager.findFragmentByTag("one_todo");
                    if (fragment != null) {
                        // refresh the open todo detail
                        synchronized (seed) {
                            fragment.setItem(seed);
                            fragment.refreshNotice();
                        }
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (progress != null && progress.length > 0) {
                // Only progress code 1, sent after a seed is created, is handled; the AppPrefs
                // writes run on their own thread to keep them off the UI thread.
                switch (progress[0]) {
                    case 1: {
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                AppPrefs prefs = AppPrefs.getInstance();
                                prefs.markPending(1);
                                prefs.markPending(3);
                                prefs.markPending(2);
                                prefs.addTodayBookDate();
                            }
                        };
                        new Thread(runnable).start();
                        break;
                    }
                }
            }
        }

        /**
         * Runs on the UI thread before doInBackground. A cancel here makes doInBackground return
         * "" at its first check and routes the result to onCancelled.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isCancelled()) {
                return;
            }

            // Content is read from the EditText here because views must not be touched from the
            // background thread.
            content = contentEdit.getText().toString();
            if (content.isEmpty()) {
                new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.error_text_required))
                        .setNegativeButton(android.R.string.ok,null)
                        .create().show();
                // The save is abandoned and the user must press check again after entering text.
                cancel(true);
                return;
            }

            // remind user to turn on notification
            if (!noticeTime.isEmpty() && !androidx.core.app.NotificationManagerCompat.from(getContext()).areNotificationsEnabled()) {
                // A reminder that could never show blocks the save. The dialog offers the app's
                // notification settings, and the task is cancelled either way.
                new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.error_turn_on_notification))
                        .setPositiveButton(R.string.text_ok, new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Show the detail of current app notification settings
                                Intent intent = new Intent();
                                // The settings screen is addressed by an explicit class name, with
                                // the package name and uid passed as extras to select this app.
                                intent.setClassName("com.android.settings", "com.android.settings.Settings$AppNotificationSettingsActivity");
                                intent.putExtra("app_package", getActivity().getPackageName());
                                intent.putExtra("app_uid", getActivity().getApplicationInfo().uid);
                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(R.string.text_no, null)
                        .create().show();

                cancel(true);
                saveTask = null;
                return;
            }

            // Not cancelable, so it stays until onPostExecute or onDetach dismisses it.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.text_planting));

            progressDialog.show();
        }
    }

    /**
     * Implemented by the host activity; onFinished reports 1 through it after the message screen
     * closes.
     */
    public interface OnSeedTodoResultListener {
        void onResult(int index);
    }

    public interface OnSeedChangedListener {
        void onTodoChanged();
    }

    /**
     * Non-null while a save runs; submitTodo uses this to ignore repeated presses.
     */
    private SaveTodoTask saveTask = null;
    private ImageView photoView = null;
    private CheckBox noticeCheckBox = null;
    private OnSeedTodoResultListener resultListener = null;

    private String badContent = "";
    private String photoUrl = "";
    private int virtueIndex = 0;
    /**
     * Body of the seed upload for a new seed. For an edit it is rebuilt by setSeed and only read
     * for the local record.
     */
    private JSONObject seedJson = new JSONObject();
    private String content = "";
    private boolean noticeLoop = false;
    /**
     * "" means no reminder. Daily mode holds " H:mm" or "HH:mm"; one-time mode holds onceDate + "
     * " + onceTime.
     */
    private String noticeTime = "";

    /**
     * The two halves of a one-time reminder, kept separately so whichever is picked second can
     * complete noticeTime.
     */
    private String onceDate = "";
    private String onceTime = "";
    private FollowCache.TodoItem seed = null;
    private OnSeedChangedListener changeListener;

    /**
     * Called when the MessageFragment finishes. It pops back to the previous screen and reports
     * result 1; when detached, the manager is null and nothing is reported.
     */
    @Override
    public void onFinished() {
        androidx.fragment.app.FragmentManager manager = getFragmentManager();
        if (manager != null) {
            manager.popBackStack();
            if (resultListener != null) {
                resultListener.onResult(1);
            }
        }
    }

    /**
     * Edit mode: no arguments are set, so onCreate fills the fields from the item.
     */
    public static SeedTodoFragment createWithSeed(FollowCache.TodoItem item, OnSeedChangedListener listener) {
        SeedTodoFragment fragment = new SeedTodoFragment();
        fragment.setSeed(item);
        fragment.setChangeListener(listener);

        return fragment;
    }

    /**
     * New-seed mode: the values go into arguments read back in onCreate. If "content" is missing,
     * the exception also skips "param4", which then reads back as 0.
     */
    public static SeedTodoFragment createFromJson(JSONObject json, String photoPath) {
        SeedTodoFragment fragment = new SeedTodoFragment();
        Bundle args = new Bundle();
        args.putString("param3", photoPath);
        try {
            args.putString("param2", json.getString("content"));
            args.putInt("param4", json.getInt("virtue_index"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        fragment.setArguments(args);
        fragment.setSeedJson(json);

        return fragment;
    }

    /**
     * Turns a stored reminder string into trigger millis, or 0 when it can't be parsed. One token
     * is "H:mm" and goes to computeTriggerMillis with zeros for the first three arguments. Two
     * tokens are a slash date and a time, converted to dash form and combined.
     */
    public static long parseNoticeTime(String timeString) {
        long timeTigger = 0;
        // Trimming and collapsing double spaces removes the padding from "% 2d"; for example,
        // "date  9:05" splits into two tokens instead of three.
        String[] time = timeString.trim().replace("  ", " ").split(" ");
        try {
            if (time.length == 1) {
                String[] hour = time[0].split(":");
                timeTigger = AppUtils.computeTriggerMillis(0, 0, 0, Integer.parseInt(hour[0]), Integer.parseInt(hour[1]));
            } else if (time.length == 2) {
                String dateTime = DateUtils.combineDateTime(time[0].replace("/", "-"), time[1]);
                timeTigger = DateUtils.toMillis(dateTime);
            }
        } catch (NumberFormatException e) {
            // Invalid time
        }

        return timeTigger;
    }

    public static void scheduleNotice(boolean isLoop, String itemId, String noticeTime, String content) {
        long timeTrigger = parseNoticeTime(noticeTime);
        Calendar calendar = Calendar.getInstance();
        if (timeTrigger > calendar.getTimeInMillis()) {
            String name = AppUtils.toTodoKey(itemId);
            int id = AppPrefs.getInstance().getNotificationId(name, true);
            String title = SixBookApplication.getInstance().getString(R.string.tab_label_todo);
            AppUtils.scheduleTodoNotice(isLoop, timeTrigger, title, content, itemId, id);
        }
    }

    private void setSeedJson(JSONObject json) {
        seedJson = json;
    }

    /**
     * Both reminder panels are always shown or hidden together, following the checkbox.
     */
    private void setNoticeVisible(boolean isVisible) {
        everydayLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        onceLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The host must implement OnSeedTodoResultListener, or attaching fails with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSeedTodoResultListener) {
            resultListener = (OnSeedTodoResultListener)context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSeedTodoResultListener");
        }
    }


    /**
     * Clears the model fields at once. The views are reset later through a Handler on the calling
     * thread's looper, and each view is null-checked because this can run before onCreateView.
     */
    public void resetFields() {
        badContent = "";
        photoUrl = "";
        virtueIndex = 0;
        content = "";
        seed = null;
        seedJson = new JSONObject();

        // Reset the views once the current UI work is done
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Clear the photo
                if (photoView != null) {
                    photoView.setImageBitmap(null);
                    ((View) photoView.getParent()).setVisibility(View.GONE);
                }

                if (contentEdit != null) {
                    contentEdit.setText("");
                }

                // Reset to default remind mode
                if (noticeCheckBox != null && everydayLayout != null && onceLayout != null) {
                    setNoticeVisible(noticeCheckBox.isChecked());
                }

                if (onceDateButton != null && onceTimeButton != null && everydayTimeButton != null) {
                    // Calling both modes clears every picker: the end state is noticeLoop false,
                    // noticeTime "" and all buttons showing "not set".
                    setNoticeMode(true);
                    setNoticeMode(false);
                }
            }
        };
        handler.post(runnable);
    }

    /**
     * Restores saved state first, then applies arguments (new-seed flow) or seed values (edit
     * flow). An empty "item_id" marks a new seed whose JSON and photo path were saved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            String photoPath = "";
            String itemId = savedInstanceState.getString("item_id");
            if (itemId.isEmpty()) {
                try {
                    JSONObject object = new JSONObject(savedInstanceState.getString("json_params", "{}"));
                    if (object.length() > 0) {
                        photoPath = savedInstanceState.getString("url");
                        loadFromJson(object, photoPath);
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } else {
                // An edited item is looked up again in FollowCache by id, and the change listener
                // is reconnected to the detail fragment, since neither survives in the Bundle.
                seed = FollowCache.items.get(itemId);
                TodoDetailFragment fragment = (TodoDetailFragment)getFragmentManager().findFragmentByTag("one_todo");
                if (fragment != null) {
                    setChangeListener(fragment);
                }
            }
        }

        // Arguments exist only for fragments made by createFromJson and overwrite anything
        // restored above.
        if (getArguments() != null) {
            badContent = getArguments().getString("param2");
            photoUrl  = getArguments().getString("param3");
            virtueIndex = getArguments().getInt("param4");
        } else {
            // With neither arguments nor a seed, the fields keep their defaults.
            if (seed == null) {
                return;
            }

            content = seed.content;
            noticeTime = seed.noticeTime;
            noticeLoop = seed.noticeLoop;
            badContent = seed.badContent;

            if (!seed.photo.isEmpty()) {
                // The stored photo is a file name, so it is prefixed with the remote files path
                // before loading.
                photoUrl = "http://api-host.example/sixbook/frontend/web/files/" + seed.photo;
            }
            virtueIndex = seed.virtueIndex;
        }
    }

    /**
     * Both one-time pickers chain. Picking a date with no time set opens the time picker, and
     * opening the time picker with no date opens the date picker first.
     */
    public void onPickerClick(View view) {
        Calendar calendar = Calendar.getInstance();
        switch (view.getId()) {
            case R.id.btn_once_date: {
                // Switch to one-time mode
                setNoticeMode(false);
                DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Ignore callbacks from a picker that is no longer shown
                        if (!view.isShown()) {
                            return;
                        }

                        // The picker's month is 0-based; for example, month 2 and day 7 become
                        // ".../03/07".
                        onceDate = String.format("%d/%02d/%02d", year, month+ 1, dayOfMonth);
                        onceDateButton.setText(onceDate);
                        if (onceTime.isEmpty()) {
                            onPickerClick(onceTimeButton);
                        } else {
                            // Combine with the previously picked time
                            noticeTime = onceDate + " " + onceTime;
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dialog.show();
                break;
            }
            case R.id.btn_everyday_time: {
                setNoticeMode(true);
                TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // "% 2d" pads the hour with a space to width 2, so 9:05 becomes " 9:05"
                        // and 14:30 stays "14:30".
                        noticeTime = String.format("% 2d:%02d", hourOfDay, minute);
                        everydayTimeButton.setText(noticeTime);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                dialog.show();
                break;
            }
            case R.id.btn_once_time: {
                // A time is useless without a date, so the date picker is shown instead.
                if (onceDate.isEmpty()) {
                    onPickerClick(onceDateButton);
                    return;
                }
                TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        onceTime = String.format("% 2d:%02d", hourOfDay, minute);
                        onceTimeButton.setText(onceTime);
                        noticeTime = onceDate + " " + onceTime;
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                dialog.show();
                break;
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps only this screen's check item in the toolbar.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.check, menu);
    }

    /**
     * true selects daily mode and clears the one-time buttons and values; false clears the daily
     * button. Either way noticeTime is reset, so a mode switch drops the earlier choice.
     */
    public void setNoticeMode(boolean mode) {
        noticeLoop = mode;
        noticeTime = "";
        if (mode) {
            onceDateButton.setText(R.string.text_not_set);
            onceTimeButton.setText(R.string.text_not_set);
            onceDate = "";
            onceTime = "";
        } else {
            everydayTimeButton.setText(R.string.text_not_set);
        }
    }

    public static JSONObject buildTodoJson(String badSeedId, String content, String noticeTime, boolean loop) throws JSONException {
        // Collapses the double space that a padded one-time time produces, e.g. "date  9:05" to
        // "date 9:05".
        noticeTime = noticeTime.replace("  ", " ");
        JSONObject todoJson = new JSONObject();
        todoJson.put("token", AppPrefs.getInstance().getToken());
        todoJson.put("content", content);
        todoJson.put("notice_time", noticeTime);
        todoJson.put("is_notice_loop", loop);
        todoJson.put("bad_seed_id", badSeedId);
        return todoJson;
    }

    /**
     * seedJson is rebuilt from the item; it is never uploaded in edit mode because doInBackground
     * skips the seed step when seed is set.
     */
    public void setSeed(FollowCache.TodoItem seedToSet) {
        seed = seedToSet;
        seedJson = new JSONObject();
        try {
            seedJson.put("token", AppPrefs.getInstance().getToken());
            seedJson.put("content", seed.badContent);
            seedJson.put("sixtime_index", 0);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The new-good fragment is marked on every press, even when a save is already running and this
     * press starts nothing.
     */
    public void submitTodo() {
        Fragment fragment = getFragmentManager().findFragmentByTag("seed_new_good");
        if (fragment != null && fragment instanceof SeedNewGoodFragment){
            ((SeedNewGoodFragment)fragment).markSubmitted();
        }

        if (saveTask == null) {
            saveTask = new SaveTodoTask();
            saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fills the form from either seedJson (new seed) or the item (edit), restores picker state,
     * and wires the listeners that update noticeTime and the character counter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_seed_todo, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar, R.drawable.action_back, R.string.title_new_todo);
        String badTime = "";
        // A missing "date" key leaves the caption empty.
        if (seed == null) {
            try {
                // show the date with slashes
                badTime = seedJson.get("date").toString().replace('-', '/');
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        } else {
            badTime = DateUtils.formatDate(seed.date);
        }
        contentEdit = view.findViewById(R.id.editTextContent);
        everydayLayout = view.findViewById(R.id.ll_notice_selection_everyday);
        onceLayout = view.findViewById(R.id.ll_notice_selection_once);
        noticeCheckBox = view.findViewById(R.id.cbox_notice);
        everydayTimeButton = view.findViewById(R.id.btn_everyday_time);
        onceDateButton = view.findViewById(R.id.btn_once_date);
        onceTimeButton = view.findViewById(R.id.btn_once_time);

        // With no transformation method, the buttons show their values exactly as set, whatever
        // the button style does to text.
        everydayTimeButton.setTransformationMethod(null);
        onceDateButton.setTransformationMethod(null);
        onceTimeButton.setTransformationMethod(null);

        // Restored before the seed values below, so an edited seed's stored reminder overrides the
        // restored button texts.
        if (savedInstanceState != null) {
            noticeCheckBox.setChecked(savedInstanceState.getBoolean("has_notice"));
            everydayTimeButton.setText(savedInstanceState.getString("everyday"));
            onceDateButton.setText(savedInstanceState.getString("once_date"));
            onceTimeButton.setText(savedInstanceState.getString("once_time"));
            noticeTime = savedInstanceState.getString("notice_time");
            noticeLoop = savedInstanceState.getBoolean("notice_loop");
            onceDate = savedInstanceState.getString("once_date_value");
            onceTime = savedInstanceState.getString("once_time_value");
        }

        final TextView countView = view.findViewById(R.id.tv_seed_todo_text_count);
        TextView timeView = view.findViewById(R.id.tv_seed_bad_time);
        timeView.setText(badTime);
        ((ImageView) view.findViewById(R.id.imageViewIcon)).setImageResource(VirtueData.getInstance().getIconRes(virtueIndex));
        ((TextView)view.findViewById(R.id.textViewBadContent)).setText(badContent);
        contentEdit.setText(content);
        AppUtils.setMaxLength(contentEdit, 50);
        // Starts the counter at the current length, e.g. 12 characters show "12/50".
        countView.setText(Integer.toString(content.length()) + "/50");

        // Date and time can be empty
        if (seed == null) {
            // A new seed always opens with both reminder panels visible.
            setNoticeVisible(true);
        } else {
            if (seed.noticeTime.isEmpty()) {
                setNoticeVisible(false);
                noticeCheckBox.setChecked(false);
            } else if (seed.noticeLoop) {
                everydayTimeButton.setText(seed.noticeTime);
            } else {
                // A one-time reminder is stored as date and time separated by a space, so the
                // halves go back onto their buttons.
                String[] parts = seed.noticeTime.split(" ");
                if (parts.length > 1) {
                    onceDateButton.setText(parts[0]);
                    onceTimeButton.setText(parts[1]);
                }
            }
        }

        // Restored visibility is applied last so it wins over the seed-based choice above.
        if (savedInstanceState != null) {
            setNoticeVisible(savedInstanceState.getBoolean("has_notice"));
        }

        photoView = view.findViewById(R.id.imageViewPhoto);
        // With no photo the whole photo block is hidden; otherwise the image, a white virtue icon
        // and a time caption are shown.
        if (photoUrl.isEmpty()) {
            photoView.setImageBitmap(null);
            ((View)photoView.getParent()).setVisibility(View.GONE);
        } else {
            // For a new seed the image skips Glide's disk and memory caches, so it is always read
            // again from photoUrl; edited seeds use the default caching.
            com.bumptech.glide.DrawableTypeRequest req = Glide.with(photoView.getContext()).load(photoUrl);
            (seed == null ? req.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE).skipMemoryCache(true) : req).into(photoView);

            RelativeLayout layout = (RelativeLayout)photoView.getParent();
            layout.setVisibility(View.VISIBLE);
            ImageView flag = layout.findViewById(R.id.iv_photo_virtue);
            flag.setImageResource(VirtueData.getInstance().getWhiteIcon(virtueIndex));
            String time = "";
            // The caption combines the slashed date with seedJson's "time" for a new seed, or
            // formats the item's date for an edit.
            if (seed == null) {
                try {
                    time = badTime + " " + seedJson.get("time").toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                time = DateUtils.formatDateTime(seed.date);
            }
            TextView timeTextView = layout.findViewById(R.id.tv_photo_time);
            timeTextView.setText(time);
        }

        noticeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling the checkbox also resets both modes, so unchecking sends an empty
                // notice time on the next save and removes any stored reminder.
                setNoticeVisible(((CheckBox)view).isChecked());
                // Set the status of corresponding panels
                setNoticeMode(true);
                setNoticeMode(false);
            }
        });

        everydayTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPickerClick(view);
            }
        });

        onceDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPickerClick(view);
            }
        });

        onceTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPickerClick(view);
            }
        });

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Keeps the counter in step with edits, e.g. "50/50" at the length limit.
                int len = editable.length();
                countView.setText(Integer.toString(len) + "/50");
            }
        });

        // Required for onCreateOptionsMenu to be called, which provides the check action that
        // submits.
        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDetach() {
        // onPostExecute skips dismissing the dialog once the task is cancelled, so it is dismissed
        // here. cancel(false) lets a running request finish, and the isCancelled checks then stop
        // later UI work.
        if (saveTask != null) {
            if (saveTask.progressDialog != null) saveTask.progressDialog.dismiss();
            saveTask.cancel(false);
            saveTask = null;
        }

        super.onDetach();

        // Cleared after detaching so a late result can't notify a screen that is gone.
        changeListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden only while the fragment is attached, since it needs the activity.
        if (isAdded() && !isDetached()) {
            AppUtils.hideKeyboardIfFocused(getActivity(), contentEdit);
        }

        switch (item.getItemId()) {
            case R.id.action_check:
                submitTodo();
                break;

            case android.R.id.home:
                getFragmentManager().popBackStack();
                break;
        }

        // Both handled items still fall through to the superclass, and the result is returned as
        // is.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A new seed saves its photo path and JSON so onCreate can rebuild it; an edit saves only
        // the item id and reloads the item from FollowCache.
        if (seed == null) {
            outState.putString("item_id", "");
            outState.putString("url", photoUrl);
            outState.putString("json_params", seedJson.toString());
        } else {
            outState.putString("item_id", seed.itemId);
        }


        // Reads the view fields, so this depends on onCreateView having run.
        outState.putBoolean("has_notice", noticeCheckBox.isChecked());
        outState.putString("everyday", everydayTimeButton.getText().toString());
        outState.putString("once_date", onceDateButton.getText().toString());
        outState.putString("once_time", onceTimeButton.getText().toString());
        outState.putString("notice_time", noticeTime);
        outState.putBoolean("notice_loop", noticeLoop);
        outState.putString("once_date_value", onceDate);
        outState.putString("once_time_value", onceTime);
    }

    /**
     * Replaced on restore by the detail fragment and cleared in onDetach.
     */
    public void setChangeListener(OnSeedChangedListener listener) {
        changeListener = listener;
    }

    /**
     * Sets the same values as createFromJson's arguments, but directly on the fields; on a JSON
     * error the fields read before it keep their new values.
     */
    public void loadFromJson(JSONObject json, String path) {
        photoUrl = path;
        try {
            badContent = json.getString("content");
            virtueIndex = json.getInt("virtue_index");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        setSeedJson(json);
    }
}
