package AlvoVik;

import org.json.JSONObject;

/**
 * Reads and saves the activation data (OCRA key, serial number, counter) under the PIN and the
 * device id, and checks the device id and the server's challenges against what was stored.
 */
final class KeySaver {
    private static final String TAG = "IBKey Keys";
    private static final String HUUID = "IBK_HUUID";

    private KeySaver() {
    }

    private static String fileName(String uuid) {
        return ActivationStorage.hashData("SHA-1", uuid);
    }

    /** The stored activation data, or null when the PIN or the device id cannot decrypt it. */
    static JSONObject readKeys(boolean debug, String pin, String uuid, ActivationKeys keys, PreferenceStore preferences,
                               IbKeyAccessor accessor) {
        try {
            return ActivationStorage.loadData(debug, pin, uuid, fileName(uuid), keys, preferences, accessor);
        } catch (Exception e) {
            accessor.log(TAG, 3, "keys not readable: " + e);
            return null;
        }
    }

    /**
     * Saves the activation data; the counter is stored one further, as each response uses its
     * counter once.
     */
    static boolean saveKeys(boolean debug, String pin, String uuid, JSONObject data, ActivationKeys keys,
                            PreferenceStore preferences, IbKeyAccessor accessor) {
        try {
            ActivationStorage.storeData(debug, pin, uuid, fileName(uuid), data.getString("serialNo"), data.getString("ocraKey"),
                    data.getInt("counter") + 1, keys, preferences, accessor);
            return true;
        } catch (Exception e) {
            accessor.logException(TAG, "saveKeys", e);
            return false;
        }
    }

    /**
     * The activation data that reads without the PIN: the serial number stored for this device id,
     * or null when the device id changed or nothing was stored.
     */
    static JSONObject readKeyData(boolean debug, String customerId, String uuid, ActivationKeys keys, PreferenceStore preferences,
                                  IbKeyAccessor accessor) {
        String serialNo = preferences.get("IBK_SERIAL");
        if (serialNo == null || keys.read(fileName(uuid)) == null) {
            accessor.log(TAG, 3, "no activation data for " + customerId);
            return null;
        }
        try {
            return new JSONObject().put("serialNo", serialNo);
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    static void savePhoneAuthHuuid(boolean debug, String uuid, PreferenceStore preferences, IbKeyAccessor accessor) {
        preferences.put(HUUID, fileName(uuid));
    }

    /** The device id differs from the one the activation was stored with. */
    static boolean hasUuidChanged(boolean debug, String uuid, PreferenceStore preferences, IbKeyAccessor accessor)
            throws java.security.NoSuchAlgorithmException {
        String stored = preferences.get(HUUID);
        return stored != null && !stored.equals(fileName(uuid));
    }

    /** The callback that mobile TWS wants the answer on is an absolute address (scheme and host). */
    static boolean isCallbackValid(boolean debug, String callback, IbKeyAccessor accessor) {
        try {
            java.net.URI uri = new java.net.URI(callback);
            return uri.getScheme() != null && uri.getHost() != null;
        } catch (java.net.URISyntaxException e) {
            accessor.log(TAG, 4, "invalid callback: " + e.getMessage());
            return false;
        }
    }

    /** The verifier is the server's HMAC-SHA256 of the challenge, keyed with the hashed device id. */
    static boolean verifyChallenge(boolean debug, String challenge, String hashedUuid, String verifier, IbKeyAccessor accessor) {
        try {
            String expected = accessor.encodeHex(SrpProtocolUtil.hmacSha256(hashedUuid.getBytes(), challenge.getBytes()));
            return expected.equalsIgnoreCase(verifier);
        } catch (java.security.InvalidKeyException e) {
            accessor.logException(TAG, "verifyChallenge", e);
            return false;
        }
    }
}
