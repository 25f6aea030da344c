package com.connection.connect;

/**
 * What the login handshake of a connection needs from it.
 */
public interface Transport {
    String getPassword();
}
