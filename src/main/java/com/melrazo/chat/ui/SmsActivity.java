/*
 * Lists the device's contact phone numbers and turns a tap into an SMS invitation. Contacts are
 * read only after READ_CONTACTS is granted, either at once in onCreate or in the permission
 * callback; a refusal closes the screen. A tap sends the number's digits and the user's id to
 * Net.checkSmsKey. The roomUrl in the answer goes into the body of an SMS intent addressed to that
 * number.
 */
package com.melrazo.chat.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.ListView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.adapter.SmsListAdapter;
import com.melrazo.chat.data.SmsListInfo;
import com.melrazo.chat.network.Net;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Invite by SMS: lists the phone's contacts; a tap asks the server for this user's invitation key
 * for that number (Net.checkSmsKey, "getAddressPromoteKey") and opens the SMS app with an
 * invitation that carries the key.
 */
public class SmsActivity extends FragmentActivity implements SmsListAdapter.OnSmsListListener {

    /**
     * The request code checked in onRequestPermissionsResult; callbacks with any other code are
     * ignored.
     */
    private static final int REQ_CONTACTS = 1;

    private ApplicationSetting m_app = null;

    /**
     * The adapter holds this same list, so loadContacts fills it in place and then notifies the
     * adapter.
     */
    private ArrayList<SmsListInfo> m_arrSmsListInfo = new ArrayList<SmsListInfo>();
    private SmsListAdapter m_SmsListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_invite);

        m_app = (ApplicationSetting) getApplicationContext();

        ListView w_list = (ListView) findViewById(R.id.sms_list);
        w_list.setEmptyView(findViewById(R.id.sms_txt_empty));
        m_SmsListAdapter = new SmsListAdapter(this, m_arrSmsListInfo, this);
        w_list.setAdapter(m_SmsListAdapter);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, REQ_CONTACTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int p_RequestCode, String[] p_Permissions, int[] p_GrantResults) {
        super.onRequestPermissionsResult(p_RequestCode, p_Permissions, p_GrantResults);
        if (p_RequestCode != REQ_CONTACTS) return;

        // An empty result array, which is given when the request is cancelled, counts as a
        // refusal.
        if (p_GrantResults.length > 0 && p_GrantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        } else {
            Toast.makeText(this, getString(R.string.app_permission), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Every contact phone number once, sorted by name.
     */
    private void loadContacts() {
        // Cleared first so that loading again does not add duplicate rows.
        m_arrSmsListInfo.clear();
        HashSet<String> w_setNumbers = new HashSet<String>();

        // Only the name and number columns are requested, sorted by display name, so indices 0 and
        // 1 below follow this projection.
        Cursor w_cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        if (w_cursor != null) {
            try {
                while (w_cursor.moveToNext()) {
                    String w_strName = w_cursor.getString(0);
                    String w_strNumber = w_cursor.getString(1);
                    // Duplicates are matched on the exact text: "+1 555" and "+1555" are both
                    // kept, while a second "+1 555" is skipped.
                    if (w_strNumber == null || !w_setNumbers.add(w_strNumber)) continue;
                    // A contact with no name is shown under its number.
                    m_arrSmsListInfo.add(new SmsListInfo(w_strName != null ? w_strName : w_strNumber, w_strNumber));
                }
            } finally {
                w_cursor.close();
            }
        }
        m_SmsListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSms_Click(final String p_PhoneNumber) {
        // Digits only: the number travels unencoded in the request path.
        final String w_strPhone = p_PhoneNumber.replaceAll("[^0-9]", "");
        // A number with no digits sends no request.
        if (w_strPhone.isEmpty()) return;

        m_app.getWeb().checkSmsKey(this, m_app.getMe().UserId, w_strPhone, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                // The answer comes as a GetVideoUrl result; its roomUrl is the link put into the
                // message.
                Net.GetVideoUrl w_result = (Net.GetVideoUrl) p_result;

                Toast.makeText(SmsActivity.this, getString(R.string.scr_sms_invite_ok, p_PhoneNumber), Toast.LENGTH_LONG).show();

                // The smsto: address keeps "+" as well as digits, so "+1 (555) 010" becomes
                // "+1555010".
                Intent w_intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + p_PhoneNumber.replaceAll("[^0-9+]", "")));
                w_intent.putExtra("sms_body", getString(R.string.scr_sms_invite_body, w_result.roomUrl));
                // If no app handles the intent, nothing more happens; the success toast has
                // already been shown.
                try {
                    startActivity(w_intent);
                } catch (ActivityNotFoundException e) {
                }
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                WritingActivity.toastServerMsg(SmsActivity.this, p_strErrorMsg);
            }
        });
    }
}
