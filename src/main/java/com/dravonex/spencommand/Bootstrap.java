package com.dravonex.spencommand;

/**
 * Start-up check asked by PrefsStore.ensureReady.
 */
final class Bootstrap {

    /**
     * @return TRUE once the settings store has been opened (PrefsStore.loadAll or saveAll ran).
     * It only tells whether the settings are ready; it grants nothing.
     */
    static boolean verify() {
        return PrefsStore.prefs != null;
    }
}
