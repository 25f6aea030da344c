package AlvoVik;

import java.io.UnsupportedEncodingException;

/**
 * Logging and host accessor used by the IB Key library.
 */
public interface IbKeyAccessor {
    String getPlatform();

    String getName(String hashedUUID);

    String encodeBase64(byte[] data);

    /**
     * @param tag     log tag
     * @param level   log level
     * @param message message
     */
    void log(String tag, int level, String message);

    /**
     * @param tag     log tag
     * @param message message
     * @param e       exception
     */
    void logException(String tag, String message, Exception e);

    boolean isLoggable(String tag, int level);

    boolean matches(String key, String compare);

    boolean isValidFor(String deviceId, String prn, String field);

    Integer getInteger(String key);

    String getLanguage();

    String encodeHex(byte[] data);

    String getPlatformModel();

    boolean isSet(String key);

    String getPlatformVersion();

    String getVersion(String environment);

    String getAppVersion();

    boolean hasFlag(String flag);

    /**
     * remove given key-value
     * @param key key
     */
    void remove(String key);

    boolean isEnabled();

    int getLogLevel();

    String getEnvValue(String key);

    String getServerUrl(String environment);

    /**
     * @return this device's push registration id, the endpoint the server pushes to (null: none)
     */
    String getServerUrl();

    boolean isDebug();

    String getUserAgent();

    String getString(String key);

    String getDeviceId();

    byte[] getBytes(String key) throws UnsupportedEncodingException;

    /**
     * @return whether the library runs in test mode
     */
    boolean isTestMode();

    byte[] readBytes(String key) throws UnsupportedEncodingException;

    boolean isOnline();

    boolean isReady();

    boolean isActivated();

    void reset();
}
