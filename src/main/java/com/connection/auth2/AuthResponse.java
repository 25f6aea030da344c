/*
 * Carries a login's outcome as one flat TLV list: status ("ok" or "fail"), numeric code, reason
 * name, message, then key/value pairs. AuthSession parses it from an AUTH_RESULT frame, reads
 * values() such as the token and expiry, and on refusal calls toError to pick the LoginError to
 * report. toBytes writes the same layout that parse reads.
 */
package com.connection.auth2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.control.LoginError;
import login.LoginResponse;

/**
 * Result of a login (data of frame 1696): "ok" with the session's values, or "fail" with the
 * LoginError code, the reason and the server's message.
 */
public class AuthResponse {
    public enum ErrorReason {
        DISCONNECTED_BY_CONCURRENT, READ_ONLY_LOGIN_FAILED, TST_LOGIN_FAILED, SILENT, INCORRECT_SECURITY_CODE,
        SECURE_CODE_CARD_HAS_EXPIRED, INTERNAL_ERROR;

        /**
         * Matches the exact constant name and returns null for unknown, empty or null names rather
         * than throwing, so toError then falls back to the numeric code.
         */
        static ErrorReason of(String name) {
            for (ErrorReason r : values()) {
                if (r.name().equals(name)) {
                    return r;
                }
            }
            return null;
        }
    }

    private final boolean ok;
    private final int code;
    private final ErrorReason reason;
    private final String message;
    private final Map<String, String> values;

    public AuthResponse(boolean ok, int code, ErrorReason reason, String message, Map<String, String> values) {
        this.ok = ok;
        this.code = code;
        this.reason = reason;
        this.message = message;
        // A null map becomes an empty one, so values() and toBytes never see null.
        this.values = values == null ? new LinkedHashMap<String, String>() : values;
    }

    public boolean isOk() {
        return ok;
    }

    public int code() {
        return code;
    }

    public ErrorReason reason() {
        return reason;
    }

    public String message() {
        return message;
    }

    public Map<String, String> values() {
        return values;
    }

    public LoginResponse loginResponse() {
        return new LoginResponse(values);
    }

    /** The error to show for a refused login. */
    public LoginError toError() {
        // A recognized reason takes precedence over the numeric code.
        if (reason != null) {
            return LoginError.fromAuthReason(reason);
        }
        if (code == LoginError.INVALID_CREDENTIALS.getCode()) {
            return LoginError.INVALID_CREDENTIALS;
        } else if (code == LoginError.DISCONNECTED_CONCURRENT.getCode()) {
            return LoginError.DISCONNECTED_CONCURRENT;
        } else if (code == LoginError.READ_ONLY_FAILED.getCode()) {
            return LoginError.READ_ONLY_FAILED;
        } else if (code == LoginError.TST_FAILED.getCode()) {
            return LoginError.TST_FAILED;
        }
        // An unmapped code with a non-empty message keeps both; e.g. code 99 with message "x"
        // gives LoginError(99, "x", "auth:x"). Without a message the result is UNKNOWN.
        return message != null && message.length() > 0 ? new LoginError(code, message, "auth:" + message) : LoginError.UNKNOWN;
    }

    public byte[] toBytes() {
        // The fixed fields go first in this order, with "" for a missing reason; parse reads them
        // back at indices 0 to 3.
        TlvBuilder tlv = TlvBuilder.create().append(ok ? "ok" : "fail").append(String.valueOf(code))
                .append(reason == null ? "" : reason.name()).append(message);
        // Pairs are written key then value, in the map's iteration order.
        for (Map.Entry<String, String> e : values.entrySet()) {
            tlv.append(e.getKey()).append(e.getValue());
        }
        return tlv.build();
    }

    public static AuthResponse parse(byte[] data) {
        List<byte[]> v = TlvBuilder.parse(data, 0);
        Map<String, String> values = new LinkedHashMap<>();
        // Pairs start after the four fixed fields, and the i + 1 bound drops a trailing key that
        // has no value; e.g. 7 entries yield one pair, from entries 4 and 5.
        for (int i = 4; i + 1 < v.size(); i += 2) {
            values.put(TlvBuilder.string(v, i), TlvBuilder.string(v, i + 1));
        }
        int code;
        // Any exception while reading or parsing the code, such as a missing or non-numeric field,
        // falls back to UNKNOWN's code.
        try {
            code = Integer.parseInt(TlvBuilder.string(v, 1));
        } catch (Exception e) {
            code = LoginError.UNKNOWN.getCode();
        }
        // The response counts as accepted only when the first field is exactly "ok"; anything else
        // is a refusal.
        return new AuthResponse("ok".equals(TlvBuilder.string(v, 0)), code, ErrorReason.of(TlvBuilder.string(v, 2)), TlvBuilder.string(v, 3), values);
    }
}
