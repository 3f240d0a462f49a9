// Stand-in for AQuery's AjaxStatus: a small working replacement of the members this app calls.
package com.androidquery.callback;

public class AjaxStatus {
    public static final int NETWORK_ERROR = -101;
    public static final int TRANSFORM_ERROR = -102;

    private final int code;
    private final String error;

    public AjaxStatus(int code, String error) {
        this.code = code;
        this.error = error;
    }

    /** HTTP status code, or a negative code (e.g. NETWORK_ERROR) when no answer arrived. */
    public int getCode() { return code; }

    /** Body text of a non-2xx answer (or a network error message), null on success. */
    public String getError() { return error; }
}
