/*
 * Runs the app once against a local MockWebServer. host fakes a GL ES 2 device with phone-state
 * and storage permission. serve answers the version, game archive and upgrade paths and points the
 * static URL fields of MainActivity and BridgeManager at the server. The activity is then built,
 * and await polls until the engine has a URL and has sent the game a message. MainActivityTest
 * reuses these helpers in the same order: host, serve, then launch.
 */
package com.drarotia.sanguoEN;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.ConfigurationInfo;

import com.obvelix.three.manager.BridgeManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The start: plays the host and the game's servers on this machine, prints what the player gets. */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /**
     * Folder the stored game lives under; start and the tests delete it so that no run sees files
     * from another.
     */
    static final File PRELOAD = new File("/sdcard/sanguoEN/");

    @Test
    public void start() throws Exception {
        host(true);
        Map<String, MockResponse> answers = new HashMap<>();
        answers.put("/gameversion", new MockResponse().setBody("{\"msg\":3}"));
        answers.put("/game.zip", new MockResponse().setBody(zip("index.html", "<html>placeholder game</html>")));
        answers.put("/upgrade", new MockResponse().setBody("{\"code\":0,\"msg\":\"up to date\"}"));
        MockWebServer server = serve(answers);
        Robolectric.buildActivity(MainActivity.class).setup();
        // await gives up quietly after about five seconds, so the prints then show whatever state
        // was reached.
        await(() -> !EgretNativeAndroid.current.sent.isEmpty() && EgretNativeAndroid.current.url != null);
        for (Dialog window : ShadowDialog.getShownDialogs()) {
            System.out.println(window.getClass().getSimpleName() + (window.isShowing() ? " shows" : " closed"));
        }
        System.out.println("engine loads " + EgretNativeAndroid.current.entry() + "\ngame was sent " + EgretNativeAndroid.current.sent);
        server.shutdown();
        delete(PRELOAD);
    }

    /**
     * With glEs2 false the device reports reqGlEsVersion 0, below the 0x20000 that the engine's
     * check requires.
     */
    static void host(boolean glEs2) {
        Application app = RuntimeEnvironment.getApplication();
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEs2 ? 0x20000 : 0;
        shadowOf(app.getSystemService(ActivityManager.class)).setDeviceConfigurationInfo(info);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Each path gets its answer, any other a 404; the app's server settings point here. */
    static MockWebServer serve(Map<String, MockResponse> answers) throws Exception {
        // The dispatcher reads answers at each request, so a test may change an answer after
        // serve. It matches the path without the query, so /game.zip?v=3 gets the /game.zip
        // answer.
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answers.getOrDefault(request.getRequestUrl().encodedPath(), new MockResponse().setResponseCode(404));
            }
        });
        set(MainActivity.class, "server_url", server.url("/gameversion").toString());
        set(MainActivity.class, "zipUrl", server.url("/game.zip").toString());
        set(BridgeManager.class, "base_url", server.url("/").toString());
        return server;
    }

    /**
     * Works on static fields only, since null is the target; setAccessible reaches private ones
     * such as base_url.
     */
    static void set(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Checks before each wait and idles the main looper after it, so main-thread posts run. It
     * allows at most 50 rounds of 100 ms, about five seconds, and does not fail on timeout.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Arguments alternate name and text, so zip("index.html", "game") makes one entry; the try
     * closes the stream, writing the archive's directory, before the buffer is returned.
     */
    static Buffer zip(String... namesAndTexts) throws Exception {
        Buffer buffer = new Buffer();
        try (ZipOutputStream out = new ZipOutputStream(buffer.outputStream())) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return buffer;
    }

    /**
     * Children go first because a folder must be empty to delete. listFiles gives null for a file
     * or a missing path, which ends the recursion, and failed deletes are ignored.
     */
    static void delete(File file) {
        File[] inside = file.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            delete(inside[i]);
        }
        file.delete();
    }
}
