package dk.ralvavex.testtools.server;

/**
 * Constants of STS fault codes
 * 
 */
public interface StsFaultCodeValues {

    /** WST_INVALID_REQUEST */
    public static final String WST_INVALID_REQUEST = "wst:InvalidRequest";

    /** WST_FAILED_AUTHENTICATION */
    public static final String WST_FAILED_AUTHENTICATION = "wst:FailedAuthentication";

    /** WST_REQUEST_FAILED */
    public static final String WST_REQUEST_FAILED = "wst:RequestFailed";

    /** WST_AUTHENTICATION_BAD_ELEMENTS */
    public static final String WST_AUTHENTICATION_BAD_ELEMENTS = "wst:AuthenticationBadElements";

    /** WST_BAD_REQUEST */
    public static final String WST_BAD_REQUEST = "wst:BadRequest";

    /** WST_INVALID_TIME_RANGE */
    public static final String WST_INVALID_TIME_RANGE = "wst:InvalidTimeRange";
}
