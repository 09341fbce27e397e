package com.sellalin.playboytvchat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import com.sellalin.xpandedlibrary.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ExternalStorageUtils {

    /**
     * Get root folder for app on sdcard
     */
    private static String getAppStorageRoot(Context context) {

        String appStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
                + context.getString(R.string.sdcard_directory_path) + "/";

        return appStorageRoot;
    }

    /**
     * Get a file under the external storage root
     * 
     * @param name String
     *            - eg: photo.png
     */
    public static File getExternalFile(String name) {
        // Resolved against the external storage root, not the app folder from getAppStorageRoot.
        // The mount state is not checked.
        File extFile = new File(Environment.getExternalStorageDirectory(), name);
        return extFile;
    }

    /**
     * Get a directory under the external storage root, creating it if missing
     */
    public static File getOrCreateExternalDir(String name) {
        File extDir = getExternalFile(name);
        // The mkdirs result is not checked, so a failed creation shows up later as an exception
        // when writing into the directory.
        if (!extDir.exists()) {
            extDir.mkdirs();
        }
        return extDir;
    }

    /**
     * Check if sdcard is available
     */
    public static boolean isExternalStorageMounted() {
        boolean mExternalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            // We can read and write the media
            mExternalStorageAvailable = true;
        }
        return mExternalStorageAvailable;
    }

    /**
     * Save the bitmap to the given path
     * 
     * @param bitmap Bitmap
     * @param directory String - the path to be created if doesn't exists
     * @param name String - image filename
     */
    public static boolean saveBitmapToSdcard(Bitmap bitmap, String directory, String name) {
        String imageName = name;
        boolean res = false;
        if (isExternalStorageMounted()) {
            OutputStream os = null;
            try {
                os = new FileOutputStream(new File(
                        getOrCreateExternalDir(directory), imageName));
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
                res = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            Log.e("ResourceUtilExternal", "SD Card mounted or not present!");
        }
        return res;
    }

    /**
     * Get the image from the given path on sdcard If the image is missing or
     * sdcard is not present or not properly mounted, null is returned
     * 
     * @param name String
     *            - eg: photo.png
     */
    public static Bitmap loadBitmapFromSdcard(Context context, String name) {
        // Names are resolved under the app folder. saveBitmapToSdcard resolves directory from the
        // storage root, so it writes to the same place only when directory is the app folder path.
        String imageName = getAppStorageRoot(context) + name;
        Bitmap bitmap = null;
        try {
            File avatar = new File(imageName);
            if (avatar.exists()) {
                // decodeFile gives null for a file that is not an image, so a null result means
                // either missing or undecodable.
                bitmap = BitmapFactory.decodeFile(imageName);
            }
        } catch (Exception e) {
            Log.e("ResourceUtilExternal", "Error getting image from sdcard - " + name);
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Get the image from the given path on sdcard If the image is missing or
     * sdcard is not present or not properly mounted, null is returned
     * 
     * @param path String
     *            - full path of the image
     */
    public static Bitmap loadBitmapFromPath(String path) {
        Bitmap bitmap = null;
        try {
            File avatar = new File(path);
            if (avatar.exists()) {
                bitmap = BitmapFactory.decodeFile(path);
            }
        } catch (Exception e) {
            Log.e("ResourceUtilExternal", "Error getting image from sdcard - " + path);
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Load bitmap decoded with the given sample size
     * 
     * @param imagePath
     *            - full path of the image
     * @param inSampleSize
     *            - sample size used for decoding
     */

    public static Bitmap loadBitmapWithSampleSize(String imagePath, int reqWidth, int reqHeight,
            int inSampleSize) {
        Bitmap bitmap = null;
        try {
            File avatar = new File(imagePath);
            if (avatar.exists()) {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // Each dimension of the result is the source size divided by inSampleSize.
                options.inSampleSize = inSampleSize;

                // Decode bitmap with inSampleSize set

                bitmap = BitmapFactory.decodeFile(imagePath, options);

            } else {
                Log.e("ResourceUtilExternal", "Photo is missing!");
                return null;
            }
        } catch (Exception e) {
            Log.e("ResourceUtilExternal", "Error getting image from sdcard - " + imagePath);
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap loadScaledBitmap(String imagePath, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            File avatar = new File(imagePath);
            if (avatar.exists()) {
                // These options come from no bounds-only decode, so outWidth and outHeight are
                // still 0 when the sample size is calculated.
                final BitmapFactory.Options options = new BitmapFactory.Options();

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

                // Decode bitmap with inSampleSize set

                bitmap = BitmapFactory.decodeFile(imagePath, options);

            } else {
                Log.e("ResourceUtilExternal", "Photo is missing!");
                return null;
            }
        } catch (Exception e) {
            Log.e("ResourceUtilExternal", "Error getting image from sdcard - " + imagePath);
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Calculate sample size: 4 when the requested width is under 150, otherwise 2
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
            int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and
            // keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        if (reqWidth < 150) {
            inSampleSize = 4;
        } else {
            inSampleSize = 2;
        }

        Log.e("ResourceUtilExternal", "inSampleSize: " + inSampleSize);

        return inSampleSize;
    }

}
