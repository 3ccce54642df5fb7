// Stand-in for the billing client's result: response code and debug message.
package com.android.billingclient.api;

public class e {
    private final int responseCode;
    private final String debugMessage;

    e(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** Debug message. */
    public String a() {
        return debugMessage;
    }

    /** Response code: 0 is OK, 3 is billing unavailable. */
    public int b() {
        return responseCode;
    }
}
