/*
 * Relays messages that arrive on one Cast custom namespace to native code. Each message is tagged
 * with the native pointer given at construction, so the native side can find the matching channel
 * object.
 */
package tv.milevex.chromecast;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

public class CustomChannel implements Cast.MessageReceivedCallback {
    private long mNativePointer;
    private String mChannelNamespace;
    public CustomChannel(long channelPointer, String channelNamespace) {
        mNativePointer = channelPointer;
        mChannelNamespace = channelNamespace;
    }

    public String getNamespace() { return mChannelNamespace; }

    /**
     * Function to receive message from the receiver app.
     */
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        // Passes on the namespace reported by the callback, not the stored one.
        nativeCustomMessageReceived(mNativePointer, namespace, message);
    }

    public native void nativeCustomMessageReceived(long channelPointer, String namespace, String message);
}
