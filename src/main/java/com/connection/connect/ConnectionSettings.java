/*
 * Keeps one settings object per connection type in a static map, created on the first get() for
 * that type and reused afterwards. A new object reads its values from SharedPreferences when the
 * Application is reachable, otherwise it keeps the defaults. Because the object is cached, one
 * created before the Application existed keeps its in-memory values and does not read the stored
 * ones later. set() changes the fields first and then writes them to the preferences, and
 * ConnectionParams.of() reads the current host, port and SSL flag through the synchronized
 * getters.
 */
package com.connection.connect;

import android.content.Context;
import android.content.SharedPreferences;

import atws.shared.app.AppHolder;

import java.util.EnumMap;
import java.util.Map;

/**
 * The app's own connection settings: host, port and SSL of each connection type. They are kept in
 * the SharedPreferences file "connection_settings" (keys "PRIMARY.host", "PRIMARY.port",
 * "PRIMARY.ssl", ...); the defaults are 127.0.0.1, port 4000, no SSL. Before the Application exists
 * they live in memory only.
 */
public class ConnectionSettings {
    public static final String PREFS = "connection_settings";
    public static final String DEFAULT_HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 4000;

    /**
     * EnumMap is not thread-safe, so every access goes through get(), which holds the class lock.
     */
    private static final Map<ConnectionType, ConnectionSettings> s_settings = new EnumMap<ConnectionType, ConnectionSettings>(ConnectionType.class);

    private final ConnectionType m_type;
    private String m_host = DEFAULT_HOST;
    private int m_port = DEFAULT_PORT;
    private boolean m_ssl;

    private ConnectionSettings(ConnectionType type) {
        m_type = type;
        SharedPreferences p = prefs();
        if (p != null) {
            // Keys are the enum name plus a suffix, for example "LIVE.port". A missing key falls
            // back to the default.
            m_host = p.getString(type + ".host", DEFAULT_HOST);
            m_port = p.getInt(type + ".port", DEFAULT_PORT);
            m_ssl = p.getBoolean(type + ".ssl", false);
        }
    }

    /**
     * The class-level lock makes sure two threads cannot create two different objects for the same
     * type.
     */
    public static synchronized ConnectionSettings get(ConnectionType type) {
        ConnectionSettings s = s_settings.get(type);
        if (s == null) {
            s = new ConnectionSettings(type);
            s_settings.put(type, s);
        }
        return s;
    }

    /**
     * Points every connection type at this host and port (plain socket).
     */
    public static void setAll(String host, int port) {
        // Each type is updated under its own lock, so a reader running in between may see some
        // types changed and others not yet.
        for (ConnectionType t : ConnectionType.values()) {
            get(t).set(host, port, false);
        }
    }

    public synchronized void set(String host, int port, boolean ssl) {
        m_host = host;
        m_port = port;
        m_ssl = ssl;
        SharedPreferences p = prefs();
        if (p != null) {
            // apply() writes asynchronously. Since the fields were already set, readers see the
            // new values right away.
            p.edit().putString(m_type + ".host", host).putInt(m_type + ".port", port).putBoolean(m_type + ".ssl", ssl).apply();
        }
    }

    public synchronized String host() {
        return m_host;
    }

    public synchronized int port() {
        return m_port;
    }

    public synchronized boolean ssl() {
        return m_ssl;
    }

    /**
     * Returns null when there is no AppHolder or it has no application yet. Callers then skip
     * reading or writing the preferences.
     */
    private static SharedPreferences prefs() {
        AppHolder holder = AppHolder.instance();
        Context context = holder != null ? holder.getApplication() : null;
        return context != null ? context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) : null;
    }

    @Override
    public String toString() {
        return m_type + " " + host() + ":" + port() + (ssl() ? " ssl" : "");
    }
}
