/*
 * Static helpers used by the app's screens, sharing no state except one file-name counter. The
 * device lookups try one source after another and fall back to "" or a default instead of
 * throwing, so callers need no try block. The image helpers all write into the folder from
 * getTempFolderPath, and they take unique names from the synchronized counter s_nImageFileCount.
 * getPath turns a picked Uri into a readable file path, and copies the content into that folder
 * when no usable path can be found. The rest format times and distances for display, and report
 * task and badge state.
 */
package com.melrazo.chat.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens: device and account facts, image files, and text
 * formatting.
 */
public class Util {

    /** Longest side, in pixels, of an image saved by getSizeLimitedImageFilePath. */
    private static final int IMAGE_MAX_SIDE = 1280;

    /**
     * Counter added to every file name that getImageFilePath and copyToTempFile make. It is read
     * and incremented only under the Util.class lock, so two calls in the same millisecond still
     * get distinct names, e.g. img_T_3.jpg and img_T_4.jpg.
     */
    private static int s_nImageFileCount = 0;

    /**
     * Writes p_strMsg at debug level only when p_bShow is true, so a call site can keep its log
     * line and switch it on or off.
     */
    public static void DebugLog(String p_strTag, String p_strMsg, boolean p_bShow) {
        if (p_bShow) {
            Log.d(p_strTag, p_strMsg);
        }
    }

    /** The installed versionName, or "" if it cannot be read. */
    public static String getAppVersion(Context p_context) {
        try {
            String w_strVersion = p_context.getPackageManager().getPackageInfo(p_context.getPackageName(), 0).versionName;
            return (w_strVersion == null) ? "" : w_strVersion;
        } catch (Exception e) {
            return "";
        }
    }

    /** True if the package p_strPackageName is installed. */
    public static boolean getCheckInstallPackage(Context p_context, String p_strPackageName) {
        try {
            p_context.getPackageManager().getPackageInfo(p_strPackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /** ANDROID_ID, else the telephony device id when permitted, else "". */
    public static String getDeviceId(Context p_context) {
        String w_strId = null;
        try {
            // ANDROID_ID is tried first because reading it needs no runtime permission.
            w_strId = Settings.Secure.getString(p_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            w_strId = null;
        }
        // The telephony device id is used only when ANDROID_ID came back null or empty.
        if (w_strId == null || w_strId.isEmpty()) {
            try {
                TelephonyManager w_tm = (TelephonyManager) p_context.getSystemService(Context.TELEPHONY_SERVICE);
                if (w_tm != null) {
                    w_strId = w_tm.getDeviceId();
                }
            } catch (Exception e) {
                // no READ_PHONE_STATE permission, or no telephony
                w_strId = null;
            }
        }
        // Null from both sources becomes "", so this method never returns null.
        return (w_strId == null) ? "" : w_strId;
    }

    /**
     * Lowercase ISO-3166 country code: from the SIM, else the network, else the locale, e.g. "kr".
     * "zz" (the app's unknown flag) when none is known.
     */
    public static String getFlagCode(Context p_context) {
        String w_strCode = null;
        try {
            TelephonyManager w_tm = (TelephonyManager) p_context.getSystemService(Context.TELEPHONY_SERVICE);
            if (w_tm != null) {
                w_strCode = w_tm.getSimCountryIso();
                // A SIM value that is not exactly two letters, such as "" with no SIM, counts as
                // unknown, and the network country is tried next.
                if (w_strCode == null || w_strCode.length() != 2) {
                    w_strCode = w_tm.getNetworkCountryIso();
                }
            }
        } catch (Exception e) {
            w_strCode = null;
        }
        // Every earlier failure leaves null or a bad length here, so the locale country is the
        // last try. For example, a device with no SIM and a Korean locale gets "KR" here, lowered
        // to "kr" below.
        if (w_strCode == null || w_strCode.length() != 2) {
            w_strCode = Locale.getDefault().getCountry();
        }
        if (w_strCode == null || w_strCode.length() != 2) {
            return "zz";
        }
        // Locale.US keeps the lowering independent of the device locale, so "IT" always becomes
        // "it", even under a default locale whose case rules differ.
        return w_strCode.toLowerCase(Locale.US);
    }

    /**
     * Folder where image files made by the app are kept, ending in "/". It is the folder the app
     * also writes its camera and crop files to, and the one Net.uploadFile reads from on API 23+.
     */
    public static String getTempFolderPath() {
        String w_strPath = Environment.getExternalStorageDirectory() + "/0/DCIM/Camera/";
        File w_folder = new File(w_strPath);
        // mkdirs also creates any missing parent folders. If it fails, the path is still returned
        // and the later file write is what fails.
        if (!w_folder.exists()) {
            w_folder.mkdirs();
        }
        return w_strPath;
    }

    /** Saves p_bitmap as a JPEG in the temp folder; returns its path, or null on failure. */
    public static String getImageFilePath(Bitmap p_bitmap) {
        if (p_bitmap == null) {
            return null;
        }
        String w_strPath;
        // The counter is bumped and read inside the lock, so the name built from it belongs to
        // this call alone.
        synchronized (Util.class) {
            s_nImageFileCount++;
            w_strPath = getTempFolderPath() + String.format(Locale.US, "img_%d_%d.jpg", System.currentTimeMillis(), s_nImageFileCount);
        }
        FileOutputStream w_out = null;
        try {
            w_out = new FileOutputStream(new File(w_strPath));
            // Quality 100 asks for the least JPEG loss. A false return from compress means the
            // write did not succeed, so null is returned instead of the path.
            if (!p_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, w_out)) {
                return null;
            }
            w_out.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (w_out != null) {
                try {
                    w_out.close();
                } catch (Exception e) {
                }
            }
        }
        return w_strPath;
    }

    /**
     * Like getImageFilePath, after scaling the bitmap down so its longer side is at most
     * IMAGE_MAX_SIDE pixels.
     */
    public static String getSizeLimitedImageFilePath(Bitmap p_bitmap) {
        if (p_bitmap == null) {
            return null;
        }
        int w_nWidth = p_bitmap.getWidth();
        int w_nHeight = p_bitmap.getHeight();
        int w_nMax = Math.max(w_nWidth, w_nHeight);
        Bitmap w_bitmap = p_bitmap;
        // Both sides scale by one factor, which keeps the aspect ratio. For example, 4000x3000
        // gives a scale of 0.32 and becomes 1280x960, while a 1000x800 image is written unchanged.
        if (w_nMax > IMAGE_MAX_SIDE) {
            float w_fScale = (float) IMAGE_MAX_SIDE / w_nMax;
            // Math.max(1, ...) stops a very thin image from rounding a side to 0, which
            // createScaledBitmap rejects. For example, 5000x1 scales by 0.256, so the height would
            // round to 0 and becomes 1 instead.
            w_bitmap = Bitmap.createScaledBitmap(p_bitmap, Math.max(1, Math.round(w_nWidth * w_fScale)),
                    Math.max(1, Math.round(w_nHeight * w_fScale)), true);
        }
        // When no scaling was needed, this writes the caller's own bitmap.
        return getImageFilePath(w_bitmap);
    }

    /**
     * Decodes the image at p_strPath, sampled down while it stays at least p_nMaxWidth x
     * p_nMaxHeight, and turned upright by its EXIF orientation. Null if it cannot be decoded.
     */
    public static Bitmap loadOrientationAdjustedBitmap(String p_strPath, int p_nMaxWidth, int p_nMaxHeight) {
        if (p_strPath == null) {
            return null;
        }
        BitmapFactory.Options w_options = new BitmapFactory.Options();
        // The first pass reads only the dimensions into outWidth/outHeight and allocates no
        // pixels. If the file cannot be decoded they are -1, and the loop below then leaves the
        // sample at 1.
        w_options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(p_strPath, w_options);

        int w_nOrientation = ExifInterface.ORIENTATION_NORMAL;
        // A missing or unreadable EXIF block counts as ORIENTATION_NORMAL, so the picture is
        // returned as decoded.
        try {
            ExifInterface w_exif = new ExifInterface(p_strPath);
            w_nOrientation = w_exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            w_nOrientation = ExifInterface.ORIENTATION_NORMAL;
        }
        // These four orientations involve a quarter turn, so the stored width becomes the shown
        // height.
        boolean w_bSwap = w_nOrientation == ExifInterface.ORIENTATION_ROTATE_90
                || w_nOrientation == ExifInterface.ORIENTATION_ROTATE_270
                || w_nOrientation == ExifInterface.ORIENTATION_TRANSPOSE
                || w_nOrientation == ExifInterface.ORIENTATION_TRANSVERSE;
        // the bounds are compared as the picture will be shown
        int w_nWidth = w_bSwap ? w_options.outHeight : w_options.outWidth;
        int w_nHeight = w_bSwap ? w_options.outWidth : w_options.outHeight;

        int w_nSample = 1;
        // Zero or negative limits skip sampling and decode at full size. Otherwise the sample
        // doubles only while the next power of two still keeps both shown sides at or above the
        // limits. For example, 4000x3000 with limits 1000x700 passes 2 (2000x1500) and 4
        // (1000x750) and stops before 8 (500x375), so it decodes at sample 4.
        if (p_nMaxWidth > 0 && p_nMaxHeight > 0) {
            while (w_nWidth / (w_nSample * 2) >= p_nMaxWidth && w_nHeight / (w_nSample * 2) >= p_nMaxHeight) {
                w_nSample *= 2;
            }
        }
        // Fresh Options, so inJustDecodeBounds from the first pass is not carried into the real
        // decode.
        w_options = new BitmapFactory.Options();
        w_options.inSampleSize = w_nSample;
        Bitmap w_bitmap = BitmapFactory.decodeFile(p_strPath, w_options);
        if (w_bitmap == null) {
            return null;
        }

        Matrix w_matrix = new Matrix();
        // Each case builds the transform for its EXIF value. Transpose and transverse are a
        // quarter turn followed by a mirror. ORIENTATION_NORMAL and unknown values return the
        // decoded bitmap as it is.
        switch (w_nOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                w_matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                w_matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                w_matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                w_matrix.setRotate(90);
                w_matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                w_matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                w_matrix.setRotate(-90);
                w_matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                w_matrix.setRotate(-90);
                break;
            default:
                return w_bitmap;
        }
        try {
            // createBitmap may hand back the same object when the transform changes nothing, so
            // the source is recycled only when a new bitmap was made.
            Bitmap w_rotated = Bitmap.createBitmap(w_bitmap, 0, 0, w_bitmap.getWidth(), w_bitmap.getHeight(), w_matrix, true);
            if (w_rotated != w_bitmap) {
                w_bitmap.recycle();
            }
            return w_rotated;
        } catch (OutOfMemoryError e) {
            return w_bitmap;
        }
    }

    /** The device's language code, e.g. "ko", "ja", "en". */
    public static String getThisLanguage(Context p_context) {
        Locale w_locale = null;
        try {
            // Configuration.locale is the locale the app's resources currently use. If it cannot
            // be read, the JVM default locale is used instead.
            w_locale = p_context.getResources().getConfiguration().locale;
        } catch (Exception e) {
            w_locale = null;
        }
        if (w_locale == null) {
            w_locale = Locale.getDefault();
        }
        // getLanguage gives a lowercase code that can be "" for a locale with no language; the
        // caller getLanguage below maps that to "en".
        return w_locale.getLanguage();
    }

    /**
     * "target#source" for message translation: messages are translated into the device's language
     * (target); the source is English, or Korean when the device itself is English.
     */
    public static String getLanguage(Context p_context) {
        String w_strTarget = getThisLanguage(p_context);
        if (w_strTarget == null || w_strTarget.isEmpty()) {
            w_strTarget = "en";
        }
        // Source and target must differ. For example, an English device gets "en#ko" and a
        // Japanese one gets "ja#en".
        String w_strSource = "en".equals(w_strTarget) ? "ko" : "en";
        return w_strTarget + "#" + w_strSource;
    }

    /** The name of the first Google account on the device, or "" when there is none. */
    public static String getMail(Context p_context) {
        try {
            // Only accounts of type "com.google" are requested, and the first one in the order
            // AccountManager returns is taken.
            Account[] w_accounts = AccountManager.get(p_context).getAccountsByType("com.google");
            if (w_accounts != null && w_accounts.length > 0 && w_accounts[0].name != null) {
                return w_accounts[0].name;
            }
        } catch (Exception e) {
            // no GET_ACCOUNTS permission
        }
        return "";
    }

    /**
     * File path for a file or content Uri. A content Uri without a file column is copied into the
     * temp folder and that copy's path is returned. Null if it cannot be resolved.
     */
    public static String getPath(Context p_context, Uri p_uri) {
        if (p_uri == null) {
            return null;
        }
        String w_strScheme = p_uri.getScheme();
        // A Uri with no scheme is treated as a plain path, the same as a file Uri. Any scheme
        // other than content gives null.
        if (w_strScheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(w_strScheme)) {
            return p_uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(w_strScheme)) {
            return null;
        }

        String w_strPath = null;
        try {
            // Document Uris from the system picker carry a provider-specific id that must be
            // decoded per authority. Other content Uris are queried for their data column
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(p_context, p_uri)) {
                String w_strDocId = DocumentsContract.getDocumentId(p_uri);
                String w_strAuthority = p_uri.getAuthority();
                if ("com.android.externalstorage.documents".equals(w_strAuthority)) {
                    // External-storage ids look like "primary:Pictures/a.jpg". Only the primary
                    // volume is mapped, to <external storage>/Pictures/a.jpg; other volumes leave
                    // the path null.
                    String[] w_split = w_strDocId.split(":", 2);
                    if (w_split.length == 2 && "primary".equalsIgnoreCase(w_split[0])) {
                        w_strPath = Environment.getExternalStorageDirectory() + "/" + w_split[1];
                    }
                } else if ("com.android.providers.downloads.documents".equals(w_strAuthority)) {
                    // An id beginning with "raw:" carries the full path after those four
                    // characters. Otherwise the id must be a number, and a non-numeric id gives
                    // null.
                    if (w_strDocId.startsWith("raw:")) {
                        w_strPath = w_strDocId.substring(4);
                    } else {
                        try {
                            Uri w_contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(w_strDocId));
                            w_strPath = getDataColumn(p_context, w_contentUri, null, null);
                        } catch (NumberFormatException e) {
                            w_strPath = null;
                        }
                    }
                } else if ("com.android.providers.media.documents".equals(w_strAuthority)) {
                    // Media ids look like "image:42". The part before the colon picks the
                    // MediaStore table, and the number is matched against _id. An unknown type
                    // leaves the path null.
                    String[] w_split = w_strDocId.split(":", 2);
                    Uri w_contentUri = null;
                    if ("image".equals(w_split[0])) {
                        w_contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    } else if ("video".equals(w_split[0])) {
                        w_contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else if ("audio".equals(w_split[0])) {
                        w_contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    }
                    if (w_contentUri != null && w_split.length == 2) {
                        w_strPath = getDataColumn(p_context, w_contentUri, "_id=?", new String[]{w_split[1]});
                    }
                }
            } else {
                w_strPath = getDataColumn(p_context, p_uri, null, null);
            }
        } catch (Exception e) {
            // A provider or permission failure is absorbed here so that the copy fallback below
            // still runs.
            w_strPath = null;
        }

        // A path that is null, or that names no existing file, is replaced by a copy in the temp
        // folder. If the copy also fails, the path is returned as found, which may be null.
        if (w_strPath == null || !new File(w_strPath).exists()) {
            String w_strCopy = copyToTempFile(p_context, p_uri);
            if (w_strCopy != null) {
                w_strPath = w_strCopy;
            }
        }
        return w_strPath;
    }

    /**
     * Queries p_uri for the DATA column and returns it from the first row. It returns null when
     * there is no row, no such column, or the query fails, and the cursor is closed on every path.
     */
    private static String getDataColumn(Context p_context, Uri p_uri, String p_strSelection, String[] p_selectionArgs) {
        Cursor w_cursor = null;
        try {
            w_cursor = p_context.getContentResolver().query(p_uri, new String[]{MediaStore.MediaColumns.DATA}, p_strSelection, p_selectionArgs, null);
            if (w_cursor != null && w_cursor.moveToFirst()) {
                int w_nIndex = w_cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (w_nIndex >= 0) {
                    return w_cursor.getString(w_nIndex);
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (w_cursor != null) {
                w_cursor.close();
            }
        }
        return null;
    }

    /**
     * Streams the Uri's content into a new temp-folder file named copy_T_N.jpg, whatever the
     * content type. On any read or write failure it deletes the partial file and returns null.
     */
    private static String copyToTempFile(Context p_context, Uri p_uri) {
        InputStream w_in = null;
        OutputStream w_out = null;
        String w_strPath;
        synchronized (Util.class) {
            s_nImageFileCount++;
            w_strPath = getTempFolderPath() + String.format(Locale.US, "copy_%d_%d.jpg", System.currentTimeMillis(), s_nImageFileCount);
        }
        try {
            w_in = p_context.getContentResolver().openInputStream(p_uri);
            if (w_in == null) {
                return null;
            }
            w_out = new FileOutputStream(new File(w_strPath));
            byte[] w_buf = new byte[8192];
            int w_nRead;
            // Copies in 8 KB chunks until read signals the end of the stream.
            while ((w_nRead = w_in.read(w_buf)) > 0) {
                w_out.write(w_buf, 0, w_nRead);
            }
            w_out.flush();
            return w_strPath;
        } catch (Exception e) {
            new File(w_strPath).delete();
            return null;
        } finally {
            try {
                if (w_in != null) w_in.close();
            } catch (Exception e) {
            }
            try {
                if (w_out != null) w_out.close();
            } catch (Exception e) {
            }
        }
    }

    /** Device model name (sent raw inside a path, so without '/'). */
    public static String getPhoneInfo() {
        String w_strModel = Build.MODEL;
        if (w_strModel == null) {
            return "";
        }
        // A model name such as "AB/12" becomes "AB 12".
        return w_strModel.replace("/", " ");
    }

    /** The SIM's line number, or "" when unknown or not permitted. */
    public static String getPhoneNumber(Context p_context) {
        try {
            TelephonyManager w_tm = (TelephonyManager) p_context.getSystemService(Context.TELEPHONY_SERVICE);
            if (w_tm != null) {
                // Null becomes "" below; an empty number is passed through unchanged.
                String w_strNumber = w_tm.getLine1Number();
                if (w_strNumber != null) {
                    return w_strNumber;
                }
            }
        } catch (Exception e) {
            // no READ_PHONE_STATE / READ_PHONE_NUMBERS permission
        }
        return "";
    }

    /** True if the device looks rooted: an su binary in a usual place, or a test-keys build. */
    public static boolean getRootingCheck() {
        String w_strTags = Build.TAGS;
        // A build signed with test keys counts as rooted by itself, before any file is checked.
        if (w_strTags != null && w_strTags.contains("test-keys")) {
            return true;
        }
        String[] w_paths = {
                "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/system/bin/.ext/.su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/bin/su",
                "/data/local/xbin/su", "/su/bin/su", "/system/app/Superuser.apk", "/system/app/SuperSU.apk"
        };
        // One existing path is enough. A path whose check throws is skipped and does not count.
        for (String w_strPath : w_paths) {
            try {
                if (new File(w_strPath).exists()) {
                    return true;
                }
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * How long ago p_lTime (milliseconds) was: "just now", "5 min ago", "3 hours ago",
     * "2 days ago", or the date for a week or more.
     */
    public static String getTimeExpression(Context p_context, long p_lTime) {
        // Whole seconds since p_lTime, truncated. A time in the future gives a negative gap and so
        // shows "just now".
        long w_lGap = (System.currentTimeMillis() - p_lTime) / 1000;
        if (w_lGap < 60) {
            return "just now";
        }
        // Each unit is the floor of the one before. For example, a gap of 7,500 s gives 125 min,
        // then 2 hours, shown as "2 hours ago".
        long w_lMin = w_lGap / 60;
        if (w_lMin < 60) {
            return String.format(Locale.US, "%d min ago", w_lMin);
        }
        long w_lHour = w_lMin / 60;
        if (w_lHour < 24) {
            return String.format(Locale.US, (w_lHour == 1) ? "%d hour ago" : "%d hours ago", w_lHour);
        }
        long w_lDay = w_lHour / 24;
        if (w_lDay < 7) {
            return String.format(Locale.US, (w_lDay == 1) ? "%d day ago" : "%d days ago", w_lDay);
        }
        // Seven days or more shows the date in the device's medium date style.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(p_lTime));
    }

    /** Distance text for a distance in kilometres: "350m", "4.2km", "120km". */
    public static String getUserDescription(float p_fDistance) {
        // Negative input is clamped, so it shows as "0m".
        if (p_fDistance < 0) {
            p_fDistance = 0;
        }
        // Below 1 km the text shows whole metres, e.g. 0.35 gives "350m". From 1 to under 100 km
        // it keeps one decimal, e.g. 4.23 gives "4.2km". From 100 km on it shows whole kilometres,
        // e.g. 119.6 gives "120km". Locale.US keeps the decimal point a dot.
        if (p_fDistance < 1) {
            return String.format(Locale.US, "%dm", Math.round(p_fDistance * 1000));
        }
        if (p_fDistance < 100) {
            return String.format(Locale.US, "%.1fkm", p_fDistance);
        }
        return String.format(Locale.US, "%dkm", Math.round(p_fDistance));
    }

    /**
     * True while the app has a task with activities (in front or behind others), so a
     * notification can open MainActivity instead of restarting from the intro screen.
     */
    public static boolean isApplicationRunningBackground(Context p_context) {
        try {
            ActivityManager w_am = (ActivityManager) p_context.getSystemService(Context.ACTIVITY_SERVICE);
            if (w_am == null) {
                return false;
            }
            // From API 23 on, getAppTasks lists only this app's own tasks, so any task holding an
            // activity counts. Older versions scan up to 20 running tasks and must match the
            // package of the base activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                List<ActivityManager.AppTask> w_tasks = w_am.getAppTasks();
                if (w_tasks != null) {
                    for (ActivityManager.AppTask w_task : w_tasks) {
                        ActivityManager.RecentTaskInfo w_info = w_task.getTaskInfo();
                        if (w_info != null && w_info.numActivities > 0) {
                            return true;
                        }
                    }
                }
            } else {
                List<ActivityManager.RunningTaskInfo> w_tasks = w_am.getRunningTasks(20);
                if (w_tasks != null) {
                    for (ActivityManager.RunningTaskInfo w_info : w_tasks) {
                        if (w_info.baseActivity != null && p_context.getPackageName().equals(w_info.baseActivity.getPackageName())
                                && w_info.numActivities > 0) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as getRunningTasks being refused, answers false.
            return false;
        }
        return false;
    }

    /** Shows p_nCount on the launcher icon through the common badge broadcast. */
    public static void setIconBadgeCount(Context p_context, int p_nCount) {
        try {
            // The broadcast must name the launcher activity's class, so without a launch intent
            // nothing is sent.
            Intent w_launch = p_context.getPackageManager().getLaunchIntentForPackage(p_context.getPackageName());
            if (w_launch == null || w_launch.getComponent() == null) {
                return;
            }
            Intent w_intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            w_intent.putExtra("badge_count", p_nCount);
            w_intent.putExtra("badge_count_package_name", p_context.getPackageName());
            w_intent.putExtra("badge_count_class_name", w_launch.getComponent().getClassName());
            // sendBroadcast returns nothing, so whether a badge appears depends on the launcher
            // receiving the broadcast.
            p_context.sendBroadcast(w_intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
