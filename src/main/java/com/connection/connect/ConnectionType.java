package com.connection.connect;

/**
 * Which connection of the app: the primary (live) login, the live server's settings, or the demo.
 */
public enum ConnectionType {
    PRIMARY, LIVE, DEMO
}
