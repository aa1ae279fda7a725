/*
 * Lets the user attach one photo, enter a title, body text and category, then posts it with two
 * server calls: the image file is uploaded first, and the returned file URL is passed to
 * createPhotalk. The picker dialog calls back into onDPC_Galley or onDPC_Camera, which start
 * another activity for a result. onActivityResult then sets m_strImageFileName and shows a
 * preview. On API 23 and up, gallery and camera results first go through an external crop activity
 * that writes to a file whose path is kept in m_strCropFilePath. The field uriCameraImage carries
 * the current image Uri between these steps, and m_ClickCheck blocks repeated OK presses while a
 * post is in progress.
 */
package com.melrazo.chat.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.network.Net.OnResponseListener;
import com.melrazo.chat.network.Net.ResponseResult;
import com.melrazo.chat.network.Net.UploadFileResult;
import com.melrazo.chat.ui.fragment.PicChoiceDialogFragment;
import com.melrazo.chat.util.Util;
import com.igaworks.IgawCommon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Screen for composing a photo post; it receives the picker dialog's choice through
 * OnDialogPicChoiceListener.
 */
public class PhotoWritingActivity extends FragmentActivity implements  PicChoiceDialogFragment.OnDialogPicChoiceListener {

    private String                 TAG                     = "WritingActivity";
    private ApplicationSetting     m_app                   = null;

    /**
     * Uri of the image being handled. It is first the camera output target or the picked gallery
     * item, and cropImage then replaces it with the crop output Uri, so onActivityResult reads
     * whichever step set it last.
     */
    private Uri        uriCameraImage;
    private RelativeLayout m_Rl_ImageBox;
    private ImageView m_Image;
    private EditText m_Et_Content,photo_title;
    private ImageView      m_btn_ImageChoice,m_btn_ImageDel;

    private ImageView m_btn_Ok;
    /**
     * Local file path that will be uploaded; null or empty means no image is attached, and
     * uploadImgae refuses to post in that case.
     */
    private String                 m_strImageFileName       = null;
    /**
     * Plain file path of the crop output, set in cropImage and copied into m_strImageFileName when
     * the IMAGE_CROP result arrives.
     */
    private String                 m_strCropFilePath        = null;

    private Spinner photo_spinner;

    /**
     * Spinner position 0 to 3, matching the order in which the four labels are added in init; it
     * is sent to the server as the category.
     */
    private int w_category =0;

    /**
     * Request codes that let onActivityResult tell apart results from the gallery, the camera and
     * the crop activity.
     */
    private final static int          IMAGE_GALLERY             = 10000;
    private final static int          IMAGE_CAMERA              = 10001;
    private final static int          IMAGE_CROP                = 10002;

    private PicChoiceDialogFragment m_PicChoiceDialogFragment;

    /**
     * True while OK may be pressed; it is cleared on the first press and set again on every
     * validation failure and on every server response.
     */
    private boolean m_ClickCheck = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // When the activity is recreated from saved state, it finishes and restarts IntroActivity
        // with CLEAR_TOP instead of restoring the form; the rest of onCreate still runs because
        // finish only schedules the close.
        if(savedInstanceState != null){
            finish();
            m_app = (ApplicationSetting)getApplicationContext();
            Intent MainIntent = new Intent(this, IntroActivity.class);
            MainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(MainIntent);
        }
        // Passing null keeps FragmentActivity from restoring saved fragment state, such as a
        // showing picker dialog.
        super.onCreate(null);
        setContentView(R.layout.activity_photowriting);

        m_app = (ApplicationSetting) getApplicationContext();

        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        IgawCommon.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IgawCommon.endSession(); // 세션 종료 시 호출한다.
    }

    private void init() {
        m_Et_Content = (EditText)findViewById(R.id.writing_ph_content);
        m_Rl_ImageBox = (RelativeLayout)findViewById(R.id.writing_ph_imgebox);
        m_Image = (ImageView) findViewById(R.id.writing_ph_image);
        m_btn_ImageDel = (ImageView) findViewById(R.id.writing__ph_btn_del);
        m_btn_ImageChoice = (ImageView) findViewById(R.id.witing_btn_ph_imgchoice);
        m_btn_Ok = (ImageView) findViewById(R.id.witing_btn_ph_ok);

        photo_title = (EditText)findViewById(R.id.photo_title);
        photo_spinner=(Spinner)findViewById(R.id.photo_spinner);

        // The order of these four labels defines the category numbers 0 to 3 stored in w_category.
        ArrayList<String> language = new ArrayList<String>();
        language.add(getString(R.string.photalk));
        language.add(getString(R.string.funny));
        language.add(getString(R.string.self));
        language.add(getString(R.string.Etc));

        ArrayAdapter<String> arrAdpAge = new ArrayAdapter<String>(this, R.layout.spinner_main_item, language);

        arrAdpAge.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        photo_spinner.setAdapter(arrAdpAge);

        m_PicChoiceDialogFragment = PicChoiceDialogFragment.newInstance(this);
        // The dialog cannot be dismissed with back or an outside touch, so it closes only through
        // one of its own options.
        m_PicChoiceDialogFragment.setCancelable(false);

        photo_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                w_category = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        m_btn_ImageChoice.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                m_PicChoiceDialogFragment.show(getSupportFragmentManager());
            }
        });

        m_btn_ImageDel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the path is cleared and the preview hidden; the file on disk is left in
                // place, and a later post is refused until a new image is chosen.
                m_strImageFileName = null;
                m_Rl_ImageBox.setVisibility(View.GONE);

            }
        });

        m_btn_Ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guard against double taps: a second press is ignored until the current attempt
                // re-enables the button.
                if(m_ClickCheck){
                    m_ClickCheck = false;
                    uploadImgae();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int p_RequestCode, int p_ResultCode, Intent p_data) {
        // Any exception in the branches below, for example a null p_data from a result, ends in
        // the generic no-image toast.
        try
        {
            if (p_ResultCode == RESULT_OK && p_RequestCode == IMAGE_GALLERY) // 갤러리
            {
                // On API 23 and up, the picked Uri is only stored and handed to cropImage; the
                // preview is set later in the IMAGE_CROP branch.
                if(Build.VERSION.SDK_INT>=23){
                    uriCameraImage = p_data.getData();
                    cropImage();
                }else{
                    Uri w_uri = p_data.getData();
                    // Below API 23, the content Uri is resolved to a file path; null means it
                    // could not be mapped to a local file.
                    String w_strPath = Util.getPath(this, w_uri);

                    if (w_strPath == null)
                    {
                        Toast.makeText(this, R.string.message_no_image, Toast.LENGTH_LONG).show();
                    }else
                    {
                        try
                        {
                            // Util loads the file with orientation correction, called with 100,
                            // 100 as its size arguments, and getImageFilePath supplies the path
                            // that will be uploaded.
                            Bitmap w_bmpGallery = Util.loadOrientationAdjustedBitmap(w_strPath, 100, 100);

                            m_strImageFileName = Util.getImageFilePath(w_bmpGallery);
                            m_Image.setImageBitmap(w_bmpGallery);
                            m_Rl_ImageBox.setVisibility(View.VISIBLE);
                        } catch (Exception e)
                        {}
                    }
                }
            } else if(p_ResultCode == RESULT_OK && p_RequestCode == IMAGE_CAMERA){
                // On API 23 and up, the captured file goes to the crop activity. The media scan
                // then runs on uriCameraImage as cropImage has just reassigned it.
                if(Build.VERSION.SDK_INT>=23) {
                    cropImage();
                    MediaScannerConnection.scanFile(this, new String[]{uriCameraImage.getPath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                }else{
                    String w_strPath = Util.getPath(this, uriCameraImage);
                    BitmapFactory.decodeFile(w_strPath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inSampleSize 4 decodes at a quarter of each dimension, so a 4000x3000
                    // capture becomes 1000x750 and uses one sixteenth of the memory.
                    options.inSampleSize = 4;
                    Bitmap w_bmpGallery = BitmapFactory.decodeFile(w_strPath, options);

                    String w_ImageName = Util.getImageFilePath(w_bmpGallery);

                    // If Util gives no path, the bitmap is written at JPEG quality 100 to the temp
                    // folder under the current millisecond count plus .jpg; on failure a camera
                    // toast is shown and the result is dropped.
                    if(w_ImageName == null){
                        w_ImageName = Util.getTempFolderPath() + String.format("%d.jpg", System.currentTimeMillis());

                        try
                        {
                            File w_file = new File(w_ImageName);
                            w_file.createNewFile();

                            FileOutputStream w_out = new FileOutputStream(w_file);
                            w_bmpGallery.compress(Bitmap.CompressFormat.JPEG, 100, w_out);

                            w_out.flush();
                            w_out.close();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            Toast.makeText(this, R.string.message_no_camera, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    try
                    {
                        m_Image.setImageBitmap(w_bmpGallery);
                        m_Rl_ImageBox.setVisibility(View.VISIBLE);
                    } catch (Exception e)
                    {}

                    // The original camera file is deleted only after the new path is stored,
                    // because the upload uses the copy.
                    m_strImageFileName = w_ImageName;
                    File file = new File(uriCameraImage.getPath());
                    if (file.exists() == true)
                    {
                        file.delete();
                    }
                }
            }else if(p_ResultCode == RESULT_OK && p_RequestCode == IMAGE_CROP){
                // The upload path comes from m_strCropFilePath, while the preview bitmap is read
                // through uriCameraImage, which cropImage pointed at the same crop output.
                m_strImageFileName = m_strCropFilePath;
                Bitmap bitmap = null;

                try {
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uriCameraImage);

                } catch (IOException e) {
                    e.printStackTrace();
                }
                // extractThumbnail scales and center-crops to 128x128 for the preview box.
                Bitmap photo =ThumbnailUtils.extractThumbnail(bitmap,128,128);
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG,100,bs);

                m_Image.setImageBitmap(photo);
                m_Rl_ImageBox.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.message_no_image), Toast.LENGTH_LONG).show();
        }
    }

    private void uploadImgae()
    {
        // Checks run in order: title, then body, then image. Each failure shows its own toast and
        // sets m_ClickCheck back to true so the user can retry.
        if(photo_title.getText().length()>0){
            if(m_Et_Content.getText().length() > 0){
                if(m_strImageFileName == null || m_strImageFileName.isEmpty()){
                    Toast.makeText(this, getString(R.string.photo_none), Toast.LENGTH_LONG).show();
                    m_ClickCheck=true;
                }else{
                    // Step one of posting: the file is uploaded under the current user's id, and
                    // only on success does setWriting create the post with the returned URL and
                    // the chosen category.
                    m_app.getWeb().uploadFile(PhotoWritingActivity.this, m_app.getMe().UserId, m_strImageFileName, 0, new OnResponseListener() {
                        @Override
                        public void onSuccess(ResponseResult p_result) {
                            UploadFileResult w_result = (UploadFileResult) p_result;
                            setWriting(w_result.FileUrl,w_category);
                            }
                        @Override
                        public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                            // The server error message is treated as a string resource name. An
                            // unknown name yields id 0, and the message text is shown as is.
                            int serverErrCode= getResources().getIdentifier(p_strErrorMsg,"string",getPackageName());
                            Toast.makeText(PhotoWritingActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg,Toast.LENGTH_LONG).show();
                            // On upload failure, the image is detached and the preview hidden, so
                            // the user has to pick a photo again before retrying.
                            m_strImageFileName = null;
                            m_Rl_ImageBox.setVisibility(View.GONE);
                            m_ClickCheck=true;
                        }
                    });
                }
                // The path string was already passed to uploadFile as an argument, so clearing the
                // field here does not affect the upload in progress.
                m_strImageFileName = null;
            }else{
                Toast.makeText(this, getString(R.string.profile_wr_content_hint), Toast.LENGTH_LONG).show();
                m_ClickCheck=true;
            }
        }else{
            Toast.makeText(this, getString(R.string.photo_title_none), Toast.LENGTH_LONG).show();
            m_ClickCheck=true;
        }
    }

    private void setWriting(String p_ImageUrl,int w_category) {

        // An empty body is sent as a single space and an empty title as an empty string.
        String w_content = " ";
        String w_title = "";

        if (!m_Et_Content.getText().toString().isEmpty()) {
            w_content = m_Et_Content.getText().toString();
        }

        if(!photo_title.getText().toString().isEmpty()){
            w_title= photo_title.getText().toString();
        }

        Log.d("포톡",w_content+ " "+w_title+ " "+p_ImageUrl+ " "+w_category);

        // Step two of posting: on success it returns RESULT_OK to the caller and closes the
        // screen; on failure it shows the resolved message and re-enables OK, keeping the typed
        // text.
        m_app.getWeb().createPhotalk(PhotoWritingActivity.this, m_app.getMe().UserId, w_title, w_category, w_content, p_ImageUrl, new OnResponseListener() {
            @Override
            public void onSuccess(ResponseResult p_result) {

                Toast.makeText(PhotoWritingActivity.this, R.string.profile_wr_writing_success, Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                m_ClickCheck=true;
                finish();

            }

            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode= getResources().getIdentifier(p_strErrorMsg,"string",getPackageName());
                Toast.makeText(PhotoWritingActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg,Toast.LENGTH_LONG).show();
                m_ClickCheck=true;
            }
        });
    }

    @Override
    public void onDPC_Galley() {
        if(Build.VERSION.SDK_INT >= 23){
            Intent intent = new Intent( Intent.ACTION_PICK);
            intent.setType(android.provider.MediaStore.Images.Media.CONTENT_TYPE);
            startActivityForResult(intent, IMAGE_GALLERY);
        }else{
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, IMAGE_GALLERY);
        }
    }

    @Override
    public void onDPC_Camera() {
        // On API 23 and up, the camera output is a FileProvider content Uri, because file Uris
        // cannot be handed to another app on newer versions; if the file cannot be created,
        // nothing is launched.
        if(Build.VERSION.SDK_INT >= 23){
            uriCameraImage = createImageFile();
            if(uriCameraImage != null) {
                Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCameraImage);
                startActivityForResult(intent, IMAGE_CAMERA);
            }
        }else{
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Below API 23, the capture goes to the root of external storage as tmp_ plus the
            // current milliseconds plus .jpg, passed as a file Uri.
            String url = "tmp_"+String.valueOf(System.currentTimeMillis())+".jpg";
            uriCameraImage = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCameraImage);
            startActivityForResult(intent, IMAGE_CAMERA);
        }
    }
    private Uri createImageFile() {
        // HHmmss gives a prefix such as IP140509_ at 14:05:09; createTempFile appends a unique
        // part and .jpg, so files taken in the same second do not collide.
        String timeStamp =new SimpleDateFormat("HHmmss").format(new Date());
        String imageFileName = "IP"+timeStamp+"_";
        File image = null;
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/0/DCIM/Camerast/");
        if(!storageDir.exists()){
            storageDir.mkdirs();
        }
        try {
            image = File.createTempFile(imageFileName,  ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (image == null) {
            return null;
        }
        // The authority is DEBUG_MAIN_TAG plus .provider, and getUriForFile throws if no
        // FileProvider covers that authority and folder. The field is also set here as well as
        // returned.
        uriCameraImage = FileProvider.getUriForFile(this, ApplicationSetting.DEBUG_MAIN_TAG + ".provider", image);
        return uriCameraImage;
    }

    /**
     * Same naming as createImageFile, but in the DCIM/Camera folder; it returns the File itself,
     * or null if it cannot be created.
     */
    private File createImageFile2() {
        String timeStamp =new SimpleDateFormat("HHmmss").format(new Date());
        String imageFileName = "IP"+timeStamp+"_";
        File image = null;
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/0/DCIM/Camera/");
        if(!storageDir.exists()){
            storageDir.mkdirs();
        }
        try {
            image = File.createTempFile(imageFileName,  ".jpg", storageDir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return image;
    }

    private void cropImage() {
        try {
            // The crop activity is found by querying for this action. If no app handles it,
            // list.get(0) throws and the catch shows the no-image toast.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(uriCameraImage, "image/*");
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
            // The first handler gets read and write access to the source image Uri before that Uri
            // is replaced below.
            this.grantUriPermission(list.get(0).activityInfo.packageName, uriCameraImage, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("crop", "true");
            // Asks for a 4:3 crop frame, with scaling allowed.
            intent.putExtra("aspectX", 4); // 얼마나 잘라낼건가
            intent.putExtra("aspectY", 3);
            intent.putExtra("scale", true);

            // A fresh file is created for the crop result; its content Uri becomes the new
            // uriCameraImage and its plain path is kept for upload.
            final File croppedFileName = createImageFile2();
            final File folder = new File(Environment.getExternalStorageDirectory() + "/0/DCIM/Camera/");
            final File tempFile = new File(folder.toString(), croppedFileName.getName());
            uriCameraImage= FileProvider.getUriForFile(this, ApplicationSetting.DEBUG_MAIN_TAG + ".provider",tempFile);
            m_strCropFilePath = tempFile.getPath();

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // return-data false with EXTRA_OUTPUT asks the cropper to write into the file rather
            // than return a bitmap in the result Intent.
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCameraImage);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

            // The copy is aimed explicitly at the first resolved activity, so no chooser appears,
            // and that package is also granted access to the output Uri.
            Intent i = new Intent(intent);
            ResolveInfo res = list.get(0);


            this.grantUriPermission(res.activityInfo.packageName, uriCameraImage, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));

            startActivityForResult(i, IMAGE_CROP);
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.message_no_image), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
