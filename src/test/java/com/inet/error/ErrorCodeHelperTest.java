/*
 * Checks that ErrorCodeHelper.getHttpStatusCode maps error codes and exception types to HTTP
 * status codes. It also checks that a code registered through addForbiddenCode gives 403
 * afterwards.
 */
package com.inet.error;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.FileNotFoundException;

import org.junit.jupiter.api.Test;

import com.inet.http.error.HttpFailedException;

public class ErrorCodeHelperTest
{
    /**
     * The codes and exceptions it knows give 401, 403, 404 and 503, an HttpFailedException its own status, any other
     * error 500.
     */
    @Test
    public void httpStatusCodes()
    {
        assertEquals( 401, ErrorCodeHelper.getHttpStatusCode( new BaseException( BaseErrorCode.UserLoginRequired, null ) ) );
        assertEquals( 403, ErrorCodeHelper.getHttpStatusCode( new BaseException( BaseErrorCode.forbidden, null ) ) );
        assertEquals( 404, ErrorCodeHelper.getHttpStatusCode( new BaseException( BaseErrorCode.AccessDeniedOrFileNotExists, null ) ) );
        // A plain FileNotFoundException maps to 404, the same as the code for access denied or a
        // missing file.
        assertEquals( 404, ErrorCodeHelper.getHttpStatusCode( new FileNotFoundException() ) );
        assertEquals( 503, ErrorCodeHelper.getHttpStatusCode( new ServiceUnavailableException( "down" ) ) );
        // 418 is not one of the fixed codes, so the result must come from the status held by the
        // exception.
        assertEquals( 418, ErrorCodeHelper.getHttpStatusCode( new HttpFailedException( 418, "teapot" ) ) );
        assertEquals( 500, ErrorCodeHelper.getHttpStatusCode( new IllegalStateException() ) );

        // Registers LicenseInvalid as a forbidden code, so a BaseException with that code gives
        // 403 after this call.
        ErrorCodeHelper.addForbiddenCode( BaseErrorCode.LicenseInvalid );
        assertEquals( 403, ErrorCodeHelper.getHttpStatusCode( new BaseException( BaseErrorCode.LicenseInvalid, null ) ) );
    }
}
