package com.connection.auth2;

/**
 * Token bytes as the TokenStore hands them out; fallback-encrypted when coded with the app's own key.
 */
public class AppFormats {
    private final byte[] bytes;
    private final boolean fallbackEncrypted;

    AppFormats(byte[] bytes) {
        this(bytes, false);
    }

    AppFormats(byte[] bytes, boolean fallbackEncrypted) {
        this.bytes = bytes == null ? new byte[0] : bytes.clone();
        this.fallbackEncrypted = fallbackEncrypted;
    }

    public static AppFormats fromBytes(byte[] bytes) {
        return new AppFormats(bytes, false);
    }

    public static AppFormats fromFallbackEncrypted(byte[] bytes) {
        return new AppFormats(bytes, true);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public boolean isFallbackEncrypted() {
        return fallbackEncrypted;
    }
}
