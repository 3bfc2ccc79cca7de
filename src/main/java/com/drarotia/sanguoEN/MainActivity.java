/*
 * Hosts an Egret native game runtime and decides, before it starts, whether to fetch and unpack a
 * newer copy of the game's files. onCreate configures the engine and the bridge. A background
 * thread then runs checkGameversion, which compares the stored version with one fetched from the
 * server. A newer server version leads through preloadGame, downloadGameRes and unzip, and every
 * completed path ends in startGame, which hops to the UI thread for runGame. The version stored
 * under version_key is shared state: unzip writes it only after a full extraction, and runGame
 * reads it to choose the preload folder.
 */
package com.drarotia.sanguoEN;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.obvelix.three.callback.BridgeCallback;
import com.obvelix.three.manager.BridgeManager;
import com.obvelix.three.utils.GsonUtil;
import com.obvelix.three.utils.PreferenceUtil;
import com.obvelix.three.utils.SystemUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.egret.egretnativeandroid.EgretNativeAndroid;

/**
 * Registers itself with manager.setCallback so platform results from BridgeManager come back
 * through bridgeResult.
 */
public class MainActivity extends Activity implements BridgeCallback {
    private final String TAG = MainActivity.class.getSimpleName(); //打印日志的TAG。
    private final String gameUrl = "https://cdn.host.example/sanguoen/game1/index.html"; //游戏运行源码的入口文件。

    private EgretNativeAndroid nativeAndroid;//创建白鹭承载
    private BridgeManager manager;//创建android与服务器交互中介
    private WelcomeWin welcome;
    private VersionWin versionWin;//欢迎界面，过渡界面
    /**
     * Static handle to the running activity, assigned only after the OpenGL ES check passes, so a
     * failing device never sets it.
     */
    public static MainActivity me;

    private static String server_url = "https://login.host.example/sanguo/sanguo/gameversion";//你可以理解为服务器地址
    private static int server_vs = 1;//服务器版本号
    /**
     * Baseline version; checkGameversion raises it to the stored version when that is higher, and
     * a server version at or below it means no download.
     */
    private int game_vs = 2;//本地默认版本号
    public static String version_key = "sanguoEN_vs";//本地版本号标识key

    private static String zipUrl = "https://cdn.host.example/sanguoen/game1/game.zip"; //游戏zip源码位置
    private final String preloadPath = "/sdcard/sanguoEN/";//预加载资源文件夹位置
    private final String zipFileName = "game.zip";//zip文件名称

    /*所需权限*/
    private static String[] permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nativeAndroid = new EgretNativeAndroid(this);
        //判断是否支持OpenGL ES2.0 如果不支持OpenGL ES2.0 提醒用户
        if (!nativeAndroid.checkGlEsVersion()) {
            Toast.makeText(this, "This device does not support OpenGL ES 2.0.",
                    Toast.LENGTH_LONG).show();
            // Returning here skips all setup below, so no bridge, dialogs or version check exist
            // and the activity shows no game.
            return;
        }

        me = this;

        //设置属性
        nativeAndroid.config.showFPS = false;//是否显示FPS
        nativeAndroid.config.fpsLogTime = 30;//设置fps打印间隔时间
        nativeAndroid.config.disableNativeRender = false;//是否禁用Native 方式渲染
        nativeAndroid.config.clearCache = false;//每次启动游戏是否删除上次缓存数据
        nativeAndroid.config.loadingTimeout = 0;//加载超时时间
        nativeAndroid.config.immersiveMode = true;//开启沉浸式模式

        manager = new BridgeManager(this, getResources().getString(R.string.product_code));
        manager.setCallback(this);
        setExternalInterfaces();
        RxPermissions rxPermissions = new RxPermissions(this);
        // This permission gates only reading the device identifier, storing it under "device" and
        // asking the manager to check for updates; if it is refused none of these happen, but the
        // game still starts.
        rxPermissions.request(Manifest.permission.READ_PHONE_STATE).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) {
                if (granted) {
                    String imei = SystemUtils.getIMEI(MainActivity.this);
                    PreferenceUtil.putString(MainActivity.this, "device", imei);
                    manager.checkUpdate();
                }
            }
        });

        welcome = new WelcomeWin(this);
        versionWin = new VersionWin(this);
        versionWin.show();
        // The storage result is ignored, so the version check starts whether or not writing was
        // granted; it runs on a new thread because it does network I/O, which Android forbids on
        // the UI thread.
        rxPermissions.request(permissions).subscribe(granted -> new Thread(this::checkGameversion).start());
    }

    //第一步：热更新版本先判断，看是否需要预加载新版本包
     private void checkGameversion() {
        // Example with the baseline 2: a stored 5 lifts game_vs to 5; a stored 1 or 2 is reset to
        // 0, so runGame will not use the preload folder; a stored 0 or less is left as it is.
        int local_vs = PreferenceUtil.getInt(this, version_key);
        if (local_vs > 0) {
            if (game_vs < local_vs) {
                game_vs = local_vs;
            }else{
                //本地记录的版本不高于默认版本时清零
                PreferenceUtil.putInt(this, version_key, 0);
            }
        }
         //这里是向服务器请求最新版本
         String get = "";
         HttpURLConnection connection = null;
         // Any failure here, from a bad status, I/O or parsing, is caught below and leaves
         // server_vs unchanged, so with its default of 1 the game simply starts.
         try {
             URL urlObj = new URL(server_url);
             connection = (HttpURLConnection) urlObj.openConnection();
             connection.setRequestMethod("GET");
             connection.setRequestProperty("Accept", "application/json");
             if (connection.getResponseCode() != 200) {
                 throw new RuntimeException("HTTP GET Request Failed with Error code : "
                         + connection.getResponseCode());
             }
             InputStream inputStream = connection.getInputStream();
             byte[] buffer = new byte[1024];
             int length;
             while ((length = inputStream.read(buffer)) != -1) {
                 get += new String(buffer, 0, length);
             }
             inputStream.close();
             GversionVO rp = GsonUtil.getInstance().jsonToBean(get, GversionVO.class);

             // The response's msg value is taken as the server's version number.
             server_vs = rp.getMsg();
         } catch (Exception e) {
             e.printStackTrace();
         } finally {
             if (connection != null) {
                 try {
                     connection.disconnect();
                 } catch (Exception ex) {
                     ex.printStackTrace();
                 }
             }
             //假如服务器版本号更高，就开始预加载游戏
             //否则直接开启游戏。
             if(game_vs>=server_vs) {
                 startGame();
             }else{
                 preloadGame();
             }
         }
}
    //第二步：开始预加载游戏
    private void preloadGame(){
            // The target folder is preloadPath plus a relative path built from gameUrl's
            // directory, so the unpacked files sit under the folder runGame later gives the
            // engine.
            String preloadFile = preloadPath + getFileDirByUrl(gameUrl);//预加载资源文件路径+名字
            File file = new File(preloadFile);
            if (!file.exists()) {
                file.mkdirs();
            }
            //开始下载热更新包
            downloadGameRes(zipUrl + "?v=" + server_vs,preloadFile);
    }
    /**
     * Streams the zip to game.zip inside unzipPath, overwriting any earlier file there. An
     * exception sets flag to false and falls back to starting the current game. A non-200 response
     * writes nothing but leaves flag true, so unzip then works on whatever file is already at that
     * path; if there is none, opening it fails and unzip starts the game.
     */
    private void downloadGameRes(final String url,final String unzipPath) {
            HttpURLConnection conn = null;
            FileOutputStream fos = null;
            InputStream inputStream = null;
            boolean flag = true;
            File file = new File(unzipPath+zipFileName);

            Log.e("step 0001>>>>>",file.exists()+url);

            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                if (conn.getResponseCode() == 200) { //成功交互
                    inputStream = conn.getInputStream();
                    fos = new FileOutputStream(file);

                    byte[] arr = new byte[1024 * 4];
                    int len = 0;//每次读取的长度

                    while ((len = inputStream.read(arr)) != -1) {
                        fos.write(arr, 0, len);
                    }
                }
            } catch (Exception e) {
                flag = false;
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (conn != null) {
                        conn.disconnect();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return;
                }
            }

            //如果下载完成
            if (flag) {
                unzip(file);
            } else {
                startGame();
            }
}
/**
 * Extracts every entry into the zip's own folder, then deletes the zip and records server_vs as
 * the stored version. Any exception starts the game and returns before that step, so a partial
 * extraction is never recorded as a version.
 */
private void unzip(File file) {
    //解压之后的根目录
    String root = file.getParent()+"/";

    try {
        FileInputStream fileInputStream = new FileInputStream(file.getAbsolutePath());
        ZipInputStream inZip = new ZipInputStream(new BufferedInputStream(fileInputStream));
        ZipEntry zipEntry;
        String szName;
        // The canonical root ends with a separator, so the prefix test below cannot match a
        // sibling folder whose name merely begins the same way.
        String rootPath = new File(root).getCanonicalPath() + File.separator;

        while ((zipEntry = inZip.getNextEntry()) != null) {
            try {
                byte[] buffer = new byte[1024 * 4];
                szName = zipEntry.getName();
                File folder = new File(root + szName);
                // Entries whose resolved path leaves the root, such as names containing ../, are
                // skipped rather than written.
                if (!folder.getCanonicalPath().startsWith(rootPath)) {
                    //跳过解压目录之外的条目
                    continue;
                }
                // Zip directory entries are named with a trailing slash. Files get their parent
                // folders created first, because an archive may hold files without separate
                // directory entries.
                if (szName.endsWith("/")) {
                    //创建目录
                    folder.mkdirs();
                } else {
                    File folderParent = new File(folder.getParent());
                    if (!folderParent.exists()) {
                        folderParent.mkdirs();
                    }
                    FileOutputStream fos = new FileOutputStream(folder);
                    BufferedOutputStream output = new BufferedOutputStream(fos, 1024*4);
                    int len = 0;
                    // On ZipInputStream, read returns -1 at the end of the current entry, not of
                    // the archive, so this loop copies exactly one file.
                    while ((len = inZip.read(buffer, 0, 1024*4)) != -1) {
                        output.write(buffer, 0, len);
                    }
                    output.flush();
                    output.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                startGame();
                return;
            }
        }
        inZip.close();
    }catch (Exception e){
        e.printStackTrace();
        startGame();
        return;
    }
    //解压成功后删除zip压缩包并记录版本号
    file.delete();
    // Written only after every entry succeeded; runGame reads this value to decide whether to use
    // the preload folder.
    PreferenceUtil.putInt(this, version_key, server_vs);

    startGame();
}
    private static String getFileDirByUrl(String url) {
        return url.substring(0, url.lastIndexOf("/") + 1).replaceFirst("://", "/").replace(":", "#0A");
    }
    private void startGame() {
        Log.e("startGame","go");
        // Callers run on the background thread, so this hands the work to the UI thread before the
        // engine and dialogs are touched.
        runOnUiThread(this::runGame);
    }
    //游戏正式开启
    public void runGame() {
        versionWin.dismiss();

        int _ver = PreferenceUtil.getInt(this, version_key) ;

        // A stored version above 0 means an extraction was recorded, so the engine is given
        // preloadPath; otherwise preloadPath is left unset.
        if(_ver>0){
            nativeAndroid.config.preloadPath = preloadPath;
            Log.e("本地", _ver+" | "+nativeAndroid.config.preloadPath);
        }
        if (!nativeAndroid.initialize(gameUrl)) {
            Toast.makeText(this, "Initialize native failed.",
                    Toast.LENGTH_LONG).show();
            return;
        }

        setContentView(nativeAndroid.getRootFrameLayout());

        // The welcome dialog stays up until the script sends a message containing closeWelcome.
        welcome.show();

    }


    @Override
    protected void onPause() {
        super.onPause();
        nativeAndroid.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        nativeAndroid.resume();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back releases the bridge and exits the game before the key goes on to the default
            // handling.
            manager.destroy();
            nativeAndroid.exitGame();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setExternalInterfaces() {
        // Script calls to sendToNative arrive here as strings and go on to doReceiveParam.
        nativeAndroid.setExternalInterface("sendToNative", message -> doReceiveParam(message));
    }

    private void doReceiveParam(String message) {
        // Any message containing closeWelcome hides the welcome dialog, and every message,
        // including that one, is still passed to the manager.
        if(message.indexOf("closeWelcome")!=-1) {
            welcome.dismiss();
        }
        manager.receiveParam(message);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        // Results that carry no data are dropped before they reach either login handler.
        if (data == null) {
            return;
        }
        // Request code 18 is routed to Google sign-in, and every other code goes to the Facebook
        // handler.
        if(requestCode==18){
            //google 登入交互
            manager.handleGoogleLoginResult(data);
        }else{
            manager.handleFacebookResult(requestCode,resultCode,data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void bridgeResult(String message) {
        // Platform results from BridgeManager are forwarded unchanged to the script's sendToJS
        // interface.
        Log.e("push",message);
        //平台回调信息
        nativeAndroid.callExternalInterface("sendToJS",message);
    }

}
