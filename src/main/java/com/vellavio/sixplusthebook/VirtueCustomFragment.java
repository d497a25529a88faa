/*
 * Small overlay that adds a custom virtue. The save button sends non-empty text through
 * SaveVirtueTask to a create endpoint. The task stores the returned id with the text in AppPrefs,
 * notifies a VirtueCustomListener, and pops this fragment. The task holds the listener weakly, and
 * the listener's fragment tag is also saved across recreation. onPostExecute can therefore look
 * the listener up in the fragment manager once the direct reference is gone.
 */
package com.vellavio.sixplusthebook;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.prefs.AppPrefs;

public class VirtueCustomFragment extends Fragment {
    public interface VirtueCustomListener {
        void onVirtueSaved();
    }

    /**
     * Non-null while a save is in flight, so repeated taps on save start nothing new.
     */
    private SaveVirtueTask saveTask = null;
    private VirtueCustomListener listener = null;
    private EditText inputField = null;
    /**
     * Tag of the listener fragment, kept as "" when the listener is not a Fragment. It survives
     * recreation through the saved bundle.
     */
    private String listenerTag = "";

    /**
     * Pops only when the back stack has entries; a fragment added without addToBackStack stays on
     * screen.
     */
    private void closeSelf() {
        FragmentManager fm = getFragmentManager();
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }

    /**
     * The listener is passed directly. After recreation this field is null, and only listenerTag
     * remains.
     */
    public static VirtueCustomFragment newInstance(VirtueCustomListener l) {
        VirtueCustomFragment fragment = new VirtueCustomFragment();
        fragment.setListener(l);
        return fragment;
    }

    public void setListener(VirtueCustomListener l) {
        listener = l;
        if (l instanceof Fragment) {
            listenerTag = ((Fragment) l).getTag();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restore listener tag
        if (savedInstanceState != null) {
            // Null if the key is missing; onPostExecute checks for both null and empty before
            // using it.
            listenerTag = savedInstanceState.getString("listener_tag");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_virtue_custom_add, container, false);

        view.findViewById(R.id.imgbtn_custom_virtue_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSelf();
            }
        });

        inputField = view.findViewById(R.id.et_custom_virtue);
        view.findViewById(R.id.tv_virtue_custom_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Get custom virtue
                String virtueName = inputField.getText().toString();
                // Empty text is ignored, but whitespace-only text is still sent.
                if (!virtueName.isEmpty()) {
                    // Save custom virtue
                    if (saveTask == null) {
                        saveTask = new SaveVirtueTask(listener);
                        // Only the text is passed, so the request's index stays at -1.
                        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, virtueName);
                    }
                }
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        if (saveTask != null) {
            // cancel(false) lets the network call finish. onCancelled then runs instead of
            // onPostExecute, so the listener is not called and the overlay does not close.
            saveTask.cancel(false);
            saveTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (getActivity() != null) {
            // Hides the soft keyboard if the input still has focus when the screen pauses.
            AppUtils.hideKeyboardIfFocused(getActivity(), inputField);
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save listener tag
        outState.putString("listener_tag", listenerTag);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // inputField is assigned in onCreateView, which runs before this, so focus can go straight
        // to the input.
        inputField.requestFocus();
    }

    private class SaveVirtueTask extends AsyncTask<String, Void, String> {
        /**
         * Weak, so a pending request does not keep the listener alive.
         */
        private final WeakReference<VirtueCustomListener> listenerRef;
        private AppSingleton apiClient = new AppSingleton();
        ProgressDialog progressDialog = null;

        public SaveVirtueTask(VirtueCustomListener l) {
            listenerRef = new WeakReference<>(l);
        }

        @Override
        protected String doInBackground(String... params) {
            // Do nothing if the task was cancelled
            if (isCancelled()) {
                return "";
            }

            if (params.length > 0) {
                String virtueText = params[0];
                if (virtueText.isEmpty()) {
                    return "";
                }

                try {
                    // Build request
                    JSONObject jsonParams = new JSONObject();
                    jsonParams.put("token", AppPrefs.getInstance().getToken());

                    // Check index number exists
                    int index = -1;
                    // Optional second parameter: "3" gives index 3, while "x" or no value keeps
                    // -1.
                    if (params.length > 1) {
                        try {
                            index = Integer.parseInt(params[1]);
                        } catch (NumberFormatException e) {
                        }
                    }
                    jsonParams.put("index", index);
                    jsonParams.put("caption", virtueText);

                    // Get response
                    JSONObject reponseJson = apiClient.requestJson("https://api.example:8080/virtue_custom/create", "POST", jsonParams);
                    // Checked after the blocking call, so a cancel during the request discards its
                    // response.
                    if (isCancelled()) {
                        return "";
                    }

                    // Returns no reponse
                    if (reponseJson == null) {
                        return getString(R.string.error_try_again_later);
                    }

                    // Check errors
                    if (reponseJson.has("errcode")) {
                        int errorCode = reponseJson.getInt("errcode");
                        if (errorCode != 0) {
                            // Check whether fragment is attached to an Activity
                            if (!isAdded()) {
                                return "";
                            }
                            // Exit if this task was cancelled
                            if (isCancelled()) {
                                return "";
                            }

                            return AppUtils.getErrorMessage(getActivity(), reponseJson);
                        }
                    }

                    // Save in local storage
                    String virtueId = reponseJson.optString("id");
                    AppPrefs.getInstance().addCustomVirtue(virtueId, virtueText);
                    return null;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Reached with no parameters or after a JSONException; both end with the retry-later
            // text unless cancelled.
            if (isCancelled()) {
                return "";
            }

            return getString(R.string.error_try_again_later);
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            // Clear task
            saveTask = null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Clear task
            saveTask = null;

            // The user may already have cancelled the dialog, so it is dismissed only while
            // showing.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result == null) {
                VirtueCustomListener l = listenerRef.get();
                // The weak reference is empty, so the listener is looked up by the saved tag in
                // the current fragment manager.
                if (l == null) {// Fall back to finding the listener by tag
                    if (listenerTag != null && !listenerTag.isEmpty()) {
                        FragmentManager fm = getFragmentManager();
                        if (fm != null) {
                            Fragment fragment = fm.findFragmentByTag(listenerTag);
                            if (fragment instanceof VirtueCustomListener) {
                                l = (VirtueCustomListener) fragment;
                            }
                        }
                    }
                }

                // Save successful
                if (l != null) {
                    l.onVirtueSaved();
                }

                // Close self
                closeSelf();
            } else if (!result.isEmpty()){
                Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setIndeterminate(true);
            // Cancelable: dismissing the dialog with back calls cancel(false) on the current task
            // through the listener below.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (saveTask != null) {
                        saveTask.cancel(false);
                    }
                }
            });
            progressDialog.setMessage(getString(R.string.text_waiting));
            progressDialog.show();
        }
    }
}
