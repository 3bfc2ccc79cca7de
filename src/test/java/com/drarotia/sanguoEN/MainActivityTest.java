/*
 * Drives MainActivity under Robolectric against a MockWebServer and plays the game's side through
 * EgretNativeAndroid: send puts a message in, and the engine's sent list holds what came back.
 * setUp fakes a GL ES 2 device with permissions and a fixed device ID, sets server_vs to 1, and
 * serves game version 2, an upgrade reply and a login returning token t1. tearDown stops the
 * server and deletes the stored game. The tests cover the loading and welcome windows, download
 * and version reset, the phone-state flow, the platform calls with their headers, failures,
 * lifecycle and Google sign-in.
 */
package com.drarotia.sanguoEN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvelix.three.utils.PreferenceUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Built the way entry() maps a URL under preloadPath: "://" becomes "/", so an https address
     * sits under a folder named https.
     */
    static final File GAME_DIR = new File(Launch.PRELOAD, "https/cdn.host.example/sanguoen/game1");
    static final String VERSION_KEY = MainActivity.version_key;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, MockResponse> answers = new HashMap<>();
    MockWebServer server;

    @Before
    public void setUp() throws Exception {
        Launch.host(true);
        Launch.set(MainActivity.class, "server_vs", 1);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        answers.put("/gameversion", new MockResponse().setBody("{\"msg\":2}"));
        answers.put("/upgrade", ok("{\"version\":5}"));
        answers.put("/user/login", ok("{\"token\":\"t1\"}"));
        server = Launch.serve(answers);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        Launch.delete(Launch.PRELOAD);
    }

    /**
     * Waits only for the engine to get a URL, and returns after about five seconds even if it
     * never does.
     */
    ActivityController<MainActivity> launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Launch.await(() -> EgretNativeAndroid.current.url != null);
        return controller;
    }

    /**
     * For example, ok("{\"version\":5}") answers {"code":0,"msg":"ok","data":{"version":5}}.
     */
    static MockResponse ok(String data) {
        return new MockResponse().setBody("{\"code\":0,\"msg\":\"ok\",\"data\":" + data + "}");
    }

    /**
     * Calls the handler the app registered as sendToNative, synchronously on the test thread, with
     * {"action":...,"params":...}.
     */
    static void send(String action, String params) {
        EgretNativeAndroid.current.send("sendToNative", "{\"action\":\"" + action + "\",\"params\":" + params + "}");
    }

    static JsonObject ask(String action, String params) throws Exception {
        send(action, params);
        return answer(action);
    }

    static JsonObject answer(String action) throws Exception {
        // Replies are recorded as "sendToJS " plus JSON, and BridgeManager.answer writes action
        // first, so this prefix picks only this action's replies.
        String prefix = "sendToJS {\"action\":\"" + action + "\"";
        List<String> sent = EgretNativeAndroid.current.sent;
        Launch.await(() -> sent.stream().anyMatch(m -> m.startsWith(prefix)));
        // Returns the first matching reply, so tests clear sent between rounds; substring(9) drops
        // the nine-character "sendToJS " before parsing, and null means no reply came within about
        // five seconds.
        return sent.stream().filter(m -> m.startsWith(prefix)).findFirst()
                .map(m -> JsonParser.parseString(m.substring(9)).getAsJsonObject()).orElse(null);
    }

    /**
     * Takes requests in arrival order and skips, consuming them, any whose path doesn't start with
     * path. If none arrives within five seconds, takeRequest gives null and the test ends with an
     * exception.
     */
    RecordedRequest request(String path) throws Exception {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        return request.getPath().startsWith(path) ? request : request(path);
    }

    @Test
    public void launchConfiguresEngineAndShowsLoadingWindow() throws Exception {
        // Storage is denied, so the first activity started for result is the permission request
        // answered below.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The one-second delay keeps the version check pending while the loading window is
        // checked.
        answers.get("/gameversion").setBodyDelay(1, TimeUnit.SECONDS);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(EgretNativeAndroid.current.config.immersiveMode);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(loading instanceof VersionWin && loading.isShowing());
        assertNotNull(loading.findViewById(R.id.iv_loading));
        // Only waits, without asserting, for the window to close after the delayed reply.
        Launch.await(() -> !loading.isShowing());
    }

    @Test
    public void deviceWithoutGlEs2GetsToastAndNothingMore() throws Exception {
        // Replaces setUp's GL ES 2 configuration with one reporting none; the app must then show
        // the toast and make no request.
        Launch.host(false);
        launch();
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void newerVersionIsDownloadedUnzippedAndLoaded() throws Exception {
        answers.put("/gameversion", new MockResponse().setBody("{\"msg\":3}"));
        // The second entry's name climbs two folders up, and the test requires that nothing is
        // written there.
        answers.put("/game.zip", new MockResponse().setBody(Launch.zip("index.html", "game", "../../out.txt", "x")));
        GAME_DIR.mkdirs();
        Files.write(new File(GAME_DIR, "game.zip").toPath(), new byte[1]); // left by a broken download
        launch();
        // The archive request carries the new version as v=3; request skips the earlier version
        // check.
        assertEquals("/game.zip?v=3", request("/game.zip").getPath());
        assertFalse(new File(GAME_DIR, "../../out.txt").exists());
        assertEquals(3, PreferenceUtil.getInt(app, VERSION_KEY));
        // entry() gives the stored path only when the file exists, so this shows that index.html
        // was unpacked where the URL maps.
        assertEquals(new File(GAME_DIR, "index.html").getPath(), EgretNativeAndroid.current.entry());
    }

    @Test
    public void storedVersionNotNewerIsResetAndFailedDownloadOrServerStartsAtOnce() throws Exception {
        // With version 2 stored, server version 3 and server_vs 1, the stored version must be
        // reset to 0 while the game still starts.
        PreferenceUtil.putInt(app, VERSION_KEY, 2);
        answers.put("/gameversion", new MockResponse().setBody("{\"msg\":3}"));
        launch(); // game.zip answers 404
        assertEquals(0, PreferenceUtil.getInt(app, VERSION_KEY));
        assertNotNull(EgretNativeAndroid.current.url);
        // From here every request fails to connect. Each new engine replaces current with no URL
        // yet, so each check reflects its own launch.
        server.shutdown();
        for (int version : new int[]{3, 1}) { // the download fails, then the version check
            Launch.set(MainActivity.class, "server_vs", version);
            launch();
            assertNotNull(EgretNativeAndroid.current.url);
        }
    }

    @Test
    public void gameRunsInEngineViewUnderWelcomeUntilCloseWelcome() throws Exception {
        ViewGroup content = launch().get().findViewById(android.R.id.content);
        assertSame(EgretNativeAndroid.current.getRootFrameLayout(), content.getChildAt(0));
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome instanceof WelcomeWin && welcome.isShowing());
        ImageView gif = welcome.findViewById(R.id.iv_loading);
        // Glide loads the GIF off the test thread, so the drawable is awaited before its type is
        // checked.
        Launch.await(() -> gif.getDrawable() != null);
        assertTrue(gif.getDrawable() instanceof GifDrawable);
        // send runs the handler at once, so the window is already dismissed on the next line.
        send("closeWelcome", "{}");
        assertFalse(welcome.isShowing());
    }

    @Test
    public void phoneStateGrantedStoresDeviceIdAndChecksUpgradeForTheGame() throws Exception {
        // Phone state starts out denied, so each launch asks for it: the first round answers
        // denied, the second granted.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        for (int result : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            Activity activity = launch().get();
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            // These are the extras in which the platform's permission request returns its names
            // and results.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_PHONE_STATE})
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
            ShadowLooper.idleMainLooper();
            // PERMISSION_GRANTED is 0; when the permission is denied, the device preference reads
            // "" whether it is unset or stored empty.
            assertEquals(result == 0 ? "356938035643809" : "", PreferenceUtil.getString(app, "device"));
        }
        // The game hears the upgrade reply carrying setUp's data, version 5.
        assertEquals(5, answer("upgrade").getAsJsonObject("data").get("version").getAsInt());
    }

    /**
     * Under the ar qualifier, the body and headers must still match the plain text asserted below.
     */
    @Test
    @Config(qualifiers = "ar")
    public void gameCallsGoWithHeadersTokenAndZoneAndAnswersReachTheGame() throws Exception {
        launch();
        // Server 7 becomes the zone header of the calls that send headers.
        send("selectServer", "{\"server\":7}");
        String[] calls = {"register", "/user/register", "login", "/user/login", "silentLogin", "/user/silentlogin",
                "createOrder", "/pay/order", "orderCheck", "/pay/callback", "payError", "/pay/error", "uploadError", "/UploadError"};
        for (int i = 0; i < calls.length; i += 2) {
            // putIfAbsent keeps setUp's login answer with token t1; other paths answer {"id": i}.
            answers.putIfAbsent(calls[i + 1], ok("{\"id\":" + i + "}"));
            assertEquals(0, ask(calls[i], "{\"n\":\"1\"}").get("code").getAsInt());
            RecordedRequest request = request(calls[i + 1]);
            // Params {"n":"1"} arrive as a POST with the form body n=1.
            assertEquals("POST n=1", request.getMethod() + " " + request.getBody().readUtf8());
            String headers = request.getHeader("productcode") + " " + request.getHeader("device") + " "
                    + request.getHeader("zone") + " " + request.getHeader("token") + " " + (request.getHeader("localtime") != null);
            // Index 12 is uploadError, which sends no headers. register and login (i < 4) carry no
            // token yet; ask waits for login's reply, which keepToken has already stored, so later
            // calls carry t1.
            assertEquals(i == 12 ? "null null null null false" : "sanguoEN 356938035643809 7 " + (i < 4 ? null : "t1") + " true", headers);
        }
    }

    @Test
    public void clicksAreRecordedUnanswered() throws Exception {
        launch();
        send("recordPoint", "{\"p\":\"3\"}");
        // The click goes out as a GET with p as its query.
        assertEquals("GET", request("/ThreeKingdomsSG/pb.txt?p=3").getMethod());
        assertNull(answer("recordPoint"));
    }

    @Test
    public void failuresReachTheGameWithHttpUtilTexts() throws Exception {
        launch();
        // In turn: HTTP 500, a non-JSON body, an empty body, and null, meaning the server is shut
        // down so the connection fails.
        MockResponse[] failures = {new MockResponse().setResponseCode(500), new MockResponse().setBody("<html>"),
                new MockResponse().setBody(""), null};
        // The third text is Gson's own end-of-input message, passed through.
        String[] texts = {"服务端错误", "解析错误", "End of input at line 1 column 1 path $", "网络错误"};
        for (int i = 0; i < 4; i++) {
            if (failures[i] == null) {
                server.shutdown();
            } else {
                answers.put("/user/register", failures[i]);
            }
            // Cleared so that answer finds this round's reply, not an earlier one.
            EgretNativeAndroid.current.sent.clear();
            JsonObject answer = ask("register", "{}");
            assertEquals(-1 + " " + texts[i], answer.get("code") + " " + answer.get("msg").getAsString());
        }
    }

    @Test
    public void pauseResumeReachTheEngineAndBackKeyEndsItAndTheCalls() throws Exception {
        ActivityController<MainActivity> controller = launch();
        EgretNativeAndroid engine = EgretNativeAndroid.current;
        controller.pause();
        assertEquals("paused", engine.state);
        controller.resume();
        assertEquals("running", engine.state);
        // The login request is awaited so the call is in flight when back is pressed; after the
        // exit, its reply never reaches the game.
        send("login", "{}");
        request("/user/login");
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("exited", engine.state);
        assertNull(answer("login"));
    }

    @Test
    public void googleSignInLogsThePlayerInAndCancelAnswersFailure() throws Exception {
        Activity activity = launch().get();
        // Builds a GoogleSignInAccount through its CREATOR from a parcel holding an ID and an
        // email; this is the account the success round returns.
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 2, "g42", false);
        SafeParcelWriter.writeString(parcel, 4, "ann@example.com", false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        // The first result is a signed-in account and the second a cancelled status; they must
        // answer codes 0 and -1.
        Intent[] results = {new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.CREATOR.createFromParcel(parcel)),
                new Intent().putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED))};
        for (Intent result : results) {
            EgretNativeAndroid.current.sent.clear();
            send("googleLogin", "{\"n\":\"1\"}");
            ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
            // BridgeManager starts sign-in with request code 18.
            assertEquals(18, signIn.requestCode);
            shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, result);
            assertEquals(result == results[0] ? 0 : -1, answer("googleLogin").get("code").getAsInt());
        }
        // Only the success round posts a login, and its body holds the account ID; t1 from setUp's
        // login reply is stored as the token.
        assertTrue(request("/user/login").getBody().readUtf8().contains("id=g42"));
        assertEquals("t1", PreferenceUtil.getString(app, "token"));
    }
}
