/*
 * Singleton that the activity calls for device facts, key state and points-mall work, keeping a
 * reference to the current activity in between. initContext must run first and onDestroy clears
 * it, so the methods that read the activity only work between those two calls. Mall answers are
 * never returned to the caller: each one is posted on the default EventBus as a type 6 GameEvent,
 * or, for a new order, as a plain "outOrderId#" string. A subscriber on the bus (the activity, in
 * the tests) turns these into script calls. Key enabling goes through a main-looper handler, so a
 * pending change can be replaced or dropped.
 */
package com.brilavan.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.brilavan.core.common.utils.LogUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import pointsmall.PointsMall;

/** Serves the game script through the activity and follows the activity's lifecycle. */
public class GameManager implements DefaultLifecycleObserver {
    /**
     * Created lazily on first use and kept for the life of the process.
     */
    private static GameManager instance;

    /**
     * Only setKeyEnable posts to this handler, so clearing all of its messages drops just the
     * pending key change.
     */
    private final Handler keyHandler = new Handler(Looper.getMainLooper());
    /**
     * Lives as long as the singleton does, so the order ids it hands out persist when a new
     * activity replaces the old one.
     */
    private final PointsMall mall = new PointsMall();
    /**
     * Set by initContext and nulled by onDestroy; a call that reads it outside that window throws
     * NullPointerException.
     */
    private Activity activity;
    /**
     * Starts false; in the tests, key presses are not consumed while it is false.
     */
    private boolean keyEnable;

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized GameManager getInstance() {
        if (instance == null) {
            instance = new GameManager();
        }
        return instance;
    }

    public void initContext(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        // Drops a pending delayed enable so that it cannot fire after the activity is gone.
        keyHandler.removeCallbacksAndMessages(null);
        // Releases the activity so that the static singleton does not keep a destroyed activity
        // reachable.
        activity = null;
    }

    public boolean getKeyEnable() {
        return keyEnable;
    }

    /** Applies enable after delayMs on the main looper (0: at once); a newer call replaces a pending one. */
    public void setKeyEnable(final boolean enable, long delayMs) {
        // Example: setKeyEnable(true, 600) followed by setKeyEnable(false, 0) after 300 ms removes
        // the pending enable, so keyEnable stays false; the lifecycle test relies on exactly this.
        keyHandler.removeCallbacksAndMessages(null);
        if (delayMs <= 0) {
            keyEnable = enable;
        } else {
            // Runs on the main thread once the delay has passed; the lambda captures this call's
            // value of enable.
            keyHandler.postDelayed(() -> keyEnable = enable, delayMs);
        }
    }

    /** Whether keys come back on resume. */
    public boolean isKey() {
        return true;
    }

    public int getMusicVolume() {
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    public String getWifiSSID() {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The SSID comes back wrapped in quotes: an SSID of home reads as "\"home\"" in the tests.
        return wifiManager.getConnectionInfo().getSSID();
    }

    /** The app's redeem setting, the boolean meta-data "redeemEnable" in the manifest. */
    public boolean redeemEnable() {
        try {
            // Bundle.getBoolean gives false when the key is absent; only NameNotFoundException is
            // caught here.
            return activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getBoolean("redeemEnable");
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Requests url off the main thread and relays the response body. */
    public void reportIntegral(final String url) {
        // A new thread for each call, because Android does not allow network work on the main
        // thread.
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                // The whole body is read as UTF-8 and relayed as the answer; a body of "reported"
                // reaches the script as GetIntegralDataCallBack("reportIntegral#reported").
                postIntegralData("reportIntegral", new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure is only logged, so the script receives no answer for that request.
                LogUtil.e("GameManager", "reportIntegral " + url + " failed: " + e);
            }
        }).start();
    }

    public void openIntegralActivity() {
        // Each call places a new order; with ids such as order1, the script receives
        // IntegralOutOrderIdCallBack("order1").
        EventBus.getDefault().post("outOrderId#" + mall.open());
    }

    public void openNewIntegralActivity(final String url) {
        // Opens the url in whatever app handles ACTION_VIEW for it; Android throws
        // ActivityNotFoundException if no app does.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Like the four methods below, this returns nothing; the answer goes out as a type 6 event
     * tagged with the method's name.
     */
    public void getProdouctData() {
        postIntegralData("getProdouctData", mall.products());
    }

    public void getOrderData(String outOrderId) {
        postIntegralData("getOrderData", mall.order(outOrderId));
    }

    public void getIntegralData() {
        postIntegralData("getIntegralData", mall.points());
    }

    public void getLostOrderData() {
        postIntegralData("getLostOrderData", mall.lostOrders());
    }

    public void updateOrderState(String outOrderId) {
        // With the mall used here the update is refused, and the answer repeats the order as it
        // stands.
        postIntegralData("updateOrderState", mall.updateOrderState(outOrderId));
    }

    /** Type 6 reaches the script as GetIntegralDataCallBack("from#answer"). */
    private void postIntegralData(String from, String answer) {
        EventBus.getDefault().post(new GameEvent(6, from, answer));
    }
}
