package tv.milevex.youiengine;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public final class CYIDeviceTypeBridge {
    private CYIDeviceTypeBridge() { }

    /**
     * Fire TV devices report models that start with "AFT".
     */
    public static boolean isFireTV() {
        return Build.MODEL != null && Build.MODEL.startsWith("AFT");
    }

    public static boolean isDeviceTV(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
