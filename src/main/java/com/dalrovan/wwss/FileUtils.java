/*
 * Copies a raw resource into a file in a given directory, optionally keeping a file that already
 * exists.
 */
package com.dalrovan.wwss;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileUtils {
    public static void copyRawToDir(Context context, int resourceId, File outDir, String fileName, boolean override) {
        File outFile = new File(outDir, fileName);
        if (!override && outFile.exists()) {
            return;
        }
        try (InputStream is = context.getResources().openRawResource(resourceId);
             FileOutputStream fos = new FileOutputStream(outFile)) {
            byte[] buffer = new byte[1024];
            int byteCount;
            // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
            // bytes is written with its actual length.
            while ((byteCount = is.read(buffer)) > 0) {
                fos.write(buffer, 0, byteCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
