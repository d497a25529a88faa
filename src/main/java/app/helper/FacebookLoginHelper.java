package app.helper;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import app.prefs.AppPrefs;

import f2.a_2;
import f2.f0_2;
import f2.j0_2;
import f2.n_2;
import f2.o0_2;
import f2.p_2;
import f2.s_2;

import f3.d0_2;

import org.json.JSONObject;

public class FacebookLoginHelper {
    public interface LoginCallback {
        void onLoginSuccess(f3.f0_2 loginResult);

        void onLoginCancel();

        void onLoginError(s_2 exception);
    }

    public interface EmailCallback {
        void onEmailReceived(String email, String id);

        void onEmailMissing();
    }

    LoginCallback loginListener = null;
    EmailCallback emailCallback = null;

    public n_2 login(Context context) {
        f0_2.M(context);
        n_2 loginManager = n_2.a_2.a();
        d0_2.i().s(loginManager, new p_2<f3.f0_2>() {
            @Override
            public void a() {
                if (loginListener != null)
                    loginListener.onLoginCancel();
            }

            @Override
            public void c(s_2 error) {
                Log.d("fbloginerror", error.getMessage());
                if (loginListener != null)
                    loginListener.onLoginError(error);
            }

            @Override
            public void b(f3.f0_2 loginResult) {
                a_2 t = loginResult.a();
                if (t == null || t.o()) {
                    d0_2.i().n();
                    if (loginListener != null)
                        loginListener.onLoginError(null);

                    return;
                }

                AppPrefs.getInstance().setAccessToken(loginResult.a());
                if (loginListener != null) {
                    loginListener.onLoginSuccess(loginResult);
                }
            }
        });

        return loginManager;
    }

    public void requestEmail(a_2 accessToken) {
        j0_2 request = j0_2.B(accessToken, new j0_2.d_2() {
            @Override
            public void a(JSONObject object, o0_2 response) {
                String email = object.optString("email");
                String id = object.optString("id");

                if (email.isEmpty() || id.isEmpty()) {
                    emailCallback.onEmailMissing();
                    return;
                }

                emailCallback.onEmailReceived(email, id);
            }
        });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,email");

        request.H(parameters);
        request.l();
    }

    public void setEmailCallback(EmailCallback callback) {
        this.emailCallback = callback;
    }

    public void setLoginListener(LoginCallback listener) {
        this.loginListener = listener;
    }
}
