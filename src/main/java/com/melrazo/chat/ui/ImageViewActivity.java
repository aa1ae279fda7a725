/*
 * Shows one image full-screen by loading a server-side viewer page in a WebView, with the image
 * address from the "ImageURL" extra passed as a query parameter. onCreate builds the address, sets
 * up the WebView for zoom and fit-to-screen, and loads it. The inner WebClient keeps every
 * followed link inside the same view, and onDestroy drops the cache. onResume and onPause open and
 * close an IgawCommon session as a pair.
 */
package com.melrazo.chat.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.igaworks.IgawCommon;

public class ImageViewActivity extends Activity {

    private ApplicationSetting m_app;
    String url = "/imageview/imageviewer.php";
    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // a restored instance is discarded and the app is restarted from the intro screen
        if (savedInstanceState != null) {
            // finish() only schedules the close, so the rest of onCreate still runs and builds
            // this screen before the intro activity takes over.
            finish();
            m_app = (ApplicationSetting) getApplicationContext();
            Intent intent = new Intent(this, IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // Passing null instead of the saved bundle stops the framework from restoring any earlier
        // view state.
        super.onCreate(null);

        setContentView(R.layout.activity_webview);

        m_app = (ApplicationSetting) getApplicationContext();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);


        // The field starts as a relative path, so after this line it holds ApplicationSetting.URL
        // followed by "/imageview/imageviewer.php".
        url = ApplicationSetting.URL + url;
        String imgUrl = getIntent().getStringExtra("ImageURL");
        // The image URL is percent-encoded, all but its ':' and '/', before being appended; a null
        // extra yields the text "null" in the query.
        url = url + "?url=" + Uri.encode(imgUrl, ":/");

        webview = (WebView) this.findViewById(R.id.webview);


        webview.setWebChromeClient(new WebChromeClient(){
        });

        webview.getSettings().setBuiltInZoomControls(true);

        webview.setVerticalScrollbarOverlay(true);
        webview.setWebViewClient(new WebClient());
        WebSettings set = webview.getSettings();
        // automatically fit screen
        set.setLoadWithOverviewMode(true);
        set.setUseWideViewPort(true);

        set.setJavaScriptEnabled(true);

        set.setPluginState(WebSettings.PluginState.ON_DEMAND);

        set.setSupportZoom(true);

        set.setBuiltInZoomControls(true);
        set.setDisplayZoomControls(true);
        set.setJavaScriptCanOpenWindowsAutomatically(true);

        set.setSupportMultipleWindows(false);

        set.setLoadsImagesAutomatically(true);
        set.setUseWideViewPort(true);
        // Every load goes to the network instead of the cache.
        set.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webview.loadUrl(url);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        IgawCommon.startSession(this);
    }
    @Override
    protected void onPause() {
        super.onPause();
        IgawCommon.endSession();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Passing true also removes the cached files on disk, not only those in memory.
        webview.clearCache(true);
        webview.freeMemory();
    }

    class WebClient extends WebViewClient
    {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {

            // Loading the link here and returning true keeps navigation inside this WebView
            // instead of handing the URL to another app.
            view.loadUrl(url);
            return true;
        }
    }
}
