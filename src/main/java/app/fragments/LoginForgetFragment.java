/*
 * Lets a user request a password reset by email. The send button checks the address through the
 * host LoginActivity and starts one ForgetPasswordTask at a time. The task checks connectivity and
 * shows a progress dialog, then posts the address to the server off the main thread. It then
 * either shows a success dialog that pops this screen or toasts an error. loadTask is shared
 * between the click handler, the task callbacks and onDetach.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.helper.AppUtils;
import app.helper.JsonHttpClient;

import com.vellavio.sixplusthebook.LoginActivity;
import com.vellavio.sixplusthebook.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginForgetFragment  extends Fragment {
    /**
     * The running request, or null when none. While it is set, the send button ignores further
     * clicks; the task callbacks reset it so the user can try again.
     */
    ForgetPasswordTask loadTask = null;

    public static LoginForgetFragment newInstance() {
        return new LoginForgetFragment();
    }

    public LoginForgetFragment(){}

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_login_forget, container, false);

        Toolbar toolbar = mView.findViewById(R.id.toolbar);
        // The back drawable pairs with onOptionsItemSelected, which treats the home item as going
        // back.
        AppUtils.setupToolbar(getActivity(), toolbar, R.drawable.action_back,
                R.string.login_forget_password_title);

        final EditText et_email = mView.findViewById(R.id.et_email_forget_pwd);
        Button btn_send = mView.findViewById(R.id.btn_forget_send);
        // Clearing the transformation method keeps the button label as written instead of the
        // default all-caps.
        btn_send.setTransformationMethod(null);
        btn_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email;
                // Clears any error left from an earlier attempt before the address is checked
                // again.
                et_email.setError(null);
                email = et_email.getText().toString();
                // The cast requires the host to be LoginActivity; any other host throws
                // ClassCastException here.
                boolean bValid = ((LoginActivity)getActivity()).isValidEmail(email);
                if (bValid){
                    if (loadTask == null) {
                        loadTask = new ForgetPasswordTask();
                        loadTask.execute(email);
                    }
                }
                else
                {
                    et_email.setError(getString(R.string.error_invalid_email));
                }
                // Runs on every click, valid or not, so the keyboard does not cover the error or
                // the progress dialog.
                AppUtils.hideKeyboardIfFocused(getActivity(), et_email);
            }
        });

        setHasOptionsMenu(true);
        return mView;
    }

    @Override
    public void onDetach() {
        // Cancelling here keeps the task's UI callbacks, which call getString and getActivity,
        // from running after the fragment has left its activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's back icon arrives as android.R.id.home and returns to the previous screen
        // on the back stack.
        if (id == android.R.id.home) {
            getParentFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Result convention: null means the server accepted the request, and any string is a message
     * to toast. onPreExecute and onPostExecute run on the main thread, doInBackground on a worker
     * thread.
     */
    private class ForgetPasswordTask extends AsyncTask<String, Void, String> {
        private JsonHttpClient api = new JsonHttpClient();
        private ProgressDialog progressDialog;
        /**
         * Set in doInBackground and read in onPostExecute to name the address in the success
         * message.
         */
        private String email = "";

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            // AsyncTask calls this instead of onPostExecute once a task is cancelled. So this is
            // where loadTask is cleared for a cancelled run, including the offline case in
            // onPreExecute.
            loadTask = null;
        }

        @Override
        protected void onPostExecute(final String result) {
            loadTask = null;
            if (isCancelled())
                return;

            // The dialog exists here because onPreExecute only skips creating it when the task is
            // cancelled, and a cancelled task does not reach this point.
            progressDialog.dismiss();

            if (result == null) {
                AlertDialog.Builder mdb = new AlertDialog.Builder(getActivity());
                mdb.setMessage(getString(R.string.login_email_send)+" "+email)
                        .setTitle(getString(R.string.text_success));
                // Not cancelable, so the user must press OK, which pops this screen off the back
                // stack.
                mdb.setCancelable(false);
                mdb.setPositiveButton(R.string.text_ok,
                        new android.content.DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                getParentFragmentManager().popBackStack();
                            }
                        });

                mdb.create().show();

            } else {
                if (isCancelled())
                    return;
                Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (isCancelled()) return;

            // Network connection check
            if (!AppUtils.showNoInternetIfOffline(getActivity(), false)) {
                // Cancelling before doInBackground still lets it run, but its first check returns
                // at once and onCancelled follows. No request is sent and no dialog is shown.
                cancel(true);
                return;
            }

            if (isCancelled()) return;

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.login_processing));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... p) {
            if (isCancelled()) return "";
            email = p[0];
            try {
                JSONObject data = new JSONObject();
                data.put("account", email);
                JSONObject json = api.requestJson("https://server.example:8080/account/forget", "POST", data);
                if (isCancelled()) return "";
                // A null body means the request failed. A nonzero errcode becomes a message
                // through AppUtils, while a missing errcode or errcode 0 counts as success; for
                // example {"errcode":0} returns null.
                if (json == null) {
                    return getString(R.string.error_try_again_later);
                } else if (json.has("errcode") && json.getInt("errcode") != 0) {
                    // getActivity is null once detached, so the error message is only built while
                    // the fragment is added.
                    if (isAdded())
                        return AppUtils.getErrorMessage(getActivity(), json);
                    else
                        return "";
                }
            }  catch (JSONException e) {
                e.printStackTrace();
                return getString(R.string.error_try_again_later);
            }

            return null;
        }
    }

}
