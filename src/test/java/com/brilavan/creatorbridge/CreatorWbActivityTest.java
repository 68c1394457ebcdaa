/*
 * Robolectric tests that launch CreatorWbActivity from the manifest and check what it sends to the
 * game script. The Cocos2dxJavascriptJavaBridge shown here writes each script to the Android log
 * under its own class name, so the scripts() helper reads that log tag back in order. scriptsAfter
 * clears the log, runs an action, and then drains the main looper so that work posted there has
 * run before the check. Timed behaviour uses Robolectric's paused main looper: idleFor advances
 * the fake clock and runs whatever has come due.
 */
package com.brilavan.creatorbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.lifecycle.Lifecycle;

import com.brilavan.game.AdLiveData;
import com.brilavan.game.GameEvent;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CreatorWbActivityTest {
    /**
     * Back key presses, reused for both onKeyDown and onKeyUp.
     */
    private static final KeyEvent BACK_DOWN = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
    private static final KeyEvent BACK_UP = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

    /**
     * A new controller is built for each test in launch and closed in close.
     */
    private ActivityController<CreatorWbActivity> controller;
    private CreatorWbActivity activity;

    /** Starts the activity that the manifest's launcher intent names, as Android would. */
    @Before
    public void launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails early if the manifest's launcher entry names a different activity.
        assertEquals(CreatorWbActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(CreatorWbActivity.class, intent);
        // setup() runs create, start, post-create and resume, so every test begins from RESUMED.
        activity = controller.setup().get();
    }

    @After
    public void close() {
        controller.close();
    }

    /** What reached the game script through the bridge, in order. */
    private static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        // Only this tag is kept, so other log output never counts as a script.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge")) {
            scripts.add(item.msg);
        }
        return scripts;
    }

    private static List<String> scriptsAfter(Runnable action) {
        // Clears earlier output so the list holds only what this action caused.
        ShadowLog.reset();
        action.run();
        // Runs whatever the action posted to the main looper before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        return scripts();
    }

    private static void idleFor(long ms) {
        // Advances the fake clock; the 600 ms key delay is crossed with this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String base64(String text) {
        // Matches the encoding the activity applies to some callback arguments, such as the login
        // text in the game-event test.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void startsWithTheGlViewAndListensForEvents() {
        ShadowLog.stream = System.out;
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The GL view is the first child of the content frame because the engine activity shown
        // here sets it directly as the content view.
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        // Registration on the default bus is what lets the relay tests post events straight to the
        // bus.
        assertTrue(EventBus.getDefault().isRegistered(activity));
    }

    @Test
    public void lifecycleTurnsKeysOffOnPauseOnAfterResumeAndEndsRelayOnDestroy() {
        // Paused before the 600 ms pass: the pending enable is replaced and keys stay off.
        controller.pause();
        // Pausing moves the lifecycle back to STARTED.
        assertEquals(Lifecycle.State.STARTED, activity.getLifecycle().getCurrentState());
        // Even after the full 600 ms, pausing has cancelled the enable that resume scheduled.
        idleFor(600);
        // false means the key was not consumed.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK_DOWN));
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_BACK, BACK_UP));
        assertTrue(scripts().isEmpty());

        controller.resume();
        // At 599 ms the delayed enable has not yet run.
        idleFor(599);
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK_DOWN));
        // The extra 1 ms brings the clock to exactly 600 ms, so the enable runs.
        idleFor(1);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, BACK_DOWN));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_BACK, BACK_UP));
        // The down and up pair together produce exactly one exit call.
        assertEquals(List.of("cc.HomeMain.exitApp()"), scripts());

        Intent next = new Intent("next");
        controller.newIntent(next);
        assertEquals(next, activity.getIntent());
        activity.onBackPressed();
        // Back moves the task to the background rather than finishing the activity.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());

        controller.pause().stop().destroy();
        assertEquals(Lifecycle.State.DESTROYED, activity.getLifecycle().getCurrentState());
        // After destroy, a posted order id produces no script, so the activity no longer relays
        // bus events.
        assertEquals(List.of(), scriptsAfter(() -> EventBus.getDefault().post("outOrderId#A1")));
    }

    @Test
    public void otherKeysGoToTheEngine() {
        // Keys are enabled here, so the false below comes from the key code, not from the delay.
        idleFor(600);
        KeyEvent volumeUp = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, volumeUp));
        assertTrue(scripts().isEmpty());
    }

    @Test
    public void givesDeviceFacts() {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Flags 0: the volume is set without UI or sound.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The SSID is set without quotes and read back with them below.
        shadowOf(wifiInfo).setSSID("home");
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(wifiInfo);

        assertEquals(7, activity.getMusicVolume());
        assertEquals("\"home\"", activity.getWifiSSID());
        // Holds only while the app's manifest sets redeemEnable to true.
        assertTrue(activity.redeemEnable());
    }

    @Test
    public void relaysPointsAndOrders() throws Exception {
        // Captures the new order id; \w+ matches ids such as order1.
        Matcher opened = Pattern.compile("cc\\.CoreManager\\.IntegralOutOrderIdCallBack\\(\"(\\w+)\"\\)")
                .matcher(scriptsAfter(activity::openIntegralActivity).get(0));
        assertTrue(opened.matches());
        String id = opened.group(1);
        // The order JSON as it appears inside the script's string literal, with each quote
        // backslash-escaped.
        String unpaid = "{\\\"outOrderId\\\":\\\"" + id + "\\\",\\\"state\\\":\\\"unpaid\\\"}";
        assertEquals(List.of("cc.CoreManager.GetIntegralDataCallBack(\"getOrderData#" + unpaid + "\")"),
                scriptsAfter(() -> activity.getOrderData(id)));
        // The mall refuses the update and echoes the unpaid order inside the answer.
        assertEquals(List.of("cc.CoreManager.GetIntegralDataCallBack(\"updateOrderState#{\\\"updated\\\":false,"
                + "\\\"order\\\":" + unpaid + "}\")"), scriptsAfter(() -> activity.updateOrderState(id)));

        activity.openNewIntegralActivity("https://mall.example/points");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://mall.example/points"), view.getData());

        // Port 0 lets the system pick a free loopback port, so the test needs no outside network.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/report", exchange -> {
            byte[] body = "reported".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            ShadowLog.reset();
            activity.reportIntegral("http://127.0.0.1:" + server.getAddress().getPort() + "/report");
            // The request runs on its own thread, so the loop polls for up to 100 × 50 ms = 5 s,
            // draining the main looper on each round.
            for (int i = 0; i < 100 && scripts().isEmpty(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(List.of("cc.CoreManager.GetIntegralDataCallBack(\"reportIntegral#reported\")"), scripts());
        } finally {
            // Stops the server at once, even if the request has failed.
            server.stop(0);
        }
    }

    @Test
    public void relaysAdClicksAndResultsButNotBanners() {
        EventBus bus = EventBus.getDefault();
        // Code 0 sends only the ad name, as a click.
        assertEquals(List.of("cc.ADManager.AdClicked(\"reward\")"),
                scriptsAfter(() -> bus.post(new AdLiveData(0, "reward", "video", 0, 0, "", "", "", ""))));
        // Code 3 joins the fields with '#'; here a result of 0 appears as true and an ecpm of 35
        // as 35.
        assertEquals(List.of("cc.ADManager.VideoCallBack(\"reward#true#35#s1#adnet#full#t9\")"),
                scriptsAfter(() -> bus.post(new AdLiveData(3, "reward", "video", 0, 35, "s1", "adnet", "full", "t9"))));
        // The same result for an ad of type banner sends nothing.
        assertEquals(List.of(),
                scriptsAfter(() -> bus.post(new AdLiveData(3, "top", "banner", 0, 35, "s1", "adnet", "full", "t9"))));
    }

    @Test
    public void relaysGameEventsToTheirCallbacks() {
        EventBus bus = EventBus.getDefault();
        // Type 0 with false sends '1' and the Base64 of a fixed "login result" text.
        assertEquals(List.of("cc.SocialManager.GetSocialCallBack('1','" + base64("login result") + "');"),
                scriptsAfter(() -> bus.post(new GameEvent(0, false))));
        // Type 1 with true sends '0' and the Base64 of the user JSON.
        assertEquals(List.of("cc.SocialManager.GetUserInfoCallBack('0','" + base64("{\"name\":\"Li\"}") + "');"),
                scriptsAfter(() -> bus.post(new GameEvent(1, true, "{\"name\":\"Li\"}"))));
        // Type 14 swaps the first two arguments: ("redeem","ok",…) becomes ('ok','redeem',…).
        assertEquals(List.of("cc.SocialManager.CDKeyCallBack('ok','redeem','gold x10');"),
                scriptsAfter(() -> bus.post(new GameEvent(14, "redeem", "ok", "gold x10"))));
    }

    @Test
    public void relaysOnlyOutOrderIds() {
        // The "outOrderId#" prefix is stripped and the rest becomes the id.
        assertEquals(List.of("cc.CoreManager.IntegralOutOrderIdCallBack(\"A1\")"),
                scriptsAfter(() -> EventBus.getDefault().post("outOrderId#A1")));
        // A string without that prefix is dropped.
        assertEquals(List.of(), scriptsAfter(() -> EventBus.getDefault().post("orderId A1")));
    }

    @Test
    public void escapesQuotesBackslashesAndLineBreaksInScriptText() {
        // A quote becomes \", a backslash \\, a line break \n and an apostrophe \', so the text
        // cannot break out of the script literal.
        assertEquals(List.of("cc.CoreManager.IntegralOutOrderIdCallBack(\"a\\\"b\\\\c\\nd\\'e\")"),
                scriptsAfter(() -> EventBus.getDefault().post("outOrderId#a\"b\\c\nd'e")));
    }

    @Test
    public void keepsLongBase64TextOnOneLine() {
        // 200 bytes encode to ceil(200 / 3) × 4 = 268 Base64 characters; the basic encoder never
        // inserts line breaks, unlike the MIME encoder, which breaks lines at 76 characters.
        String cash = "x".repeat(200);
        assertEquals(List.of("cc.CashManager.GetCashCallBack('1','2','" + base64(cash) + "');"),
                scriptsAfter(() -> EventBus.getDefault().post(new GameEvent(5, 1, 2, cash))));
    }
}
