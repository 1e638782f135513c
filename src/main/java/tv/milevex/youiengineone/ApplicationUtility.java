/*
 * Classifies the device as a handset when its estimated screen diagonal is under 6.8 inches,
 * logging the result.
 */
package tv.milevex.youiengineone;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;

public class ApplicationUtility {

    //region - Constants

    private static final double HANDSET_SIZE_THRESHOLD = 6.8;
    private static final String LOG_TAG = "ApplicationUtility";

    //endregion

    //region - Public Methods

    public static Boolean isHandset(Activity activity)
    {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Diagonal in inches from pixel sizes over densityDpi: 1080x1920 at 420 dpi gives about
        // 2.57 by 4.57 inches, a 5.24-inch diagonal, so a handset.
        double x = Math.pow(dm.widthPixels/(double)dm.densityDpi,2);
        double y = Math.pow(dm.heightPixels/(double)dm.densityDpi,2);
        double screenInches = Math.sqrt(x+y);

        if(screenInches >= HANDSET_SIZE_THRESHOLD){
            Log.i(LOG_TAG, "Non handset form factor detected.");
            return false;
        } else {
            Log.i(LOG_TAG, "Handset form factor detected.");
            return true;
        }
    }

    //endregion
}
