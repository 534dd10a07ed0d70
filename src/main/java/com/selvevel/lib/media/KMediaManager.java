/*
 * Places a .nomedia marker file in the given folder when none exists, writing a single byte into
 * it; any failure is logged through KLog instead of being thrown.
 */
package com.selvevel.lib.media;

import com.selvevel.lib.log.KLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class KMediaManager {
    public static void addNoMediaFile(String folder) {
        try {
            // The folder is joined without a separator, so it must end in one: "/a/b/" gives
            // "/a/b/.nomedia".
            File noMediaFile = new File(folder + ".nomedia");
            if(noMediaFile.exists() == true) {
                return;
            }

            if (noMediaFile.createNewFile() == false) {
                KLog.e("File Create Fail");
            }

            byte[] data = {48};
            OutputStream fos = new FileOutputStream(noMediaFile);
            try {
                fos.write(data);
            } finally {
                fos.close();
            }
        } catch (Exception e) {
            KLog.e(e);
        }
    }
}
