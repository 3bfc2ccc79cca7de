package com.drarotia.sanguoEN;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.obvelix.three.utils.PreferenceUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final File GAME_DIR = new File(Launch.PRELOAD, "https/cdn.host.example/sanguoen/game1");
    static final String VERSION_KEY = MainActivity.collegeTW_version_key;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, MockResponse> answers = new HashMap<>();
    MockWebServer server;

    @Before
    public void setUp() throws Exception {
        Launch.host(true);
        Launch.set(MainActivity.class, "server_vs", 1);
        answers.put("/gameversion", new MockResponse().setBody("{\"msg\":2}"));
        server = Launch.serve(answers);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        Launch.delete(Launch.PRELOAD);
    }

    ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    @Test
    public void launchConfiguresEngineAndShowsLoadingWindow() {
        launch();
        assertTrue(EgretNativeAndroid.current.config.immersiveMode);
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(loading instanceof VersionWin);
        assertNotNull(loading.findViewById(R.id.iv_loading));
    }

    @Test
    public void deviceWithoutGlEs2GetsToastAndNothingMore() {
        Launch.host(false);
        launch();
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void newerVersionIsDownloadedUnzippedAndLoaded() throws Exception {
        answers.put("/gameversion", new MockResponse().setBody("{\"msg\":3}"));
        answers.put("/game.zip", new MockResponse().setBody(Launch.zip("index.html", "game", "../../out.txt", "x")));
        launch();
        server.takeRequest();
        assertEquals("/game.zip?v=3", server.takeRequest().getPath());
        assertFalse(new File(GAME_DIR, "../../out.txt").exists());
        assertEquals(3, PreferenceUtil.getInt(app, VERSION_KEY));
        assertEquals(new File(GAME_DIR, "index.html").getPath(), EgretNativeAndroid.current.entry());
    }

    @Test
    public void versionNotNewerStartsAtOnceAndResetsStoredVersion() {
        PreferenceUtil.putInt(app, VERSION_KEY, 2);
        launch();
        assertEquals(1, server.getRequestCount());
        assertEquals(0, PreferenceUtil.getInt(app, VERSION_KEY));
        assertEquals("running", EgretNativeAndroid.current.state);
    }

    @Test
    public void unreachableServerStartsAtOnce() throws Exception {
        server.shutdown();
        launch();
        assertEquals("running", EgretNativeAndroid.current.state);
    }

    @Test
    public void gameRunsInEngineViewUnderWelcomeUntilCloseWelcome() throws Exception {
        ViewGroup content = launch().get().findViewById(android.R.id.content);
        EgretNativeAndroid engine = EgretNativeAndroid.current;
        assertSame(engine.getRootFrameLayout(), content.getChildAt(0));
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertTrue(welcome instanceof WelcomeWin && welcome.isShowing());
        ImageView gif = welcome.findViewById(R.id.iv_loading);
        for (int i = 0; i < 50 && gif.getDrawable() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(gif.getDrawable() instanceof GifDrawable);
        engine.send("sendToNative", "{\"action\":\"closeWelcome\"}");
        assertFalse(welcome.isShowing());
    }

    @Test
    public void phoneStateGrantedStoresDeviceIdAndRefusedStoresNothing() {
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        answerPermission(launch().get(), PackageManager.PERMISSION_DENIED);
        assertEquals("", PreferenceUtil.getString(app, "device"));
        answerPermission(launch().get(), PackageManager.PERMISSION_GRANTED);
        assertEquals("356938035643809", PreferenceUtil.getString(app, "device"));
    }

    static void answerPermission(Activity activity, int result) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.READ_PHONE_STATE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void backKeyEndsEngineAndPauseResumeReachIt() {
        ActivityController<MainActivity> controller = launch();
        EgretNativeAndroid engine = EgretNativeAndroid.current;
        controller.pause();
        assertEquals("paused", engine.state);
        controller.resume();
        assertEquals("running", engine.state);
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("exited", engine.state);
    }
}
