/*
 * Stand-in for the Egret native runtime, an engine and renderer that can't be had here. It keeps
 * what MainActivity hands it, rendering nothing; send(...) and sent let a test or the start play
 * the game's side.
 */
package org.egret.egretnativeandroid;

import android.app.ActivityManager;
import android.content.Context;
import android.widget.FrameLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EgretNativeAndroid {

    public interface ExternalInterface {
        void callback(String message);
    }

    public static class Config {
        public boolean showFPS;
        public int fpsLogTime;
        public boolean disableNativeRender;
        public boolean clearCache;
        public long loadingTimeout;
        public boolean immersiveMode;
        public String preloadPath;
    }

    public static EgretNativeAndroid current; // the engine made last

    public final Config config = new Config();
    public final List<String> sent = new ArrayList<>(); // "name message", as the game was sent
    public String state; // running, paused or exited
    public String url;

    private final Context context;
    private final HashMap<String, ExternalInterface> interfaces = new HashMap<>();
    private FrameLayout root;

    public EgretNativeAndroid(Context context) {
        this.context = context;
        current = this;
    }

    public boolean checkGlEsVersion() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am.getDeviceConfigurationInfo().reqGlEsVersion >= 0x20000;
    }

    public boolean initialize(String url) {
        this.url = url;
        root = new FrameLayout(context);
        state = "running";
        return true;
    }

    /** The preloaded copy of the game's entry when there is one, else the URL. */
    public String entry() {
        File copy = new File(config.preloadPath, url.replaceFirst("://", "/").replace(":", "#0A"));
        return config.preloadPath != null && copy.exists() ? copy.getPath() : url;
    }

    public FrameLayout getRootFrameLayout() {
        return root;
    }

    public void pause() {
        state = "paused";
    }

    public void resume() {
        state = "running";
    }

    public void exitGame() {
        state = "exited";
    }

    public void setExternalInterface(String name, ExternalInterface callback) {
        interfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String message) {
        sent.add(name + " " + message);
    }

    /** Plays the game: sends message through the interface registered under name. */
    public void send(String name, String message) {
        interfaces.get(name).callback(message);
    }
}
