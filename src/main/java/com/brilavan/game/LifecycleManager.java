/*
 * Drives a LifecycleRegistry from the activity's own callbacks, which the activity must forward in
 * order. Observers added to getLifecycle() then receive each event as it happens. The owner must
 * be an Activity, because going back moves the owner's task to the background. The remaining
 * callbacks only record the new intent, or do nothing.
 */
package com.brilavan.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/** Moves the game's lifecycle as the activity forwards each of its callbacks. */
public class LifecycleManager {
    private final LifecycleOwner owner;
    /**
     * Exposed through getLifecycle; the tests read this registry's state as the activity's
     * lifecycle.
     */
    private final LifecycleRegistry registry;

    public LifecycleManager(LifecycleOwner owner) {
        this.owner = owner;
        this.registry = new LifecycleRegistry(owner);
    }

    public Lifecycle getLifecycle() {
        return registry;
    }

    public void onCreate(Bundle savedInstanceState, Activity activity) {
        // Moves the registry to CREATED; observers added later are brought up to the current state
        // when they join.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    public void onStart() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    public void onResume(Activity activity) {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    public void onPause(Activity activity) {
        // Drops the state to STARTED, which the lifecycle test checks right after pausing.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }

    public void onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    public void onDestroy() {
        // Moves to DESTROYED; an observer such as GameManager gets its onDestroy at this point.
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    /** The activity does not finish on back: the game goes to the background instead. */
    public void onBackPressed() {
        ((Activity) owner).moveTaskToBack(true);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        // Stores the new intent, so a later getIntent() returns it instead of the launch intent.
        activity.setIntent(intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onWindowFocusChanged(boolean hasFocus) {
    }
}
