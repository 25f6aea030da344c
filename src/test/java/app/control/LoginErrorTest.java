/*
 * Builds refused AuthResponses, sends each through its byte form and back, and checks which
 * LoginError the parsed response maps to and whether it is shown to the user.
 */
package app.control;

import static org.junit.Assert.*;

import com.connection.auth2.AuthResponse;

import java.util.Collections;

import org.junit.Test;

/** A refused login travels as the server's AuthResponse and reaches the user as a LoginError. */
public class LoginErrorTest {

    private static LoginError refusal(int code, AuthResponse.ErrorReason reason, String message) {
        // The round trip through toBytes and parse means the mapping is tested on what the wire
        // carries rather than on the built object.
        byte[] wire = new AuthResponse(false, code, reason, message, Collections.<String, String>emptyMap()).toBytes();
        return AuthResponse.parse(wire).toError();
    }

    @Test public void refusalsBecomeTheirErrors() {
        assertSame(LoginError.INVALID_CREDENTIALS, refusal(300, null, "Invalid username or password"));
        assertSame(LoginError.TST_FAILED, refusal(201, null, "Stored login is no longer valid"));
        assertSame(LoginError.DISCONNECTED_CONCURRENT, refusal(100, AuthResponse.ErrorReason.DISCONNECTED_BY_CONCURRENT, ""));
        assertEquals(LoginError.fromAuthReason(AuthResponse.ErrorReason.INCORRECT_SECURITY_CODE).message(),
                refusal(100, AuthResponse.ErrorReason.INCORRECT_SECURITY_CODE, "Incorrect security code").message());
        // An unlisted code with a message keeps both its code and its message. The same kind of
        // code with an empty message, 778 below, falls back to UNKNOWN.
        LoginError other = refusal(777, null, "Account locked");
        assertEquals(777, other.getCode());
        assertEquals("Account locked", other.message());
        assertSame(LoginError.UNKNOWN, refusal(778, null, ""));

        // a silent refusal shows nothing; the others are shown
        assertFalse(refusal(100, AuthResponse.ErrorReason.SILENT, "").isDisplayable());
        assertTrue(LoginError.INVALID_CREDENTIALS.isDisplayable());
        assertTrue(other.isDisplayable());
    }
}
