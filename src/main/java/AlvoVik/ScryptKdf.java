package AlvoVik;

import org.bouncycastle.crypto.generators.SCrypt;

/**
 * The scrypt key derivation (RFC 7914) that stretches the PIN.
 */
final class ScryptKdf {
    private ScryptKdf() {
    }

    static byte[] derive(byte[] password, byte[] salt, int n, int r, int p, int length) {
        return SCrypt.generate(password, salt, n, r, p, length);
    }
}
