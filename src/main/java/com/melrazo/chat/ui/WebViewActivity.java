/*
 * Opens the address from the "URL" extra in a WebView with JavaScript and DOM storage enabled, and
 * closes at once when the extra is missing or empty. Navigation to http or https stays inside the
 * view. Any other scheme is handed to the system, and is ignored if no app handles it. Back steps
 * through the page history before leaving the screen, and the view is destroyed together with the
 * activity.
 */
package com.melrazo.chat.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrazo.chat.R;

/**
 * Shows the web page given in the "URL" extra (notices, FAQ, heart history, Q&A, terms, popup
 * links). http(s) links stay in the view; other schemes (market:, tel:, ...) go to the system.
 */
public class WebViewActivity extends Activity {

    private WebView m_WebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview_page);

        String w_strUrl = getIntent().getStringExtra("URL");
        if (w_strUrl == null || w_strUrl.isEmpty()) {
            finish();
            return;
        }

        m_WebView = (WebView) findViewById(R.id.webpage_webview);
        WebSettings w_set = m_WebView.getSettings();
        w_set.setJavaScriptEnabled(true);
        w_set.setDomStorageEnabled(true);
        // Overview mode with a wide viewport lays the page out at its own width, then zooms out to
        // fit the screen.
        w_set.setLoadWithOverviewMode(true);
        w_set.setUseWideViewPort(true);

        m_WebView.setWebChromeClient(new WebChromeClient());
        m_WebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView p_view, String p_url) {
                if (p_url.startsWith("http://") || p_url.startsWith("https://")) {
                    p_view.loadUrl(p_url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(p_url)));
                    } catch (ActivityNotFoundException e) {
                    }
                }
                // Returns true in both branches, so the WebView never follows a link by itself;
                // http(s) links are loaded through loadUrl above.
                return true;
            }
        });

        m_WebView.loadUrl(w_strUrl);
    }

    @Override
    public void onBackPressed() {
        if (m_WebView != null && m_WebView.canGoBack()) {
            m_WebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // m_WebView is still null when onCreate finished early because no address was given.
        if (m_WebView != null) {
            m_WebView.destroy();
        }
        super.onDestroy();
    }
}
