/*
 * Shows the splash screen and prepares the app before the main activity runs. onCreate starts App
 * Center analytics and crash reporting, hands the minidump path to native crash capture, shows the
 * splash layout and copies bundled assets on a background task. When the copy finishes, a
 * main-thread message calls bootCompleted, which sets the static flag AppActivity checks, opens
 * AppActivity with a fade, and passes any deep link built from the launch intent to native code.
 */
package tv.milevex.youiengineone;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.adobe.mobile.Config;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;
import com.microsoft.appcenter.utils.async.AppCenterConsumer;
import com.turner.tve.tntgo.smartphone.R;

import tv.milevex.youiengine.CYIAppUtilities;

public class AppBootActivity extends Activity {

    //region - General Data Members

    private final static String LOG_TAG = "AppBootActivity";
    /**
     * Static, so it resets whenever the process restarts; AppActivity sends the user back here
     * while it is false.
     */
    public static boolean bBootActivityRun = false;
    private final int COPY_ASSET_COMPLETE = 0;

    //endregion

    //region  - public
    static {
        // Loads the native library when the class is first initialised, before any native method
        // here can be called.
        System.loadLibrary("tnt");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Start App Center analytics and crash reporting
        AppCenter.start(getApplication(), "<APP_CENTER_SECRET>",
                Analytics.class, Crashes.class);

        // The minidump directory arrives asynchronously; native crash capture is set up only when
        // a path is available.
        Crashes.getMinidumpDirectory().thenAccept(new AppCenterConsumer<String>() {
            @Override
            public void accept(String path) {
                if (path != null) {
                    setupNativeCrashesListener(path);
                }
            }
        });

        setContentView(R.layout.splash);

        Config.setContext(getApplicationContext());

        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);

        // Boot continues only after the copy task finishes.
        new CopyAssetTask().execute();
    }

    protected void bootCompleted() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bBootActivityRun = true;

                startActivity(new Intent(AppBootActivity.this, AppActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                Intent intent = getIntent();
                Log.d("Deep linking", "Received: " + intent.getDataString());

                String data = intent.getDataString();
                Bundle extras = intent.getExtras();
                if (extras != null && !extras.isEmpty()) {
                    String deepLinkUrl = extras.getString("params");
                    String jwtToken = extras.getString("st_token");
                    Log.d("Deep linking", "url: " + deepLinkUrl);
                    Log.d("Deep linking", "jwt: " + (jwtToken != null ? "<present>" : "null"));

                    // Example: no data URI, params show/123 and token abc give show/123?jwt=abc;
                    // with a data URI the params are appended straight after it.
                    data = (data != null ? data : "") + (deepLinkUrl != null ? deepLinkUrl : "");
                    if (jwtToken != null && !jwtToken.isEmpty()) {
                        data += "?jwt=" + jwtToken;
                    }
                }
                // Skips empty links, including the empty string left when extras exist but hold
                // neither key.
                if (data != null && !data.isEmpty()) {
                    enqueueDeepLink(data);
                }
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();

        // Adobe analytics lifecycle
        Config.collectLifecycleData(this);

    }

    @Override
    public void onPause(){
        super.onPause();

        // Adobe analytics lifecycle
        Config.pauseCollectingLifecycleData();
    }

    //endregion

    //region - Private Implementation

    private class CopyAssetTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPostExecute(Boolean result) {
            // The copy's result is ignored; boot completes whether it succeeded or not.
            copyAssetHandler.sendEmptyMessage(COPY_ASSET_COMPLETE);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return CYIAppUtilities.copyAssetsIfRequired(AppBootActivity.this);
        }
    }

    /**
     * Created with the activity on the main thread, so messages are handled there.
     */
    Handler copyAssetHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case COPY_ASSET_COMPLETE:
                    bootCompleted();
                    break;
            }
        }
    };

    private native void enqueueDeepLink(String url);

    public native void setupNativeCrashesListener(String path);

    //endRegion
}
