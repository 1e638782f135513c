package tv.milevex.chromecast;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The Cast framework's expanded controller, named by CastOptionsProvider for the media
 * notification and the expanded controls.
 */
public class ExpandedControlsActivity extends ExpandedControllerActivity {
}
