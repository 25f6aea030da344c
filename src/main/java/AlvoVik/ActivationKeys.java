package AlvoVik;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The authenticator's secret key, kept encrypted with a key stretched from the PIN (PBKDF2,
 * AES-GCM), so a wrong PIN cannot reveal it.
 */
public class ActivationKeys {
    private static final String KEY = "IBK_OCRA_KEY";
    private static final String SALT = "IBK_KEY_SALT";
    private static final int ITERATIONS = 10000;

    private final PreferenceStore preferences;

    public ActivationKeys(PreferenceStore preferences) {
        this.preferences = preferences;
    }

    public boolean isPresent() {
        return preferences.get(KEY) != null;
    }

    public void save(String secretHex, String pin) throws GeneralSecurityException {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, pinKey(pin, salt), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(secretHex.getBytes(StandardCharsets.UTF_8));
        preferences.put(SALT, SrpSession.hex(salt));
        preferences.put(KEY, SrpSession.hex(iv) + ":" + SrpSession.hex(sealed));
    }

    /** The secret key; throws when the PIN is wrong or no key is stored. */
    public String read(String pin) throws GeneralSecurityException {
        String stored = preferences.get(KEY);
        String salt = preferences.get(SALT);
        if (stored == null || salt == null) {
            throw new GeneralSecurityException("no key");
        }
        String[] parts = stored.split(":");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, pinKey(pin, SrpSession.unhex(salt)), new GCMParameterSpec(128, SrpSession.unhex(parts[0])));
        return new String(cipher.doFinal(SrpSession.unhex(parts[1])), StandardCharsets.UTF_8);
    }

    public void clear() {
        preferences.remove(KEY);
        preferences.remove(SALT);
    }

    private static SecretKeySpec pinKey(String pin, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
