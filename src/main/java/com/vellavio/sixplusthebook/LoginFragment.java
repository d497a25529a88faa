/*
 * Shows the sign-in screen and hands every user action to the hosting activity, which must
 * implement LoginListener. onAttach binds that listener, and onCreateView inflates the layout and
 * wires each button to a listener call or a local view change. Email/password login, demo login,
 * page navigation and social login are all delegated, so this fragment never checks credentials
 * itself. The social-login panel is the only state kept here: it is shown by the social register
 * button and hidden by the close button or by the host through hideSocialPanel.
 */
package com.vellavio.sixplusthebook;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.helper.AppUtils;

/**
 * Login Fragment
 * <p/>
 */
public class LoginFragment extends Fragment {
    /**
     * Passed as views, not text, so the listener can read the input and set errors on the fields
     * itself.
     */
    private EditText emailField;
    private EditText passwordField;
    /**
     * Null until onCreateView runs, so hideSocialPanel must not be called before the view exists.
     */
    private FrameLayout socialPanel = null;

    /**
     * The host activity, cast in onAttach; every button handler below depends on it being set.
     */
    private LoginListener listener;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    public LoginFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement LoginListener fails here at attach time with a clear
        // message, rather than later on the first click.
        try {
            listener = (LoginListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement LoginListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        emailField = view.findViewById(R.id.etEmail);
        passwordField = view.findViewById(R.id.etPwd);
        Button loginButton = view.findViewById(R.id.btnLogin);
        Button demoButton = view.findViewById(R.id.btnDemo);
        Button forgetButton = view.findViewById(R.id.btnForget);
        Button registerButton = view.findViewById(R.id.btnReg);
        Button socialRegisterButton = view.findViewById(R.id.btnRegSocial);
        socialPanel = view.findViewById(R.id.flRegSocial);
        ImageButton closeButton = view.findViewById(R.id.ibtnClose);
        ImageButton socialFacebookButton = view.findViewById(R.id.ibtn_login_fb);
        ImageButton socialTwitterButton = view.findViewById(R.id.ibtn_login_twitter);

        // Clearing the transformation method shows the button labels exactly as written instead of
        // the theme's all-caps transform.
        loginButton.setTransformationMethod(null);
        demoButton.setTransformationMethod(null);
        forgetButton.setTransformationMethod(null);
        registerButton.setTransformationMethod(null);
        socialRegisterButton.setTransformationMethod(null);

        // Top padding equal to the status bar height keeps the panel's content below the status
        // bar on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            socialPanel.setPadding(0, AppUtils.getStatusBarHeight(), 0, 0);
        }

        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Fires on the custom R.id.login IME action or on IME_NULL (a hardware Enter key);
                // any other action falls through to the default handling by returning false.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    listener.onLogin(emailField, passwordField);
                    return true;
                }
                return false;
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onLogin(emailField, passwordField);
            }
        });
        demoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDemoLogin();
            }
        });
        forgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leftover validation errors are cleared before leaving for another page so they
                // do not remain on the fields on return.
                emailField.setError(null);
                passwordField.setError(null);
                listener.openPage("login_forget");
            }
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailField.setError(null);
                passwordField.setError(null);
                listener.openPage("login_reg");
            }
        });
        socialRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailField.setError(null);
                passwordField.setError(null);
                socialPanel.setVisibility(View.VISIBLE);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                socialPanel.setVisibility(View.GONE);
            }
        });
        socialFacebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Provider codes are fixed per button: this one passes 1 and the next passes 2;
                // the listener decides what each means.
                listener.onSocialLogin(1);
            }
        });
        socialTwitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSocialLogin(2);
            }
        });
        // Tapping the image dismisses the soft keyboard, giving a way to close it outside the text
        // fields.
        view.findViewById(R.id.imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(getActivity());
            }
        });

        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Called by the host, for example after a social login step, to close the panel without the
     * close button.
     */
    public void hideSocialPanel() {
        socialPanel.setVisibility(View.GONE);
    }

    /**
     * The contract the host activity must implement; all login, navigation and social actions
     * leave the fragment through these four calls.
     */
    public interface LoginListener {
        void onLogin(EditText emailField, EditText passwordField);
        void onDemoLogin();
        void openPage(String pageName);
        void onSocialLogin(int provider);
    }
}
