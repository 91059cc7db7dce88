package com.android.volley;

/**
 * Base class for all errors related to Volley requests.
 *
 * <p>The {@code networkResponse} field may contain a {@link NetworkResponse}; it is null when the
 * error was created without one.</p>
 */
public class u extends Exception {
    public final NetworkResponse networkResponse;
    /**
     * Stays 0 until setNetworkTimeMs is called.
     */
    private long networkTimeMs;

    public u() {
        networkResponse = null;
    }

    /**
     * This is the only constructor that sets networkResponse; every other one leaves it null.
     */
    public u(NetworkResponse response) {
        networkResponse = response;
    }

    public u(String exceptionMessage) {
        super(exceptionMessage);
        networkResponse = null;
    }

    public u(String exceptionMessage, Throwable reason) {
        super(exceptionMessage, reason);
        networkResponse = null;
    }

    public u(Throwable cause) {
        super(cause);
        networkResponse = null;
    }

    /* package */ void setNetworkTimeMs(long networkTimeMs) {
        this.networkTimeMs = networkTimeMs;
    }

    public long getNetworkTimeMs() {
        return networkTimeMs;
    }
}
