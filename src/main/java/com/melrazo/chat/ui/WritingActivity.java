/*
 * Builds a post from the text box and an optional picture, then sends it in two steps. The picture
 * file is uploaded first and the address it returns is passed to createPost; without a picture, a
 * single space is passed instead. A picture comes from the gallery or the camera through the
 * choice dialog, and is redrawn upright and sampled down into a new file whose path is kept until
 * the post is sent or the picture removed. m_ClickCheck stays false from the tap until a failure
 * or until the screen closes.
 */
package com.melrazo.chat.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.fragment.PicChoiceDialogFragment;
import com.melrazo.chat.util.Util;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes a profile/community post (Net.createPost) with an optional photo, uploaded first with
 * Net.uploadFile type 0. Started for result 101 by ProfileFragment and CommunityFragment; answers
 * RESULT_OK once the post is created.
 */
public class WritingActivity extends FragmentActivity implements PicChoiceDialogFragment.OnDialogPicChoiceListener {

    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera shot.
     */
    private static final int IMAGE_GALLERY = 10000;
    private static final int IMAGE_CAMERA = 10001;

    private ApplicationSetting m_app = null;

    private EditText m_Et_Content;
    private View m_ImageBox;
    private ImageView m_Image;

    private PicChoiceDialogFragment m_PicChoiceDialogFragment;

    /**
     * The camera's output file while the camera runs.
     */
    private File m_fileCamera = null;

    /**
     * Path of the photo to upload; null means the post has no photo.
     */
    private String m_strImageFileName = null;

    /**
     * Guards against double submission while the upload or the post request runs.
     */
    private boolean m_ClickCheck = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_writing);

        m_app = (ApplicationSetting) getApplicationContext();

        // The camera app can run long enough for this activity to be destroyed; the saved path
        // lets onActivityResult still find the picture.
        if (savedInstanceState != null) {
            String w_strCamera = savedInstanceState.getString("camera_file");
            if (w_strCamera != null) m_fileCamera = new File(w_strCamera);
        }

        m_Et_Content = (EditText) findViewById(R.id.wr_et_content);
        m_ImageBox = findViewById(R.id.wr_fl_imagebox);
        m_Image = (ImageView) findViewById(R.id.wr_img_image);

        m_PicChoiceDialogFragment = PicChoiceDialogFragment.newInstance(this);
        // With setCancelable(false), back and outside taps do not dismiss the dialog.
        m_PicChoiceDialogFragment.setCancelable(false);

        findViewById(R.id.wr_btn_imgchoice).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                m_PicChoiceDialogFragment.show(getSupportFragmentManager());
            }
        });

        findViewById(R.id.wr_btn_imgdel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the path is dropped; the file that makeUploadImage wrote stays on disk.
                m_strImageFileName = null;
                m_ImageBox.setVisibility(View.GONE);
            }
        });

        findViewById(R.id.wr_btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_ClickCheck) {
                    m_ClickCheck = false;
                    uploadImage();
                }
            }
        });
    }

    private void uploadImage() {
        // An empty text stops here before any upload, and the guard is released so that the user
        // can try again.
        if (m_Et_Content.getText().toString().trim().isEmpty()) {
            Toast.makeText(this, R.string.profile_wr_content_hint, Toast.LENGTH_LONG).show();
            m_ClickCheck = true;
            return;
        }

        if (m_strImageFileName == null) {
            // A single space stands for "no image" on the server.
            setWriting(" ");
            return;
        }

        // A false result means no request was started; the toast and the guard reset below handle
        // that case.
        boolean w_bStarted = m_app.getWeb().uploadFile(this, m_app.getMe().UserId, m_strImageFileName, 0, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Net.UploadFileResult w_result = (Net.UploadFileResult) p_result;
                // The upload's returned address becomes the post's image, which chains the two
                // requests.
                setWriting(w_result.FileUrl);
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                toastServerMsg(WritingActivity.this, p_strErrorMsg);
                m_ClickCheck = true;
            }
        });
        if (!w_bStarted) {
            Toast.makeText(this, R.string.message_no_file, Toast.LENGTH_LONG).show();
            m_ClickCheck = true;
        }
    }

    private void setWriting(String p_ImageUrl) {
        // The text is sent untrimmed, although only its trimmed form was checked.
        m_app.getWeb().createPost(this, m_app.getMe().UserId, m_Et_Content.getText().toString(), p_ImageUrl, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Toast.makeText(WritingActivity.this, R.string.profile_wr_writing_success, Toast.LENGTH_LONG).show();
                // The result carries no data, only RESULT_OK.
                setResult(RESULT_OK, new Intent());
                finish();
            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                toastServerMsg(WritingActivity.this, p_strErrorMsg);
                m_ClickCheck = true;
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore in onCreate, so the camera's output file is kept across
        // recreation.
        if (m_fileCamera != null) outState.putString("camera_file", m_fileCamera.getPath());
    }

    @Override
    public void onDPC_Galley() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        try {
            startActivityForResult(intent, IMAGE_GALLERY);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.message_no_image, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDPC_Camera() {
        // Kept in a field because the camera returns no path; onActivityResult reads the picture
        // from this file.
        m_fileCamera = newUploadFile();
        Intent w_intent = newCameraIntent(this, m_fileCamera);
        if (w_intent == null) {
            Toast.makeText(this, R.string.message_no_imgfile, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            startActivityForResult(w_intent, IMAGE_CAMERA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.message_no_camera, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int p_RequestCode, int p_ResultCode, Intent p_data) {
        super.onActivityResult(p_RequestCode, p_ResultCode, p_data);
        // A cancelled pick or shot leaves the current picture as it was.
        if (p_ResultCode != RESULT_OK) return;

        String w_strPath = null;
        if (p_RequestCode == IMAGE_GALLERY && p_data != null) {
            // Util.getPath turns the gallery's content address into a file path, and
            // makeUploadImage writes a resized copy, so the original picture is left untouched.
            w_strPath = makeUploadImage(Util.getPath(this, p_data.getData()));
        } else if (p_RequestCode == IMAGE_CAMERA && m_fileCamera != null) {
            w_strPath = makeUploadImage(m_fileCamera.getPath());
            // The camera's full-size file is deleted once the copy has been attempted, whether or
            // not the copy succeeded.
            m_fileCamera.delete();
            m_fileCamera = null;
        } else {
            return;
        }

        // null means the source could not be read or the copy could not be written; the earlier
        // picture, if any, stays selected.
        if (w_strPath == null) {
            Toast.makeText(this, R.string.message_no_image, Toast.LENGTH_LONG).show();
            return;
        }
        m_strImageFileName = w_strPath;
        // Decodes the resized copy for the preview, which is at most about 1000x1000 pixels.
        m_Image.setImageBitmap(BitmapFactory.decodeFile(w_strPath));
        m_ImageBox.setVisibility(View.VISIBLE);
    }

    //---------------------------------------------------------------------------------------------
    //  Photo helpers, also used by ProfileEditFragment
    //---------------------------------------------------------------------------------------------

    /**
     * A new empty JPEG file in the app's image folder (Util.getTempFolderPath, the folder that
     * Net.uploadFile reads from on API 23 and later), or null.
     */
    public static File newUploadFile() {
        try {
            // Example: at 14:05:09 the prefix is "IP140509_". createTempFile adds a unique number
            // before ".jpg", so two files made in the same second do not clash.
            String w_strName = "IP" + new SimpleDateFormat("HHmmss", Locale.US).format(new Date()) + "_";
            return File.createTempFile(w_strName, ".jpg", new File(Util.getTempFolderPath()));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An ACTION_IMAGE_CAPTURE intent that writes into p_file through the app's FileProvider, or
     * null if there is no file.
     */
    public static Intent newCameraIntent(Context p_context, File p_file) {
        if (p_file == null) return null;
        // The authority is the package name plus ".provider".
        Uri w_uri = FileProvider.getUriForFile(p_context, ApplicationSetting.DEBUG_MAIN_TAG + ".provider", p_file);
        Intent w_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        w_intent.putExtra(MediaStore.EXTRA_OUTPUT, w_uri);
        // These flags let the camera app write through the content address without any storage
        // permission of its own.
        w_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return w_intent;
    }

    /**
     * Saves the picture at p_strPath, upright and sampled down to about 1000x1000, as a new JPEG
     * in the image folder; returns that file's path, or null.
     */
    public static String makeUploadImage(String p_strPath) {
        // Both limits are 1000, which is how the preview and the upload stay near 1000x1000.
        return Util.getImageFilePath(Util.loadOrientationAdjustedBitmap(p_strPath, 1000, 1000));
    }

    /**
     * The server answers a string-resource name; a text that names no resource is shown as it is.
     */
    public static void toastServerMsg(Context p_context, String p_strErrorMsg) {
        // getIdentifier returns 0 when no string resource has that name. For example, a server
        // text "network_error" shows the app's translated string if one exists under that name,
        // and otherwise the raw text.
        int serverErrCode = p_context.getResources().getIdentifier(p_strErrorMsg, "string", p_context.getPackageName());
        Toast.makeText(p_context, serverErrCode != 0 ? p_context.getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
    }
}
