/*
 * A post composer taking text and an optional image. The image comes from the gallery or the
 * camera, chosen through PicChoiceDialogFragment. On Android M and later, the picked or captured
 * image goes through a system crop activity that writes to a FileProvider file. Below M it is
 * decoded at reduced size and its file path is kept directly. On OK, a chosen image is uploaded
 * first and createChat is called with the returned URL; a text-only post uses " " as the URL.
 * m_ClickCheck blocks repeat taps until the server answers, and a successful post returns
 * RESULT_OK and finishes.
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
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melrazo.chat.ApplicationSetting;
import com.melrazo.chat.R;
import com.melrazo.chat.network.Net;
import com.melrazo.chat.ui.fragment.PicChoiceDialogFragment;
import com.melrazo.chat.util.Util;
import com.igaworks.IgawCommon;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 프로파일 글쓰기 화면
 *
 *
 */
public class ChatWritingActivity extends FragmentActivity implements PicChoiceDialogFragment.OnDialogPicChoiceListener
{

    private String TAG = "WritingActivity";
    private ApplicationSetting m_app = null;

    /**
     * Request codes that tell onActivityResult which launched activity is answering: gallery,
     * camera or crop.
     */
    private static final int	IMAGE_GALLERY	= 10000;
    private static final int	IMAGE_CAMERA	= 10001;
    private static final int    IMAGE_CROP      = 10002;

    private ImageView		m_Image;			// 이미지
    private EditText        m_Et_Content;       // 글
    private RelativeLayout  m_Rl_ImageBox;      // 이미지 박스
    private ImageView       m_btn_ImageDel;     // 이미지 삭제
    private ImageView		m_btn_ImageChoice;	// 이미지 선택 view 보이기
    private ImageView		m_btn_Ok;	// 확인 버튼

    private PicChoiceDialogFragment m_PicChoiceDialogFragment;	// 사진 선택
    /**
     * Shared between steps. It holds the gallery result or camera target URI, then cropImage
     * replaces it with the crop output URI, which the IMAGE_CROP branch reads.
     */
    private Uri	uriCameraImage;
    /**
     * The file path of the crop output, set in cropImage and copied into m_strImageFileName when
     * the crop succeeds.
     */
    private String m_strCropFilePath = null;

    /**
     * The local path of the image to upload. Null or empty means uploadImgae posts text only.
     */
    private String              m_strImageFileName 	= null;

    /**
     * False while an upload or post is in flight. It is set back to true on each failure, on the
     * empty-text check and on success.
     */
    private boolean             m_ClickCheck        = true;         // 클릭 체크


    //-------------------------------------------------------------------------------------------------
    //	생성자
    //-------------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // When the activity is recreated from saved state, it finishes and restarts IntroActivity
        // with CLEAR_TOP instead of restoring the draft.
        if(savedInstanceState != null) {
            finish();

            m_app = (ApplicationSetting)getApplicationContext();

            Intent intent = new Intent(this, IntroActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // Passing null skips restoring saved fragment state, such as the picture-choice dialog.
        super.onCreate(null);

        setContentView(R.layout.activity_chatwriting);

        m_app = (ApplicationSetting)getApplicationContext();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        init();
    }

    //---------------------------------------------------------------------------------------------------
    //  광고 유입 스크립트 [IGAWORKS]
    //---------------------------------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();
        IgawCommon.startSession(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IgawCommon.endSession();
    }
    //-------------------------------------------------------------------------------------------------
    //	초기화
    //-------------------------------------------------------------------------------------------------
    private void init(){
        m_Et_Content        = (EditText)findViewById(R.id.writing_et_content);
        m_Rl_ImageBox       = (RelativeLayout)findViewById(R.id.writing_imgebox);
        m_Image             = (ImageView)findViewById(R.id.writing_image);
        m_btn_ImageDel      = (ImageView) findViewById(R.id.writing_btn_del);
        m_btn_ImageChoice   = (ImageView) findViewById(R.id.witing_btn_imgchoice);
        m_btn_Ok            = (ImageView) findViewById(R.id.witing_btn_ok);

        // Created once. Its choices come back through onDPC_Galley and onDPC_Camera.
        m_PicChoiceDialogFragment = PicChoiceDialogFragment.newInstance(this);
        m_PicChoiceDialogFragment.setCancelable(false);

        m_btn_ImageChoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)  {
                m_PicChoiceDialogFragment.show(getSupportFragmentManager());
            }
        });

        m_btn_ImageDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With the path cleared, the next OK press takes the text-only branch of
                // uploadImgae.
                m_strImageFileName = null;
                m_Rl_ImageBox.setVisibility(View.GONE);
            }
        });

        m_btn_Ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the first tap proceeds. Later taps are ignored until a callback or the
                // validation check resets the flag.
                if(m_ClickCheck){
                    m_ClickCheck = false;
                    uploadImgae();
                }
            }
        });
    }
    //-------------------------------------------------------------------------------------------------
    //	onActivityResult ( 화면전환 후 콜백되는 곳 )
    //-------------------------------------------------------------------------------------------------
    @Override
    public void onActivityResult(int p_RequestCode, int p_ResultCode, Intent	p_data){
        try
        {
            //	-----------------------------------------------------
            //	갤러리
            if(p_ResultCode == RESULT_OK && p_RequestCode == IMAGE_GALLERY){


                String w_strPath = null;

                // On M and later the content URI is kept and sent to cropImage. Below M it is
                // resolved to a file path and decoded here.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    uriCameraImage = p_data.getData();
                    cropImage();
                }
                else {
                    Uri w_uri = p_data.getData();
                    w_strPath = Util.getPath(this, w_uri);

                    if (w_strPath == null) {
                        Toast.makeText(this, R.string.message_no_image, Toast.LENGTH_LONG).show();
                    } else {
                        try {
                            Bitmap w_bmpTmp = BitmapFactory.decodeFile(w_strPath);
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // inSampleSize 4 decodes at a quarter of the width and height. For
                            // example, a 4000x3000 image becomes 1000x750, one sixteenth of the
                            // pixels.
                            options.inSampleSize = 4;
                            Bitmap w_bmpGallery = BitmapFactory.decodeFile(w_strPath, options);

                            // The path returned by Util.getImageFilePath for the decoded bitmap
                            // becomes the file that uploadImgae sends.
                            m_strImageFileName = Util.getImageFilePath(w_bmpGallery);


                            m_Image.setImageBitmap(w_bmpGallery);
                            m_Rl_ImageBox.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }
                    }
                }
            }
            //	-----------------------------------------------------
            //	카메라
            else if(p_ResultCode == RESULT_OK && p_RequestCode == IMAGE_CAMERA){
                String w_strPath = null;

                // cropImage runs first and replaces uriCameraImage, so the path given to the media
                // scanner is the crop output's path.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    cropImage();

                    MediaScannerConnection.scanFile(this,
                            new String[] { uriCameraImage.getPath() }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {

                                }
                            });
                }
                else {

                    // Below M the camera wrote to the file URI that onDPC_Camera built, so the
                    // path is resolved from it.
                    w_strPath = Util.getPath(this, uriCameraImage);

                    Bitmap w_bmpTmp = BitmapFactory.decodeFile(w_strPath);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 4;
                    Bitmap w_bmpGallery = BitmapFactory.decodeFile(w_strPath, options);

                    String w_ImageName = Util.getImageFilePath(w_bmpGallery);

                    // If Util gives no path, the bitmap is saved here as a quality-100 JPEG named
                    // "<current millis>.jpg" in the temp folder. A write failure shows a toast and
                    // returns before any image state changes.
                    if (w_ImageName == null) {
                        w_ImageName = Util.getTempFolderPath() + String.format("%d.jpg", System.currentTimeMillis());

                        try {
                            File w_file = new File(w_ImageName);
                            w_file.createNewFile();

                            FileOutputStream w_out = new FileOutputStream(w_file);
                            w_bmpGallery.compress(Bitmap.CompressFormat.JPEG, 100, w_out);
                            w_out.flush();
                            w_out.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, R.string.message_no_camera, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    try
                    {
                        m_Image.setImageBitmap(w_bmpGallery);
                        m_Rl_ImageBox.setVisibility(View.VISIBLE);

                    } catch (Exception e) {
                    }

                    // Set only after a path is secured, so the upload uses either Util's path or
                    // the JPEG written above.
                    m_strImageFileName = w_ImageName;

                    // Deletes the capture file the camera wrote, once the decoded bitmap has been
                    // handled.
                    File file = new File(uriCameraImage.getPath());
                    if(file.exists()){
                        file.delete();
                    }
                }
            }
            else if(p_ResultCode == RESULT_OK && p_RequestCode == IMAGE_CROP ) {
                // cropImage kept the crop output's path, so this is the cropped file that will be
                // uploaded.
                m_strImageFileName = m_strCropFilePath;

                Bitmap bitmap = null;
                try {
                    // cropImage pointed uriCameraImage at the crop output, so this loads the
                    // cropped image. An IOException leaves bitmap null.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uriCameraImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A 128x128 preview thumbnail. The upload uses the cropped file's path, not this
                // bitmap.
                Bitmap photo = ThumbnailUtils.extractThumbnail(bitmap, 128, 128);
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 100, bs);

                m_Image.setImageBitmap(photo);
                m_Rl_ImageBox.setVisibility(View.VISIBLE);
            }
        }catch (Exception e) {
            // Any exception from the branches above, including a null intent, ends here with a
            // no-image toast.
            Toast.makeText(this, getString(R.string.message_no_image), Toast.LENGTH_LONG).show();
        }
    }
    //-------------------------------------------------------------------------------------------------
    //	uploadImgae
    //-------------------------------------------------------------------------------------------------
    private void uploadImgae(){
        // Image path: upload first, then setWriting with the returned FileUrl. m_ClickCheck stays
        // false until createChat answers.
        if(m_strImageFileName != null && !m_strImageFileName.isEmpty()){
            m_app.getWeb().uploadFile(this, m_app.getMe().UserId, m_strImageFileName, 0, new Net.OnResponseListener() {
                @Override
                public void onSuccess(Net.ResponseResult p_result) {
                    Net.UploadFileResult w_result = (Net.UploadFileResult)p_result;
                    setWriting(w_result.FileUrl);
                }

                @Override
                public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                    // The server message may name a string resource. A non-zero id shows the
                    // localized text; for example, an unknown name resolves to 0 and the raw
                    // message is shown.
                    int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                    Toast.makeText(ChatWritingActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                    // After a failed upload the image is dropped, so the next OK press posts text
                    // only, which requires text.
                    m_strImageFileName = null;
                    m_Rl_ImageBox.setVisibility(View.GONE);

                    m_ClickCheck        = true;         // 클릭 체크
                }
            });
        }
        else{
            // Without an image, text is required, and the flag is reset so the user can try again.
            if(m_Et_Content.getText().toString() == null || m_Et_Content.getText().toString().isEmpty()){
                Toast.makeText(this, R.string.profile_wr_content_hint, Toast.LENGTH_LONG).show();
                m_ClickCheck        = true;         // 클릭 체크
                return;
            }
            else {
                // A single space stands in as the image URL when no image is attached.
                setWriting(" ");
            }
        }
        // Cleared once the upload or post request has been issued. The upload callbacks do not
        // read this field, so a later tap needs the image chosen again.
        m_strImageFileName = null;
    }
    //-------------------------------------------------------------------------------------------------
    //	글쓰기
    //-------------------------------------------------------------------------------------------------
    private void setWriting(String p_ImageUrl){
        // The content defaults to a single space, which can only reach the server when an image
        // was uploaded.
        String w_content = " ";
        if(!m_Et_Content.getText().toString().isEmpty()){
            w_content = m_Et_Content.getText().toString();
        }

        m_app.getWeb().createChat(this, m_app.getMe().UserId, w_content, p_ImageUrl, new Net.OnResponseListener() {
            @Override
            public void onSuccess(Net.ResponseResult p_result) {
                Toast.makeText(ChatWritingActivity.this, R.string.profile_wr_writing_success, Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                // RESULT_OK tells the calling screen that a post was created.
                ChatWritingActivity.this.setResult(RESULT_OK, intent);
                m_ClickCheck        = true;         // 클릭 체크
                ChatWritingActivity.this.finish();
            }
            @Override
            public void onFailure(int p_ErrCode, String p_strErrorMsg) {
                int serverErrCode = getResources().getIdentifier(p_strErrorMsg, "string", getPackageName());
                Toast.makeText(ChatWritingActivity.this, serverErrCode != 0 ? getString(serverErrCode) : p_strErrorMsg, Toast.LENGTH_LONG).show();
                m_ClickCheck        = true;         // 클릭 체크
            }
        });
    }
    //-------------------------------------------------------------------------------------------------
    //	사용자 선택 갤러리
    //-------------------------------------------------------------------------------------------------
    @Override
    public void onDPC_Galley() {
        // Below M, GET_CONTENT returns a URI resolved to a path in onActivityResult. On M and
        // later, ACTION_PICK returns a content URI that is cropped.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, IMAGE_GALLERY);

        } else {
            // Intent to pick an image and return to this app.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("vnd.android.cursor.dir/image");
            startActivityForResult(intent, IMAGE_GALLERY);
        }
    }
    //-------------------------------------------------------------------------------------------------
    //	사용자 선택 카메라
    //-------------------------------------------------------------------------------------------------
    @Override
    public void onDPC_Camera() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {

            // On M and later the camera writes to a FileProvider URI. If the file cannot be
            // created this returns null and no camera is launched.
            uriCameraImage = createImageFile ();
            if(uriCameraImage != null)
            {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCameraImage);
                startActivityForResult(intent, IMAGE_CAMERA);
            }
        }
        else
        {
            // M 보다 낮은 버전
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Below M the capture goes to a file URI at the external storage root, named
            // "tmp_<millis>.jpg".
            String url = "tmp_" + String.valueOf(System.currentTimeMillis()) + ".jpg";
            uriCameraImage = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), url));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uriCameraImage);
            startActivityForResult(intent, IMAGE_CAMERA);
        }
    }
    //-------------------------------------------------------------------------------------------------
    //	파일 동적 생성
    //-------------------------------------------------------------------------------------------------
    private Uri createImageFile()
    {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("HHmmss") .format(new Date());
        // File.createTempFile adds a generated number between prefix and suffix. For example,
        // HHmmss 142530 gives IP142530_<number>.jpg, so same-second calls still get distinct
        // files.
        String imageFileName = "IP" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/0/DCIM/Camerast/");
        if(!storageDir.exists() )
            storageDir.mkdirs();

        File image = null;
        try
        {
            image = File.createTempFile(imageFileName,  /* 접두사 */
                    ".jpg",         /* 접미사 */
                    storageDir      /* 폴더 */
            );

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // The authority is DEBUG_MAIN_TAG plus ".provider", which must match the FileProvider
        // declared for the app.
        uriCameraImage = FileProvider.getUriForFile(this, ApplicationSetting.DEBUG_MAIN_TAG + ".provider", image);

        return uriCameraImage;
    }

    /**
     * Same naming as createImageFile, but in the Camera folder, and it returns the File itself. It
     * returns null if creation fails.
     */
    private File createImageFile2() {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("HHmmss") .format(new Date());
        String imageFileName = "IP" + timeStamp + "_";
        File storageDir = new File(Environment.getExternalStorageDirectory() + "/0/DCIM/Camera/");

        if(!storageDir.exists() )
            storageDir.mkdirs();

        File image = null;
        try {
            image = File.createTempFile(imageFileName,  /* 접두사 */
                    ".jpg",         /* 접미사 */
                    storageDir      /* 폴더 */
            );
        } catch (IOException e) {
            e.printStackTrace();
        }


        return image;
    }
    //-------------------------------------------------------------------------------------------------
    //	카메라 crop
    //-------------------------------------------------------------------------------------------------
    private void cropImage()
    {
        try
        {
            // The system crop action. The first resolving activity from the list receives it; if
            // none resolves, list.get(0) throws and the catch shows a toast.
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(uriCameraImage, "image/*");

            List<ResolveInfo> list = getPackageManager().queryIntentActivities(cropIntent, 0);

            // Grants the crop app read and write access to the source image URI before
            // uriCameraImage is replaced below.
            grantUriPermission(list.get(0).activityInfo.packageName, uriCameraImage, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); // 임시파일 쓰기권한

            // Crop mode
            cropIntent.putExtra("crop", "true");
            // Crop ratio
            cropIntent.putExtra("aspectX", 4);
            // Fixes the crop box to a 4:3 aspect ratio.
            cropIntent.putExtra("aspectY", 3);
            cropIntent.putExtra("scale", true);


            // 임시파일 생성 - 크기 조정 후 이 파일로 복사

            File croppedFileName = createImageFile2();
            File folder = new File(Environment.getExternalStorageDirectory() + "/0/DCIM/Camera/");
            // Points to the same folder and name as the empty file createImageFile2 just created,
            // which becomes the crop output target.
            File tempFile = new File(folder.toString(), croppedFileName.getName());

            // From here uriCameraImage is the output URI, which the IMAGE_CROP branch of
            // onActivityResult reads.
            uriCameraImage = FileProvider.getUriForFile(this, ApplicationSetting.DEBUG_MAIN_TAG + ".provider", tempFile);
            m_strCropFilePath = tempFile.getPath();

            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION); // 임시파일 쓰기권한

            // With return-data false, the crop result is written to EXTRA_OUTPUT rather than
            // returned as a bitmap in the result intent.
            cropIntent.putExtra("return-data", false);

            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, uriCameraImage); // 임시파일 생성
            cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

            Intent i = new Intent(cropIntent);
            ResolveInfo res = list.get(0);
            // The crop app also needs write access to the output URI, since it writes the cropped
            // file there.
            grantUriPermission(res.activityInfo.packageName, uriCameraImage, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // An explicit component makes the crop request go to the same package that received
            // the URI grants.
            i.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));


            startActivityForResult(i, IMAGE_CROP);


        }
        catch (Exception e) {
            Toast.makeText(this, getString(R.string.message_no_image), Toast.LENGTH_LONG).show();
        }
    }
    //-------------------------------------------------------------------------------------------------
    //	핸드폰의 방향전환 처리를 위해서 처리
    //-------------------------------------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

}
