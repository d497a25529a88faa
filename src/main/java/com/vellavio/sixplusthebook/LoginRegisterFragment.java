/*
 * Collects a name, email and password for sign-up, checks them in a fixed order and hands them to
 * the hosting LoginActivity's RegisterTask. It is created either blank for a plain email sign-up
 * or through newInstance with a login type, name, email and social id and token. A nonzero type
 * makes the email field non-editable and sends the social values along with the form. The type and
 * social values are written by onSaveInstanceState and read back in onCreateView. A link opens the
 * privacy policy over this screen, and the toolbar home item clears the stored values and pops the
 * back stack.
 */
package com.vellavio.sixplusthebook;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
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
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.fragments.PrivacyPolicyFragment;
import app.helper.AppUtils;

public class LoginRegisterFragment extends Fragment {
    /**
     * A value of 0 means plain email registration; any other value is passed to RegisterTask(int)
     * together with socialId and socialToken. resetFields returns it to 0.
     */
    private int loginType = 0;
    private String name = "";
    private String email = "";
    private String socialId = "";
    private String socialToken = "";


    /**
     * default constructor
     */
    public LoginRegisterFragment() {
        // required
    }

    /**
     * create a new instance of login fragment
     */
    public static LoginRegisterFragment newBlankInstance() {
        LoginRegisterFragment fragment = new LoginRegisterFragment();
        return fragment;
    }

    /**
     * Values go straight into fields, not into an arguments Bundle; only type, social id and token
     * are written by onSaveInstanceState.
     */
    public static LoginRegisterFragment newInstance(int loginType, String name,
                                                    String email, String socialId, String token) {
        LoginRegisterFragment fragment = new LoginRegisterFragment();
        fragment.loginType = loginType;
        fragment.name = name;
        fragment.email = email;
        fragment.socialId = socialId;
        fragment.socialToken = token;
        return fragment;
    }




    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_reg, container, false);
        // Reads back the keys written by onSaveInstanceState, so a recreated fragment keeps its
        // social sign-in type and credentials.
        if(savedInstanceState != null) {
            loginType = savedInstanceState.getInt("type");
            socialId = savedInstanceState.getString("social_id");
            socialToken = savedInstanceState.getString("social_token");
        }
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar, R.drawable.action_back, R.string.login_register_title);

        final EditText nameEdit = view.findViewById(R.id.etName); // name
        final EditText emailEdit = view.findViewById(R.id.etRegEmail); // email
        final EditText passwordEdit = view.findViewById(R.id.etRegPwd); // password
        final EditText repeatEdit = view.findViewById(R.id.etRegPwdRep); // password repeat
        final CheckBox privacyBox = view.findViewById(R.id.cbox_privacy);
        TextView tvPolicyLink = view.findViewById(R.id.tv_privacy_link);
        tvPolicyLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The policy page is added on the parent manager and this fragment is only hidden,
                // not removed, so typed input stays; the back stack entry lets Back undo both the
                // hide and the add or show.
                FragmentManager manager = getParentFragmentManager();
                FragmentTransaction transaction = manager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .hide(LoginRegisterFragment.this)
                        .addToBackStack(null);
                // A policy page already under the "login_privacy" tag is shown again rather than
                // added, so repeated taps don't stack copies.
                PrivacyPolicyFragment f = (PrivacyPolicyFragment) manager.findFragmentByTag("login_privacy");
                if(f==null) {
                    f = PrivacyPolicyFragment.newInstance();
                    transaction.add(R.id.loginMainFragment, f, "login_privacy");
                } else {
                    transaction.show(f);
                }
                transaction.commit();
            }
        });


        // set up views
        nameEdit.setText(name);
        emailEdit.setText(email);
        // A type of 0 or less gives an email keyboard; any other type sets TYPE_NULL, so the
        // prefilled social email gets no editable text type.
        emailEdit.setInputType(loginType<=0 ?
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS : InputType.TYPE_NULL);

        final Button regButton = view.findViewById(R.id.btnRegSend);
        regButton.setTransformationMethod(null); // disable text to upper case
        regButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Finds which of the four fields holds focus so its keyboard can be hidden before
                // any error shows; with none focused nothing is hidden.
                EditText focusedEdit = null;
                if(nameEdit.isFocused()) {
                    focusedEdit = nameEdit;
                } else if(emailEdit.isFocused()) {
                    focusedEdit = emailEdit;
                }
                else if(passwordEdit.isFocused()) {
                    focusedEdit = passwordEdit;
                }
                else if(repeatEdit.isFocused()) {
                    focusedEdit = repeatEdit;
                }

                if(focusedEdit != null)
                    AppUtils.hideKeyboardIfFocused(getActivity(), focusedEdit);

                // Checks run as name, empty email, email format, password, repeat match, then
                // privacy consent; the first failure marks its field or shows a toast and returns,
                // so a request is sent only when all pass. Example: a valid name and email with a
                // password that fails isValidPassword stops at the password error, and the repeat
                // is never compared.
                String name = nameEdit.getText().toString();

                if(TextUtils.isEmpty(name)) {
                    nameEdit.setError(getString(R.string.error_field_required));
                    nameEdit.requestFocus();
                    return;
                }

                String email = emailEdit.getText().toString();
                if(TextUtils.isEmpty(email)) {
                    emailEdit.setError(getString(R.string.error_field_required));
                    emailEdit.requestFocus();
                    return;
                }

                if(!((LoginActivity)getActivity()).isValidEmail(email)) {
                    emailEdit.setError(getString(R.string.error_invalid_email));
                    emailEdit.requestFocus();
                    return;
                }

                String password = passwordEdit.getText().toString();
                if(TextUtils.isEmpty(password) || !((LoginActivity)getActivity()).isValidPassword(password)) {
                    passwordEdit.setError(getString(R.string.error_invalid_password));
                    passwordEdit.requestFocus();
                    return;
                }

                String pwdRepeat = repeatEdit.getText().toString();
                if(!password.equals(pwdRepeat)) {
                    repeatEdit.setError(getString(R.string.error_incorrect_password));
                    repeatEdit.requestFocus();
                    return;
                }

                if(!privacyBox.isChecked()) {
                    Toast.makeText(getContext(), R.string.login_require_consent_of_privacy_policy,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                // Type 0 sends three parameters; any other type uses the RegisterTask(int)
                // constructor and appends socialId and socialToken, making five.
                if(loginType==0) {
                    ((LoginActivity) getActivity()).new RegisterTask().execute(name, email, password);
                } else {
                    ((LoginActivity) getActivity()).new RegisterTask(loginType).execute(name, email, password,
                            socialId, socialToken);
                }

            }
        });

        // Needed for the toolbar home item set up above to reach onOptionsItemSelected.
        setHasOptionsMenu(true);

        return view;
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The stored type and social values are cleared before popping, so this instance does not
        // save or reuse them if it is shown again.
        if(item.getItemId() == android.R.id.home) {
            resetFields();
            getParentFragmentManager().popBackStack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The keys here must match those read in onCreateView.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", loginType);
        outState.putString("social_id", socialId);
        outState.putString("social_token", socialToken);
    }

    public void resetFields() {
        loginType = 0;
        name = "";
        email = "";
        socialId = "";
        socialToken = "";
    }
}
