package com.dravonex.spencommand;

import android.content.Context;

/**
 * The app's side of the handshake with its Xposed module (xpen.Main). The module hooks
 * stopSendStartedIntent in this app's process and its hook sends XPEN_STARTED; without the
 * module the call only records that the app asked.
 */
public final class XPen {

    /**
     * TRUE once the app has asked the module to announce itself.
     */
    static volatile boolean startedIntentRequested = false;

    /**
     * Called by the service at start; the module's hook runs before this body.
     */
    public static void stopSendStartedIntent(final Context context) {
        startedIntentRequested = true;
    }
}
