package credentials;

import java.nio.charset.StandardCharsets;

/**
 * Keys used to code values the app stores on the device.
 */
public class CipherKeys {
    private static final byte[] DEFAULT_KEY = "login.user.token".getBytes(StandardCharsets.UTF_8);

    public static byte[] getDefaultKey() {
        return DEFAULT_KEY.clone();
    }
}
