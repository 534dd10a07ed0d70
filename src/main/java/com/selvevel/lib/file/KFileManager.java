/*
 * Reports total and app-usable space on the primary external storage volume in bytes, and formats
 * a byte count as a short string with a binary unit. The size methods return 0 when the volume is
 * not mounted, so 0 does not tell an unmounted volume from a full one.
 */
package com.selvevel.lib.file;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.text.DecimalFormat;

public class KFileManager
{
    public static boolean externalStorageAvailable()
    {
        // Only MEDIA_MOUNTED counts; a read-only mount reports false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    // Get total size of storage - unit is bytes
    public static double totalStorageSize()
    {
        double totalSize = 0;
        if (externalStorageAvailable())
        {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize;
            long totalBlocks;

            // The long getters exist only from API 18; earlier releases fall back to the int
            // getters.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                blockSize = stat.getBlockSizeLong();
                totalBlocks = stat.getBlockCountLong();
            }
            else
            {
                blockSize = stat.getBlockSize();
                totalBlocks = stat.getBlockCount();
            }

            totalSize = (double)totalBlocks * (double)blockSize;
        }

        return totalSize;
    }
    public static double freeStorageSize()
    {
        double freeSize = 0;
        if (externalStorageAvailable())
        {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize;
            long freeBlocks;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                blockSize = stat.getBlockSizeLong();
                // Available blocks are those this app may use, which can be fewer than the
                // volume's free blocks.
                freeBlocks = stat.getAvailableBlocksLong();
            }
            else
            {
                blockSize = stat.getBlockSize();
                freeBlocks = stat.getAvailableBlocks();
            }

            freeSize = (double)freeBlocks * (double)blockSize;
        }

        return freeSize;
    }

    private static String floatForm (double d)
    {
        // "#.##" keeps at most two decimals, rounding half-even, drops trailing zeros and uses the
        // default locale's decimal separator.
        return new DecimalFormat("#.##").format(d);
    }

    public static String fileSizeString(double size)
    {
        double KB = 1024;
        double MB = KB * 1024;
        double GB = MB * 1024;
        double TB = GB * 1024;
        double PB = TB * 1024;
        double EB = PB * 1024;

        // Each unit is 1024 times the last: 1536 falls in the KB range and formats as "1.5 KB",
        // 1024 as "1 KB"; negative sizes land in this byte branch.
        if (size < KB)
            return floatForm(size) + " byte";

        if (size >= KB && size < MB)
            return floatForm(size / KB) + " KB";

        if (size >= MB && size < GB)
            return floatForm(size / MB) + " MB";

        if (size >= GB && size < TB)
            return floatForm(size / GB) + " GB";

        if (size >= TB && size < PB)
            return floatForm(size / TB) + " TB";

        if     (size >= PB && size < EB)
            return floatForm(size / PB) + " PB";

        if (size >= EB)
            return floatForm(size / EB) + " EB";

        // Reached only by NaN, for which every comparison above is false.
        return "???";
    }
}
