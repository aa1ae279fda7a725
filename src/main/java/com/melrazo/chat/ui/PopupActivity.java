/*
 * Shows one promotional image whose URL, link and number come from the starting Intent, with two
 * ways to close it. "Close for today" saves the current day of the month in preferences under a
 * key ending in the popup number. Tapping the image routes by the link text: market links open
 * through ACTION_VIEW, two JavaScript marker strings open ShopEventActivity or RaffleActivity, and
 * any other non-empty link opens WebViewActivity with the URL. Each route closes the popup first.
 */
package com.melrazo.chat.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.data.PopupInfo;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PopupActivity extends FragmentActivity
{
    private NetworkImageView imgAD2;

    private ApplicationSetting m_app;

    private ImageLoader m_volleyImageLoader = null;

    private int PopupReady = 0;

    private ArrayList<PopupInfo> m_arrPopupInfo;
    private static final int DIALOG_ALARM    = 1004;

    /**
     * link and imgsrc are read once from the Intent in init, and the image click handler reads
     * link from here.
     */
    String link,imgsrc;
    /**
     * Popup number used as the suffix of the preference key; 100 when the Intent has none.
     */
    int num;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // A recreated instance finishes and restarts IntroActivity, and null is passed to super so
        // no fragment state is restored.
        if(savedInstanceState != null){
            finish();
            m_app = (ApplicationSetting)getApplicationContext();
            Intent MainIntent = new Intent(this, IntroActivity.class);
            MainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(MainIntent);
        }
        super.onCreate(null);
        setContentView(R.layout.dialog_ad);

        m_app = (ApplicationSetting) getApplicationContext();
        m_volleyImageLoader = m_app.getImageLoader();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        
        init();
    }

    private void init()
    {
        m_arrPopupInfo = new ArrayList<PopupInfo>();

        imgAD2 = (NetworkImageView) findViewById(R.id.dil_ad_imgad2);

        LinearLayout btnOneDayClose = (LinearLayout) findViewById(R.id.dil_ad_btn_dayclose);
        LinearLayout btnClose = (LinearLayout) findViewById(R.id.dil_ad_btn_close);

        Intent w_intent = getIntent();
         link = w_intent.getStringExtra("link");
        imgsrc = w_intent.getStringExtra("imgsrc");
         num = w_intent.getIntExtra("num",100);

        // NetworkImageView fetches imgsrc through the app's shared Volley ImageLoader.
        imgAD2.setImageUrl(imgsrc, m_volleyImageLoader);

        btnOneDayClose.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                SharedPreferences w_sp = getSharedPreferences("UserInfo", MODE_PRIVATE);
                Editor w_editor = w_sp.edit();

                // Only the day of the month is stored, for example 7 on the 7th, under a key such
                // as AD_OneDayCheck3 for popup 3; month and year are not saved.
                long time = System.currentTimeMillis();
                SimpleDateFormat  dayTime = new SimpleDateFormat("dd");
                String nowTime = dayTime.format(new Date(time));

                w_editor.putInt("AD_OneDayCheck"+num,Integer.parseInt(nowTime));

                // commit writes synchronously, so the value is saved before the activity closes.
                w_editor.commit();

                PopupActivity.this.finish();
            }
        });

        btnClose.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                PopupActivity.this.finish();
            }
        });

        imgAD2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // String.valueOf turns a null link into the text "null", so these contains checks
                // never throw on a missing extra.
                if (String.valueOf(link).contains("market://")) {
                    PopupActivity.this.finish();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(link))));
                } else if (String.valueOf(link).length()>0 && link != null) {
                    if (String.valueOf(link).contains("javascript:window.Android.ShowShop();")) {
                        PopupActivity.this.finish();
                        Intent w_intent = new Intent(PopupActivity.this, ShopEventActivity.class);
                        // NEW_TASK is added because the popup finishes itself just before starting
                        // the shop screen.
                        w_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(w_intent);
                    }else if(String.valueOf(link).contains("javascript:window.Android.EventShop();")){
                        PopupActivity.this.finish();
                        Intent w_intent = new Intent(PopupActivity.this, RaffleActivity.class);
                        w_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(w_intent);
                    } else {
                        Log.d("tag1", "그외");
                        PopupActivity.this.finish();
                        Intent w_intent = new Intent(PopupActivity.this, WebViewActivity.class);
                        // Any other link, such as an http URL, is handed to WebViewActivity under
                        // the URL extra.
                        w_intent.putExtra("URL", String.valueOf(link));
                        startActivity(w_intent);
                    }
                } else {
                    Log.d("tag1", "공백");
                }
            }
        });
    }
}
