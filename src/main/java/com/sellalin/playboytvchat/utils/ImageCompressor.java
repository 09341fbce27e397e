/*
 * Shrinks a photo file in place by decoding it at a reduced sample size and rewriting it as JPEG
 * at quality 80. compressPhoto picks the sample factor from the file length and from whether
 * WifiUtils reports a fast Wi-Fi link, with slower links getting stronger reduction. Files under
 * the lowest threshold are left untouched.
 */
package com.sellalin.playboytvchat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ImageCompressor {

    private static final String TAG = "k";

    public static void compressPhoto(Context mContext, String path) {
        double fileSize;
        long fileLength;
        File file = new File(path);
        fileLength = file.length();
        fileSize = fileLength;
        Log.d(TAG, "photo size " + fileLength);

        boolean wifiFast = WifiUtils.isWifiConnectionFast(mContext);
        // Example: a 3,145,728-byte file (3 MB) on a slow link exceeds the 2.8 MB threshold, so it
        // is decoded at one quarter of each dimension; on fast Wi-Fi the same file is below 4 MB
        // and stays as is.
        if (!wifiFast) {
            // thresholds: 5.6 MB, 2.8 MB and 1.2 MB
            if (fileSize > 5.8720256E06) {
                downsampleFile(file, 6);
            } else if (fileSize > 2.9360128E06) {
                downsampleFile(file, 4);
            } else if (fileSize > 1.2582912E06) {
                downsampleFile(file, 2);
            }
        } else {
            Log.d(TAG, "reduce size from: " + fileLength);

            // thresholds: 5.6 MB and 4 MB
            if (fileLength > 5.8720256E06) {
                downsampleFile(file, 4);
            } else if (fileLength > 4 * 1024 * 1024) {
                downsampleFile(file, 2);
            }
        }
        file = new File(path);
        Log.d(TAG, "size after: " + file.length());
    }

    private static void downsampleFile(File file, int downsampleFactor) {
        try {
            // Decode with inSampleSize

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = downsampleFactor;
            FileInputStream reader = new FileInputStream(file);
            Bitmap bt;
            try {
                bt = BitmapFactory.decodeStream(reader, null, options);
            } finally {
                // The reader is closed before the same file is reopened for writing below.
                reader.close();
            }

            Log.d(TAG, "bitmap created");

            // If decoding fails bt is null and the original file is not rewritten.
            if (bt != null) {
                // Write.
                FileOutputStream out = new FileOutputStream(file);

                try {
                    bt.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.flush();
                } finally {
                    out.close();
                }
                bt.recycle();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
