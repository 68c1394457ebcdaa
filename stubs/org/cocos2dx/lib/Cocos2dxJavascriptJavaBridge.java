// Stand-in for the Cocos2d-x JavaScript bridge: there is no script engine, so each script that the
// game script would evaluate is written to the Android log under this class's name.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String script) {
        Log.i("Cocos2dxJavascriptJavaBridge", script);
    }
}
