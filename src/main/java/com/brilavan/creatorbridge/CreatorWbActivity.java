/*
 * Hosts a Cocos2d-x game as an Android activity and bridges it to the native side in both
 * directions. Native results arrive through EventBus as AdLiveData ad callbacks, GameEvent objects
 * carrying a type code and an object array, and plain strings carrying an order id. Each handler
 * builds a JavaScript call string and posts it to the GL thread, where
 * Cocos2dxJavascriptJavaBridge.evalString runs it. Text goes into those calls either through
 * escapeJsString or through Base64.encode inside single-quoted arguments. The activity is its own
 * LifecycleOwner backed by LifecycleManager, forwards its lifecycle, intent, result and focus
 * callbacks to it, and binds the GameManager singleton as an observer during onCreate.
 */
package com.brilavan.creatorbridge;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.qq.e.base.IStart;
import com.brilavan.core.common.utils.Base64;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.game.AdLiveData;
import com.brilavan.game.GameEvent;
import com.brilavan.game.GameManager;
import com.brilavan.game.LifecycleManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CreatorWbActivity extends Cocos2dxActivity implements LifecycleOwner, IStart {
    /**
     * Assigned only in initViewModel, which runs from onCreate; the key handlers, onPause and
     * onResume dereference it, so they depend on onCreate having run first.
     */
    GameManager gameManager;

    /**
     * Built during field initialization with this activity, so getLifecycle already has an object
     * to return before onCreate; every forwarding call further down drives this same instance.
     */
    LifecycleManager gameLifecycle = new LifecycleManager(this);

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        // The lifecycle reported to observers is the one LifecycleManager owns, not one kept by
        // the activity itself, so state changes come only from the gameLifecycle calls below.
        return gameLifecycle.getLifecycle();
    }

    /**
     * Takes the GameManager singleton, hands it this activity as context, and registers it as an
     * observer of the lifecycle above so it follows the activity's states.
     */
    void initViewModel() {
        gameManager = GameManager.getInstance();
        gameManager.initContext(this);
        //绑定生命周期
        getLifecycle().addObserver(gameManager);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // create stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        return glSurfaceView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes before initViewModel and the lifecycle onCreate, and onDestroy
        // unregisters it, so the activity receives bus events only between those two points.
        EventBus.getDefault().register(this);
        initViewModel();
        gameLifecycle.onCreate(savedInstanceState, this);
    }

    /**
     * These public methods are thin pass-throughs to the GameManager singleton; each returns or
     * forwards exactly what GameManager gives, with no state kept in the activity.
     */
    public int getMusicVolume() {
        return GameManager.getInstance().getMusicVolume();
    }

    public boolean redeemEnable() {
        return GameManager.getInstance().redeemEnable();
    }

    public String getWifiSSID() {
        return GameManager.getInstance().getWifiSSID();
    }

    public void reportIntegral(final String url) {
        GameManager.getInstance().reportIntegral(url);
    }

    public void openIntegralActivity() {
        GameManager.getInstance().openIntegralActivity();
    }

    public void openNewIntegralActivity(final String url) {
        GameManager.getInstance().openNewIntegralActivity(url);
    }

    public void getProdouctData() {
        GameManager.getInstance().getProdouctData();
    }

    public void getOrderData(String outOrderId) {
        GameManager.getInstance().getOrderData(outOrderId);
    }

    public void getIntegralData() {
        GameManager.getInstance().getIntegralData();
    }

    public void getLostOrderData() {
        GameManager.getInstance().getLostOrderData();
    }

    public void updateOrderState(String outOrderId) {
        GameManager.getInstance().updateOrderState(outOrderId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While GameManager reports keys disabled, every key-down is reported as unhandled and
        // neither the game nor the superclass sees it.
        if (!gameManager.getKeyEnable()) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) // 捕捉返回键
        {
            // The back press is not handled natively; the exit request goes to the game's JS, run
            // on the GL thread, and the key is reported as consumed.
            Cocos2dxHelper.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxJavascriptJavaBridge.evalString("cc.HomeMain.exitApp()");
                }
            });
            return true;
        }
        // Keys other than back fall through to the Cocos2dxActivity handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Uses the same gate as onKeyDown, so a disabled state suppresses both halves of a press.
        if (!gameManager.getKeyEnable()) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) // 捕捉返回键
        {
            // The exit call went out on key-down; the key-up of the same press is only consumed.
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Runs on the main thread. Code 0 is treated as a click and code 3 as a result message; any
     * other code is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void adevent(AdLiveData adBean) {
        if (adBean != null) {
            String adName = adBean.getAdName();
            String adType = adBean.getAdType();
            int adResult = adBean.getAdResult();
            LogUtil.e("CreatorWbActivity", "广告回调 code:" + adBean.getCode() + ",adName:" + adName);
            if (adBean.getCode() == 0) {
                // 广告点击
                AdClickedCall(adName);
            } else if (adBean.getCode() == 3) {
                // 广告消息
                if (!adType.equals("banner")) {
                    LogUtil.e("CreatorWbActivity", "广告回调 adResult:" + adResult);
                    // Banner results never reach JS. An adResult of 0 counts as success, so
                    // adResult 0 sends succ true and any other value sends false.
                    AdResultCall(adResult == 0, adBean);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void event(GameEvent gameEvent) {
        if (gameEvent == null) {
            return;
        }
        Object[] objs = gameEvent.getObjs();
        // The type code decides how many elements objs must hold and of what type, and the casts
        // assume that layout; types 1 and 2 share the user-info path, and any type not listed is
        // dropped without effect.
        switch (gameEvent.getEventType()) {
            case 0:
                Boolean loginSuccess = (Boolean) objs[0];
                loginResultCallCreator(loginSuccess);
                break;
            case 1:
            case 2:
                Boolean userInfoSuccess = (Boolean) objs[0];
                String userInfo = (String) objs[1];
                getUserInfoResultCallCreator(userInfoSuccess, userInfo);
                break;
            case 4:
                String gameParamFrom = (String) objs[0];
                Integer gameParamTag = (Integer) objs[1];
                requestGameParamCallCreator(gameParamFrom, gameParamTag);
                break;
            case 5:
                Integer cashInfoState = (Integer) objs[0];
                Integer cashInfoTag = (Integer) objs[1];
                String cashInfo = (String) objs[2];
                requestCashInfoCallCreator(cashInfoState, cashInfoTag, cashInfo);
                break;
            case 6:
                // Element 0 becomes the tag and element 1 the payload, which
                // requestIntegralDataCallCreator joins with '#'.
                String integralInfoFrom = (String) objs[0];
                String integralInfoTag = (String) objs[1];
                requestIntegralDataCallCreator(integralInfoFrom, integralInfoTag);
                break;
            case 7:
                Integer netCashInfoCode = (Integer) objs[0];
                String netCashInfoId = (String) objs[1];
                String netCashInfo = (String) objs[2];
                requestNetCashInfoCallCreator(netCashInfoCode, netCashInfoId, netCashInfo);
                break;
            case 8:
                Integer inviteInfoCode = (Integer) objs[0];
                String inviteInfoId = (String) objs[1];
                String inviteInfo = (String) objs[2];
                requestInviteInfoCallCreator(inviteInfoCode, inviteInfoId, inviteInfo);
                break;
            case 12:
                Integer hbGroupInfoCode = (Integer) objs[0];
                String hbGroupInfoId = (String) objs[1];
                String hbGroupInfo = (String) objs[2];
                requestHbGroupInfoCallCreator(hbGroupInfoCode, hbGroupInfoId, hbGroupInfo);
                break;
            case 14:
                String cdFrom = (String) objs[0];
                String cdCode = (String) objs[1];
                String cdInfo = (String) objs[2];
                requestCDKeyCallCreator(cdFrom, cdCode, cdInfo);
                break;
            case 15:
                Integer pvpInfoCode = (Integer) objs[0];
                String pvpInfoId = (String) objs[1];
                String pvpInfo = (String) objs[2];
                requestPvpInfoCallCreator(pvpInfoCode, pvpInfoId, pvpInfo);
                break;
        }
    }

    public void requestCashInfoCallCreator(final int state, final int tag, final String cashInfo) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String requestCashjs = "cc.CashManager.GetCashCallBack";
                byte[] encode = cashInfo.getBytes();
                // State and tag are sent as quoted numbers and the payload through Base64.encode,
                // e.g. state 1 and tag 2 give GetCashCallBack('1','2','<encoded>');.
                String argument = "'" + state + "','" + tag + "','" + Base64.encode(encode) + "'";
                Cocos2dxJavascriptJavaBridge.evalString(requestCashjs + "(" + argument + ");");
            }
        });
    }

    public void requestGameParamCallCreator(final String params, final int type) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String getGameParamsCallBackjs = "cc.CoreManager.GetGameConfigCallBack";
                // The JS callback receives the type alone, as a quoted string: type 3 yields
                // cc.CoreManager.GetGameConfigCallBack("3").
                Cocos2dxJavascriptJavaBridge.evalString(getGameParamsCallBackjs + "(\"" + type + "\")");
            }
        });
    }

    public void requestIntegralDataCallCreator(final String tag, final String orderIntegralInfo) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String orderIntegralInfojs = "cc.CoreManager.GetIntegralDataCallBack";
                // Tag and payload are joined before escaping, so tag "a" with payload "x'y" is
                // sent as "a#x\'y" in one double-quoted argument.
                Cocos2dxJavascriptJavaBridge.evalString(orderIntegralInfojs + "(\"" + escapeJsString(tag + "#" + orderIntegralInfo) + "\")");
            }
        });
    }

    public void requestHbGroupInfoCallCreator(final int from, final String tag, final String hbGroupInfo) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String hbGroupInfojs = "cc.HbGroupManager.GetHbGroupCallBack";
                byte[] encode = hbGroupInfo.getBytes();
                // The numeric source stays unquoted-safe as digits, the tag is escaped, and the
                // group payload travels through Base64.encode, giving three single-quoted
                // arguments.
                String argument = "'" + from + "','" + escapeJsString(tag) + "','" + Base64.encode(encode) + "'";
                Cocos2dxJavascriptJavaBridge.evalString(hbGroupInfojs + "(" + argument + ");");
            }
        });
    }

    public void requestNetCashInfoCallCreator(final int from, final String tag, final String netCashInfo) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String netCashInfojsr = "cc.NetCashManager.GetNetCashCallBack";
                byte[] encode = netCashInfo.getBytes();
                // Same three-argument shape as the group and invite callbacks: numeric source,
                // escaped tag, Base64.encode output.
                String requestNetArgument = "'" + from + "','" + escapeJsString(tag) + "','" + Base64.encode(encode) + "'";
                Cocos2dxJavascriptJavaBridge.evalString(netCashInfojsr + "(" + requestNetArgument + ");");
            }
        });
    }

    public void requestInviteInfoCallCreator(final int from, final String tag, final String InviteInfo) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String InviteInfojsr = "cc.InviteManager.GetInviteCallBack";
                byte[] encode = InviteInfo.getBytes();
                // Source, escaped tag and Base64.encode output of the invite text, each
                // single-quoted.
                String inviteArgument = "'" + from + "','" + escapeJsString(tag) + "','" + Base64.encode(encode) + "'";
                Cocos2dxJavascriptJavaBridge.evalString(InviteInfojsr + "(" + inviteArgument + ");");
            }
        });
    }

    public void requestCDKeyCallCreator(final String from, final String code, final String info) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String CdKeyjsr = "cc.SocialManager.CDKeyCallBack";
                // Argument order differs from the method's parameters: the code goes first and the
                // source second, and all three are escaped rather than Base64-encoded.
                String cdArgument = "'" + escapeJsString(code) + "','" + escapeJsString(from) + "','" + escapeJsString(info) + "'";
                Cocos2dxJavascriptJavaBridge.evalString(CdKeyjsr + "(" + cdArgument + ");");
            }
        });
    }

    public void requestPvpInfoCallCreator(final int from, final String tag, final String pvpInfo) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String PvpInfojsr = "cc.PvpManager.GetPvpCallBack";
                byte[] encode = pvpInfo.getBytes();
                // Source, escaped tag and Base64.encode output of the PVP text, matching the other
                // manager callbacks.
                String pvpArgument = "'" + from + "','" + escapeJsString(tag) + "','" + Base64.encode(encode) + "'";
                Cocos2dxJavascriptJavaBridge.evalString(PvpInfojsr + "(" + pvpArgument + ");");
            }
        });
    }

    public void getUserInfoResultCallCreator(final boolean success, final String userInfo) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String userInfoName = "cc.SocialManager.GetUserInfoCallBack";
                byte[] encode = userInfo.getBytes();
                // The flag is inverted into a status code: success sends '0' and failure sends
                // '1', followed by the Base64.encode output of the user info.
                String argument = "'" + (success ? 0 : 1) + "','" + Base64.encode(encode) + "'";
                Cocos2dxJavascriptJavaBridge.evalString(userInfoName + "(" + argument + ");");
            }
        });
    }

    public void loginResultCallCreator(final boolean success) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String name = "cc.SocialManager.GetSocialCallBack";
                // Login carries no payload of its own, so the fixed text "login result" is encoded
                // as the second argument, with the same 0-for-success code as the user-info call.
                byte[] encode = "login result".getBytes();
                String argument = "'" + (success ? 0 : 1) + "','" + Base64.encode(encode) + "'";
                Cocos2dxJavascriptJavaBridge.evalString(name + "(" + argument + ");");
            }
        });
    }


    //对应js里的 cc.ADManager.AdClicked();
    public void AdClickedCall(final String from) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String adFuncName = "cc.ADManager.AdClicked";
                Cocos2dxJavascriptJavaBridge.evalString(adFuncName + "(\"" + escapeJsString(from) + "\")");
            }
        });
    }

    //对应js里的cc.ADManager.VideoCallBack();
    public void AdResultCall(final boolean succ, final AdLiveData adBean) {
        // Fields are joined with '#' on the calling thread before posting, so the GL-thread
        // runnable only reads one final string; e.g. name "reward" with succ true starts the
        // result as "reward#true#".
        String mAd_str = String.format("%s#%b#%d#%s#%s#%s#%s",adBean.getAdName(),succ,adBean.getEcpm()
                ,adBean.getSid(),adBean.getPlatformName(),adBean.getOpenType(),adBean.getTradeId());
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                String adFuncName = "cc.ADManager.VideoCallBack";
                Cocos2dxJavascriptJavaBridge.evalString(adFuncName + "(\"" + escapeJsString(mAd_str) + "\")");
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void event(String str) {
        if(!TextUtils.isEmpty(str)) {
            if(str.contains("outOrderId#")){
                // Index 1 is the piece after the first '#', so "outOrderId#A1" yields "A1"; any
                // '#' earlier in the string would shift which piece is taken.
                final String outOrderId = str.split("#")[1];
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        String adFuncName = "cc.CoreManager.IntegralOutOrderIdCallBack";
                        Cocos2dxJavascriptJavaBridge.evalString(adFuncName + "(\"" + escapeJsString(outOrderId) + "\")");
                    }
                });
            }
        }
    }

    /**
     * Makes text fit inside a single- or double-quoted JS string literal by escaping backslashes,
     * both quote kinds and line breaks, e.g. a'b becomes a\'b.
     */
    private static String escapeJsString(String value) {
        // String.valueOf turns a null argument into the four letters null, so callers never get an
        // exception here for null input.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Runs after EventBus unregisters, so no bus event can reach the activity while the
        // lifecycle is being torn down.
        gameLifecycle.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keys are disabled while paused, passing 0 as the second argument; onResume restores the
        // stored isKey value with 600.
        gameManager.setKeyEnable(false, 0);
        gameLifecycle.onPause(this);//勿删，GameManager和Activity同生命周期
    }

    @Override
    protected void onStop() {
        super.onStop();
        gameLifecycle.onStop();//勿删，GameManager和Activity同生命周期
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables keys only if GameManager's isKey says so, so a disabled state kept by
        // GameManager survives the pause and resume.
        gameManager.setKeyEnable(gameManager.isKey(), 600);
        gameLifecycle.onResume(this);//勿删，GameManager和Activity同生命周期
    }

    @Override
    protected void onStart() {
        super.onStart();
        gameLifecycle.onStart();//勿删，GameManager和Activity同生命周期
    }


    @Override
    public void onBackPressed() {
        // super is not called, so the activity's default back behavior does not run; what happens
        // on back is left to LifecycleManager.
        gameLifecycle.onBackPressed();//勿删,用于返回键的处理
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        gameLifecycle.onNewIntent(this, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        gameLifecycle.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        gameLifecycle.onWindowFocusChanged(hasFocus);
    }
}
