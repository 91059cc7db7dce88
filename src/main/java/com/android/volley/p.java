package com.android.volley;

/**
 * Encapsulates a parsed response for delivery.
 *
 * @param <T> Parsed type of this response
 */
public final class p<T> {

    /** Callback interface for delivering parsed responses. */
    public interface b_2<T> {
        /** Called when a response is received. */
        public void onResponse(T response);
    }

    /** Callback interface for delivering error responses. */
    public interface a_2 {
        /**
         * Called when an error has occurred.
         */
        public void onErrorResponse(u error);
    }

    /** Returns a successful response containing the parsed result. */
    public static <T> p<T> success(T result, com.android.volley.Cache.Entry cacheEntry) {
        return new p<T>(result, cacheEntry);
    }

    /**
     * Returns a failed response containing the given error.
     */
    public static <T> p<T> error(u error) {
        return new p<T>(error);
    }

    /** Parsed response, or null in the case of error. */
    public final T result;

    /** Cache metadata for this response, or null in the case of error. */
    public final com.android.volley.Cache.Entry cacheEntry;

    /** Detailed error information, or null in the case of success. */
    public final u error;

    /**
     * Public and mutable, unlike the other fields; it starts false for both successes and errors,
     * and nothing here sets it.
     */
    public boolean intermediate = false;

    /**
     * Returns whether this response is considered successful.
     */
    public boolean isSuccess() {
        // Success depends only on error, so a success built with a null result still reports true.
        return error == null;
    }


    private p(T result, com.android.volley.Cache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    /**
     * If error is null here, isSuccess reports this response as successful even though result and
     * cacheEntry are null.
     */
    private p(u error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }
}
