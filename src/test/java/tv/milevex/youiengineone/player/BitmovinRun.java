package tv.milevex.youiengineone.player;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.bitmovin.player.BitmovinPlayerView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Map;

import tv.milevex.engine.Engine;
import tv.milevex.youiengine.CYIActivity;

/** A local HLS source, and the engine's ways of driving the player: shared by the player and heartbeat tests. */
public final class BitmovinRun {
    /**
     * The master playlist has English and Spanish audio and two subtitles: French with a language
     * and Notes without one. It also has two variants. unnamed.m3u8 has one subtitle with a
     * language but no NAME. low.m3u8 is two 60-second segments closed by ENDLIST. Any other path,
     * such as /gone.m3u8, gets a 404.
     */
    private static final Map<String, String> FILES = Map.of(
            "/master.m3u8", "#EXTM3U\n"
                    + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\"\n"
                    + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Spanish\",LANGUAGE=\"es\",URI=\"es.m3u8\"\n"
                    + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"French\",LANGUAGE=\"fr\",URI=\"fr.m3u8\"\n"
                    + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Notes\",URI=\"notes.m3u8\"\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=800000\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=2000000\nhigh.m3u8\n",
            "/unnamed.m3u8", "#EXTM3U\n#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",LANGUAGE=\"de\",URI=\"de.m3u8\"\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=800000,SUBTITLES=\"s\"\nlow.m3u8\n",
            "/low.m3u8", "#EXTM3U\n#EXTINF:60,\na.ts\n#EXTINF:60,\nb.ts\n#EXT-X-ENDLIST\n");

    public static HttpServer serve() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 takes the default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = FILES.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body. For a 200 the length is the UTF-8 byte
            // count, not the character count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.getBytes(UTF_8).length);
            if (body != null) {
                exchange.getResponseBody().write(body.getBytes(UTF_8));
            }
            // Closing ends the exchange, so clients are not left waiting.
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        // The chosen port is read back from the bound address.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static void await(String nativeName) throws InterruptedException {
        // Polls every 5 ms for up to 10 seconds. Once the deadline passes, the assertion fails
        // with the native name as its message.
        for (long end = System.currentTimeMillis() + 10000; Engine.last(nativeName) == null; Thread.sleep(5)) {
            assertTrue(nativeName, System.currentTimeMillis() < end);
            // Each pass moves the main looper clock 17 ms, so player work posted there keeps
            // running.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        }
    }

    public static BitmovinPlayerView view(CYIActivity activity) {
        // Depends on the layout nesting: the player view is the first child of the first child of
        // the main layout's first child. Any change to that nesting breaks this cast.
        ViewGroup frame = (ViewGroup) ((ViewGroup) activity.getMainLayout().getChildAt(0)).getChildAt(0);
        return (BitmovinPlayerView) frame.getChildAt(0);
    }

    /** Calls a method of the player as the engine does, private ones too. */
    public static void invoke(CYIBitmovinPlayer player, String name, Object... args) throws Exception {
        Engine.jni(player, name, args);
    }

    public static void onEngineThread(Runnable call) throws InterruptedException {
        Thread engine = new Thread(call);
        engine.start();
        // Waits at most 10 seconds and does not fail on a timeout. The idle afterwards runs
        // anything the call posted to the main thread.
        engine.join(10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }
}
