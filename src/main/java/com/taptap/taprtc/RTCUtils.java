/*
 * Streams an app asset into a file in 8192-byte chunks.
 */
package com.taptap.taprtc;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RTCUtils {

    /**
     * Copies an asset of the app to target, replacing what is there.
     */
    public static void copyFileFromAssets(Context context, String asset, File target) throws IOException {
        // Try-with-resources closes both streams even when open, read or write throws;
        // FileOutputStream truncates an existing target, so a shorter asset leaves no old tail.
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            int read;
            // A 10000-byte asset is written as 8192 bytes, then 1808.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
