/*
 * Static helpers that answer storage and resource questions. They report whether external storage
 * is mounted, whether a raw resource with a given name exists in the app's package, and what
 * percentage of external storage is free. Nothing is cached, so each call queries the system
 * again.
 */
package hu.dravatec.om.ctsadvertismentview.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import hu.dravatec.om.ctsadvertismentview.CtsAd;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class StorageUtils {

    private static final String APP_DIR_NAME = "NLCalomszotar";
    private static final String RECORDINGS_DIR_NAME = "alomnaplo";

    @SuppressLint("SimpleDateFormat")
    private static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    public static boolean checkExternalStorageAvailable() {
        // Only MEDIA_MOUNTED counts, so storage mounted read-only yields false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static  Boolean resourceExists(String resourceName) {
        // Resource names cannot hold hyphens, so "my-ad" is looked up as raw/my_ad. A null name
        // throws NullPointerException here, before the try block.
        resourceName = resourceName.replace("-", "_");
        Boolean exists = false;
        try {
            // getIdentifier returns 0 when nothing matches, hence the greater-than-zero test; any
            // exception from the lookup also yields false.
            if (CtsAd.getContext().getResources().getIdentifier(resourceName, "raw", CtsAd.getContext().getPackageName()) > 0) {
                exists = true;
            }
        } catch (Exception e) {
            exists = false;
        }

        return exists;
    }


    public static double getAvailableSpacePercentage() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockCount;
        long availableBlocks;
        // The long getters exist from API 18 on; older systems use the int versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockCount = stat.getBlockCountLong();
            availableBlocks = stat.getAvailableBlocksLong();
        } else {
            blockCount = stat.getBlockCount();
            availableBlocks = stat.getAvailableBlocks();
        }

        // Example: 250 free out of 1000 blocks gives 25.0. A block count of zero gives Infinity,
        // or NaN when the free count is also zero, since this is double division.
        double availablePercentage = ((double) availableBlocks / blockCount) * 100;
        Log.i("StorageUtils", "Blocks " + blockCount + " available: " + availableBlocks);
        Log.i("StorageUtils", "Blocks available percent " + availablePercentage);
        return availablePercentage;
    }
}
