/*
 * Form for a custom meditation or yoga session with a caption and a length, posted as a finished
 * entry to a create endpoint. The start button captures the caption and runs SaveSeedTask on the
 * thread pool. On success, the task marks two pending flags in AppPrefs and shows a
 * MessageFragment overlay. When that message finishes, onFinished pops it and reports result 1 to
 * the host activity, which must implement SeedResultListener. isMeditation, lengthSeconds,
 * lengthButton and the length dialog come from NewMedYogaFragment.
 */
package com.vellavio.sixplusthebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.json.JSONException;
import org.json.JSONObject;

import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.helper.DateUtils;
import app.prefs.AppPrefs;

public class SeedCustomFragment extends NewMedYogaFragment implements MessageFragment.FinishListener {
    /**
     * Never null after attach, because onAttach throws for a host that does not implement
     * SeedResultListener.
     */
    private SeedResultListener resultListener = null;

    /**
     * Non-null while a save is in flight, so further taps on start are ignored until the task
     * clears it.
     */
    private SaveSeedTask saveTask = null;
    /**
     * Captured from the input on each start tap; null until then and after resetForm.
     */
    private String caption = null;
    private TextView countView = null;
    private EditText captionInput = null;

    /**
     * setMeditation selects the titles, labels, finish message and endpoint used throughout.
     */
    public static SeedCustomFragment newInstance(boolean meditation) {
        SeedCustomFragment fragment = new SeedCustomFragment();

        fragment.setMeditation(meditation);

        return fragment;
    }

    private void showFinishNotice() {
        // Posting defers the fragment transaction until after the calling callback has returned on
        // the main thread.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            public void run() {
                // Do nothing unless the fragment can still show the message
                if (!isVisible()) {
                    return;
                }
                if (isDetached() || !isAdded()) {
                    return;
                }

                // Show finish message
                MessageFragment messageFragment = MessageFragment.newInstance(1);
                messageFragment.setMessage(getString((isMeditation) ? R.string.seed_finish_meditation : R.string.seed_finish_yoga));
                // This fragment receives onFinished when the message closes.
                messageFragment.setFinishListener(SeedCustomFragment.this);

                FragmentManager fm = getFragmentManager();
                // Added to the back stack so the popBackStack in onFinished removes the overlay.
                fm.beginTransaction().replace(R.id.llMainOverlay, messageFragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).commit();
            }
        };

        handler.post(runnable);
    }

    public void resetForm() {
        // Matches the "0:01:00" text that onCreateView puts on the length button.
        lengthSeconds = 60;
        caption = null;

        countView.setText("0/20");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Cast to listener
        if (!(context instanceof SeedResultListener)) {
            // The context doesn't implement the interface, throw exception
            throw new RuntimeException(context.toString() + " must implement OnSeedTodoResultListener");
        }
        resultListener = (SeedResultListener) context;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Cleared after super, so the toolbar shows no items on this screen.
        menu.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_med_yoga, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar, R.drawable.action_back, (isMeditation ? R.string.title_new_meditation : R.string.title_new_yoga));

        TextView tvLabel = view.findViewById(R.id.tv_custom_theme_label);
        TextView tvLengthType = view.findViewById(R.id.tv_custom_length_type);
        countView = view.findViewById(R.id.tv_med_yoga_custom_theme_text_count);
        lengthButton = view.findViewById(R.id.btn_length_time);
        setupDialogs();
        // One minute, the same 60 seconds resetForm sets.
        lengthButton.setText("0:01:00");

        Button startButton = view.findViewById(R.id.btn_start_med_yoga);
        captionInput = view.findViewById(R.id.et_med_yoga_custom_theme_text);

        // Removes the default all-caps transformation, so the label shows as written in resources.
        startButton.setTransformationMethod(null);
        tvLabel.setText((isMeditation ? R.string.seed_meditation_theme : R.string.seed_yoga_theme));
        tvLengthType.setText(isMeditation ? R.string.seed_meditation : R.string.seed_yoga);

        lengthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLengthDialog();
            }
        });

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Update caption
                caption = captionInput.getText().toString();
                if (saveTask == null) {
                    saveTask = new SaveSeedTask();
                    // Thread-pool execution keeps the request from queuing behind other AsyncTasks
                    // on the default serial executor.
                    saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });

        // Add for character count
        captionInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Live counter; for example "Calm" shows "4/20". The input itself is not limited
                // here.
                countView.setText(s.length() + "/20");
            }
            public void  beforeTextChanged(CharSequence s,  int  start,  int count,  int after) {}
            public void  onTextChanged(CharSequence s, int start, int before, int count) {}
        });

        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDetach() {
        if (saveTask != null) {
            // cancel(false) lets a running request finish, but onCancelled runs instead of
            // onPostExecute, so no dialog dismissal or notice follows.
            saveTask.cancel(false);
            saveTask = null;
        }

        super.onDetach();
    }

    @Override
    public void onFinished() {
        // Pops the message overlay first, then tells the host the save completed with result 1.
        getFragmentManager().popBackStack();

        // Continue processing
        if (resultListener != null) {
            resultListener.onResult(1);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    /**
     * Result convention: null is success, "" is a silent exit when the fragment is detached or
     * cancelled, and any other string is error text for a toast.
     */
    public class SaveSeedTask extends AsyncTask<String, Void, String> {
        private AppSingleton apiClient = new AppSingleton();
        private ProgressDialog progressDialog;

        @Override
        protected String doInBackground(String... params) {
            try {
                // Builds a finished entry with an empty media id, zero front length, full volume
                // and today's date. is_fullmoon is sent only for meditation.
                JSONObject baseJson = new JSONObject();
                baseJson.put("token", AppPrefs.getInstance().getToken());     // Access token
                baseJson.put("media_id", "");
                baseJson.put ("front_length", 0);
                baseJson.put ("length", lengthSeconds);
                baseJson.put ("caption", caption);
                baseJson.put ("volume", 100);
                baseJson.put ("is_finish", true);
                if (isMeditation) {
                    baseJson.put ("is_fullmoon", false);
                }
                baseJson.put ("date", DateUtils.today());

                JSONObject responseJson = apiClient.requestJson((isMeditation ? "https://api.example:8080/meditation/create" : "https://api.example:8080/yoga/create"), "POST", baseJson);
                // A null response means the request produced nothing usable and is reported as a
                // retry-later message.
                if (responseJson == null) {
                    if (!isAdded()) {
                        return "";
                    }
                    return getString(R.string.error_try_again_later);
                }

                // Check errors
                if (responseJson.has("errcode")) {
                    int errorCode = responseJson.getInt("errcode");
                    if (errorCode != 0) {
                        // Check whether fragment is attached to an Activity
                        if (!isAdded()) {
                            return "";
                        }
                        // Exit if this task was cancelled
                        if (isCancelled()) {
                            return "";
                        }

                        return AppUtils.getErrorMessage(getActivity(), responseJson);
                    }
                }

                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                // Malformed JSON is reported with the same retry-later text.
                return getString(R.string.error_try_again_later);
            }
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);

            // Clear task
            saveTask = null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Clear task
            saveTask = null;

            if (!isCancelled()) {
                progressDialog.dismiss();
            }

            if (result == null) {
                AppPrefs prefs = AppPrefs.getInstance();
                // Both pending flags are set only after a successful save, before the notice is
                // shown.
                prefs.markPending(1);
                prefs.markPending(3);

                // Show finish message
                if (!isCancelled()) {
                    // Goes through the Handler post in showFinishNotice rather than committing a
                    // transaction inside this callback.
                    showFinishNotice();
                }
            } else {
                Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Do nothing if this task was cancelled
            if (isCancelled()) {
                return;
            }

            // Not cancelable, so the user waits for the request to end.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.text_planting));
            progressDialog.show();
        }
    }

    public interface SeedResultListener {
        void onResult(int result);
    }
}
