/*
 * Shows the help page in a WebView, loading the URL stored in AppPreferences with JavaScript and
 * pinch zoom turned on, and shows a progress bar while each page loads. HelpActivity calls goBack
 * on Back so the page history is walked before the activity handles it. The HelpView callbacks do
 * nothing here.
 */
package com.dordario.eew.view.help;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dordario.eew.R;
import com.dordario.eew.util.AppPreferences;

public class HelpFragment extends Fragment implements HelpView {
    private WebView webView;
    private AppPreferences urlConfig;

    private HelpPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new HelpPresenter(this, 3);
        urlConfig = new AppPreferences(getContext());

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_help, container, false);
        webView = (WebView) view.findViewById(R.id.help_web_view);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.help_progress);

        webView.getSettings().setLoadWithOverviewMode(true);

        webView.setWebViewClient(new ProgressWebViewClient(progressBar));

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        webView.loadUrl(urlConfig.getHelpUrl());

        return view;
    }

    /**
     * Returns true when it consumed the press by moving back one page, and false when there is no
     * history or no view yet.
     */
    public boolean goBack() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }else{
            return false;
        }
    }

    /**
     * Static, so it holds only the progress bar and not the fragment.
     */
    private static class ProgressWebViewClient extends WebViewClient {

        private ProgressBar progressBar;

        ProgressWebViewClient(ProgressBar progressBar) {
            super();
            this.progressBar = progressBar;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (progressBar != null) progressBar.setVisibility(View.GONE);

        }

        /**
         * Each page start shows the bar and each finish hides it, so following a link shows it
         * again.
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        }

    }

    @Override
    public void showFaq(FaqGroups items) {

    }

    @Override
    public void showMessage(int message) {

    }
}
