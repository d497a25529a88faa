/*
 * Shows the privacy policy web page inside a WebView. A horizontal progress dialog stays open
 * until loading reaches 100, JavaScript is off, and load errors are shown as toasts. The page URL
 * ends with a language-region suffix taken from the default locale. The up arrow pops the fragment
 * back stack.
 */
package app.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.helper.AppUtils;

import com.vellavio.sixplusthebook.R;

import java.util.Locale;

/**
 * Use the {@link PrivacyPolicyFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PrivacyPolicyFragment extends Fragment {

    public PrivacyPolicyFragment() {
        // Required empty public constructor
    }

    public static PrivacyPolicyFragment newInstance() {
        return new PrivacyPolicyFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View contentView = inflater.inflate(R.layout.fragment_privacy_policy, container, false);

        Toolbar toolbar = contentView.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar, R.drawable.action_back, R.string.login_privacy_policy);

        final WebView webView = contentView.findViewById(R.id.web_view);
        // The dialog is shown before loading starts. Because it is cancelable, the user can
        // dismiss it if loading stalls.
        final ProgressDialog dialog = new ProgressDialog(this.getContext());
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMessage(getText(R.string.text_loading));
        dialog.show();

        webView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                super.onProgressChanged(view, progress);

                dialog.setProgress(progress);
                // Closed only at full progress. Lower values just advance the bar.
                if(progress == 100){
                    dialog.dismiss();
                }
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setJavaScriptEnabled(false);

        // Below API 23 only the older error callback, with a code and a string, exists. From 23
        // on, the request-based callback supplies a WebResourceError instead.
        webView.setWebViewClient(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ?
                new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);

                        Toast.makeText(getContext(), description, Toast.LENGTH_LONG).show();
                    }
                }:
                new WebViewClient() {
                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        Toast.makeText(getContext(), error.getDescription().toString(), Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                        super.onReceivedHttpError(view, request, errorResponse);
                    }
                });
        // Locale such as "en_US" becomes the "en-US" path suffix
        String localeString = "";
        Locale locale = Locale.getDefault();
        String[] names = locale.toString().split("_");
        // A locale with only a language, such as "fr", has one part. The suffix then stays empty
        // and the URL ends at "/privacy/". With three parts, only the first two are used.
        if(names.length > 1) localeString = names[0] + "-" + names[1];
        String url = "https://content.example:8080/privacy/" + localeString;
        webView.loadUrl(url);

        // menu
        setHasOptionsMenu(true);

        return contentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The menu is left as received, and this fragment adds no items.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle the selection of ActionBar back button
        int id = item.getItemId();
        if(id == android.R.id.home){
            // Pops the back stack, but the superclass result is still returned rather than true.
            getParentFragmentManager().popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }
}
