package com.connection.common;

import com.connection.errors.ConnectionError;

/**
 * A connection error with a numeric code.
 */
public class ErrorInfo extends ConnectionError {

    public ErrorInfo(int code, String userMessage, String description) {
        super(code, userMessage, description);
    }
}
