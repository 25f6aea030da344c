package com.connection.auth2;

import com.connection.errors.ConnectionError;

import java.util.ArrayList;
import java.util.List;

/**
 * Record of one login connection: where it went and the errors it met, for disconnect tracking.
 */
public class LoginTransport {
    private final List<ConnectionError> errors = new ArrayList<>();
    private String host;

    public LoginTransport() {
    }

    public LoginTransport(String host) {
        this.host = host;
    }

    public String host() {
        return host;
    }

    public synchronized void recordError(ConnectionError error) {
        errors.add(error);
    }

    @Override
    public String toString() {
        return "LoginTransport[host=" + host + ", errors=" + errors.size() + "]";
    }
}
