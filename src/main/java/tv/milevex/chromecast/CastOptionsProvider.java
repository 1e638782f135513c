/*
 * Supplies the Cast framework's options: the media notification and the expanded controller both
 * open ExpandedControlsActivity, and the receiver application ID starts empty.
 * ChromecastSessionHandler.UpdateReceiverAppId later sets the real ID on the shared CastContext.
 */
package tv.milevex.chromecast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider
{
    @Override
    public CastOptions getCastOptions(Context context) {
        // The notification options are built first because the media options embed them, so a tap
        // on the notification opens the same activity as the expanded controller.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setTargetActivityClassName(ExpandedControlsActivity.class.getName())
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(
                        ExpandedControlsActivity.class.getName())
                .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId("") // Populated later when it becomes available.
                .setCastMediaOptions(mediaOptions)
                .build();
    }
    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
