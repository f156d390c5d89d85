/*
 * Holds the extra keys under which the request code, permissions, result receiver and grant
 * results travel in intents and bundles.
 */
package hu.dravatec.cmadvertisement.utils.permission;

class Const {
    public static final String GRANT_RESULT = "grant_result";
    public static final String PERMISSIONS_ARRAY = "permissions_array";
    public static final String RESULT_RECEIVER = "result_receiver";
    public static final String REQUEST_CODE = "request_code";
    public static final int DEFAULT_CODE = 123;
}
