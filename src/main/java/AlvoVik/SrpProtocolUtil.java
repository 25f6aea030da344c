/*
 * Computes the modular-exponent and hash values of a proof exchange, plus hashing, RSA, AES and
 * scrypt helpers, all as static methods on a package-private final class. Hex strings are parsed
 * with BigInteger, combined with modPow and digests, and returned as positive BigIntegers or
 * lowercase hex. generateM1 and computeK build a shared value through computeSharedHash, which
 * takes a hashPair result as its multiplier. generateM2 and verifyProof hash prime, shared value
 * and k into the proof that verifyProof compares. Leading zero bytes are stripped before most
 * hashing, so sign bytes from toByteArray do not change digests, and most failures are logged and
 * turned into null.
 */
package AlvoVik;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class SrpProtocolUtil {

	/**
	 * JDK logger used only by hmacSha256, computeK and computeM1Digest; the other methods log
	 * through the IbKeyAccessor they are given.
	 */
	protected static final Logger logger = Logger.getLogger("ProtocolUtilWeb");

	/**
	 * Drops leading 0x00 bytes, such as the sign byte BigInteger.toByteArray adds when the top bit
	 * is set. For example {0,0,5,7} becomes {5,7}, and an all-zero array becomes empty. Empty
	 * input, or an array not starting with zero, is returned as the same instance, not a copy.
	 */
	private static byte[] stripLeadingZeros(byte[] a) {
		final int noZeroIndex = 0;
		byte[] result = a;
		if (a.length != noZeroIndex && a[noZeroIndex] == 0) {
			final int length = a.length;
			int i;
			// i stops at the first non-zero byte, or at length if every byte is zero.
			for (i = 1; i < length; i++) {
				if (a[i] != 0) {
					break;
				}
			}
			byte[] stripped = new byte[length - i];
			System.arraycopy(a, i, stripped, 0, stripped.length);
			result = stripped;
		}
		return result;
	}

	/**
	 * Returns the HMAC-SHA256 of data under key, or null if the provider lacks HmacSHA256; key
	 * problems surface as InvalidKeyException from init.
	 */
	static byte[] hmacSha256(byte[] key, byte[] data) throws InvalidKeyException {
		Mac mac;
		try {
			mac = Mac.getInstance("HmacSHA256");
		} catch (NoSuchAlgorithmException e) {
			logger.severe("exception on hmacSHA256 " + e);
			return null;
		}
		SecretKeySpec keySpec = new SecretKeySpec(key, "HmacSHA256");
		mac.init(keySpec);
		return mac.doFinal(data);
	}

	/**
	 * Hashes the bytes of userIdHex with sha1Labeled, labelled by primeHex and ibKeyBId, to get
	 * the value passed as x. By position, computeSharedHash gets xModNszHex as exponent offset,
	 * gbHex as base, digestScheme parsed as the hex modulus, nszBHex as the powered value and
	 * hashPair(generatorHex, gbHex) as multiplier. Returns null if hashScheme is unknown.
	 */
	static BigInteger computeK(String primeHex, String ibKeyBId, String xModNszHex, String generatorHex, String userIdHex, String digestScheme, String nszBHex, String gbHex, String hashScheme) {
		BigInteger bigIntUserId = new BigInteger(userIdHex, 16);
		MessageDigest messageDigest;
		byte[] hashedInput = null;
		try {
			byte[] hashedInputBefore = stripLeadingZeros(bigIntUserId.toByteArray());
			hashedInput = sha1Labeled(hashedInputBefore, primeHex, ibKeyBId);
		} catch (NoSuchAlgorithmException e) {
			logger.severe("computeX generateK" + e);
		}
		try {
			messageDigest = MessageDigest.getInstance(hashScheme);
			BigInteger bigIntK = new BigInteger(1, hashedInput);
			// hashPair is evaluated before computeSharedHash runs, and its digest() resets
			// messageDigest, so both can share one instance.
			return computeSharedHash(messageDigest, xModNszHex, gbHex, digestScheme, nszBHex, hashPair(generatorHex, gbHex, messageDigest), bigIntK);
		} catch (NoSuchAlgorithmException e) {
			logger.severe("generateK: exception " + e);
		}
		return null;
	}

	/**
	 * Encodes both labels as US-ASCII bytes and hands off to sha1Mixed.
	 */
	private static byte[] sha1Labeled(byte[] seed1, String label1, String label2) throws NoSuchAlgorithmException {
		byte[] encodedLabel1 = label1.getBytes(StandardCharsets.US_ASCII);
		byte[] encodedLabel2 = label2.getBytes(StandardCharsets.US_ASCII);
		return sha1Mixed(seed1, encodedLabel1, encodedLabel2);
	}

	/**
	 * Two SHA-1 passes: label1, the separator byte 58 and label2 are hashed into interim; digest()
	 * resets the instance, so the second pass hashes seed1 followed by interim alone.
	 */
	private static byte[] sha1Mixed(byte[] seed1, byte[] label1, byte[] label2) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		digest.update(label1, 0, label1.length);
		digest.update((byte) 58);

		digest.update(label2, 0, label2.length);
		byte[] interim = digest.digest();
		digest.update(seed1, 0, seed1.length);
		digest.update(interim, 0, interim.length);
		return digest.digest();
	}

	/**
	 * Returns H(a || b) under the caller's digest as a positive BigInteger, where a and b are the
	 * hex arguments as minimal unsigned bytes; hex "00ff" and "ff" both give the single byte 0xff.
	 */
	private static BigInteger hashPair(String xModNszHex, String gbHex, MessageDigest messageDigest) {
        BigInteger bigIntXModNsz = new BigInteger(xModNszHex, 16);
        BigInteger bigIntGb = new BigInteger(gbHex, 16);
		messageDigest.update(stripLeadingZeros(bigIntXModNsz.toByteArray()));
		messageDigest.update(stripLeadingZeros(bigIntGb.toByteArray()));
		byte[] hashedXModNszAndGb = messageDigest.digest();
		return new BigInteger(1, hashedXModNszAndGb);
	}

	/**
	 * Computes t = gb - 3·(nszB^x mod N), with N parsed from userIdHex, then returns the hash of
	 * (t^(prime + k·x) mod N) with leading zeros removed. With N=23, nszB=5, x=2, gb=10, prime=3
	 * and k=1: 5^2 mod 23 = 2, t = 10 - 6 = 4, and 4^5 = 1024 mod 23 = 12, so the digest of the
	 * single byte 12 is returned. t may be negative, but modPow still yields a value in [0, N); N
	 * must be positive or modPow throws ArithmeticException.
	 */
	private static BigInteger computeSharedHash(MessageDigest messageDigest, String primeHex, String gbHex, String userIdHex, String nszBHex, BigInteger k, BigInteger x) {
		BigInteger three = new BigInteger("3");
        BigInteger bigIntPrime = new BigInteger(primeHex, 16);
        BigInteger bigIntGb = new BigInteger(gbHex, 16);
		BigInteger bigIntNszB = new BigInteger(nszBHex, 16);
		BigInteger bigIntUserIdHex = new BigInteger(userIdHex, 16);
		BigInteger triplediv = bigIntGb.subtract(three.multiply(bigIntNszB.modPow(x, bigIntUserIdHex)));
		BigInteger tripledivexp = triplediv.modPow(bigIntPrime.add(k.multiply(x)), bigIntUserIdHex);
		messageDigest.update(stripLeadingZeros(tripledivexp.toByteArray()));
		byte[] hashed = messageDigest.digest();
		return new BigInteger(1, hashed);
	}

	/**
	 * Hashes the values of userIdHex and nszBHex separately and XORs the two digests. It then
	 * hashes, in this order, that XOR, the digest of ibKeyBId's ASCII bytes, k, primeHex,
	 * generatorHex and shared, each number as bytes with leading zeros removed. Every digest()
	 * call resets the instance, so the three separate hashes do not leak into the final one.
	 * Returns null if hashScheme is unknown.
	 */
	private static BigInteger computeM1Digest(String ibKeyBId, String primeHex, String generatorHex, String userIdHex, String nszBHex, BigInteger k, BigInteger shared, String hashScheme) {
		try {
			MessageDigest digest = MessageDigest.getInstance(hashScheme);
			BigInteger bigIntPrime = new BigInteger(primeHex, 16);
			BigInteger bigIntUserIdHex = new BigInteger(userIdHex, 16);
			BigInteger bigIntNszB = new BigInteger(nszBHex, 16);
			BigInteger bigIntGeneratorHex = new BigInteger(generatorHex, 16);
			byte[] primeHash = digest.digest(ibKeyBId.getBytes(StandardCharsets.US_ASCII));
			byte[] primeGenHash = digest.digest(stripLeadingZeros(bigIntUserIdHex.toByteArray()));
			byte[] primeUserIdHash = digest.digest(stripLeadingZeros(bigIntNszB.toByteArray()));
			// Both digests come from the same algorithm, so their lengths match the count passed.
			byte[] xorPrimeHash = IbtkCalculator.xorBytes(primeGenHash, primeUserIdHash, primeGenHash.length);
			digest.update(xorPrimeHash);
			digest.update(primeHash);
			digest.update(stripLeadingZeros(k.toByteArray()));
			digest.update(stripLeadingZeros(bigIntPrime.toByteArray()));
			digest.update(stripLeadingZeros(bigIntGeneratorHex.toByteArray()));
			digest.update(stripLeadingZeros(shared.toByteArray()));
			byte[] hashed = digest.digest();
			return new BigInteger(1, hashed);
		} catch (NoSuchAlgorithmException e) {
			logger.severe("Exception from computeM1 : " + e);
		}
		return null;
	}

	/**
	 * Recomputes M2 and compares it as text: the hex is left-padded with zeros to 40 digits and
	 * matched case-sensitively against expected_hm2, so the expected value must be lowercase hex.
	 * Returns false if expected_hm2 is null or M2 could not be computed.
	 */
	static boolean verifyProof(String expected_hm2, String primeHex, BigInteger k, BigInteger shared, String hashScheme, IbKeyAccessor accessor) {
		BigInteger hm2Hash = generateM2(primeHex, k, shared, hashScheme, accessor);
		boolean hmMatch = false;
		if (expected_hm2 != null && hm2Hash != null) {
			hmMatch = expected_hm2.equals(leftPad40(hm2Hash.toString(16)));
		}
		return hmMatch;
	}

	/**
	 * Returns xModNsz^modPow mod prime as lowercase hex with no leading zeros. For example, base
	 * "2", exponent 10 and prime "3e8" (1000) give 1024 mod 1000 = 24, returned as "18".
	 */
	static String modPowHex(BigInteger modPow, String xModNszHex, String primeHex){
		String modPowHex;
		BigInteger bigIntXModNsz = new BigInteger(xModNszHex, 16);
		BigInteger bigIntPrime = new BigInteger(primeHex, 16);
		BigInteger bigIntModPow = bigIntXModNsz.modPow(modPow, bigIntPrime);
		modPowHex = bigIntModPow.toString(16);
		return modPowHex;
	}

	/**
	 * Derives x as SHA-1 over the bytes of nszBHex, labelled by ibKeyBId and primeHex. By
	 * position, computeSharedHash gets generatorHex as exponent offset, primeGbHash as base, gbHex
	 * as modulus, xModNszHex as powered value and hashPair(userIdHex, primeGbHash) as multiplier.
	 * computeM1Digest gets userIdHex, primeGbHash, gbHex and xModNszHex in its prime, generator,
	 * userId and nszB slots, with the value of nszBHex as k.
	 */
	static BigInteger generateM1(String ibKeyBId, String primeHex, String generatorHex, String userIdHex, String nszBHex, String gbHex, String xModNszHex, String primeGbHash, String hashScheme, IbKeyAccessor accessor) {
		BigInteger bigIntNszB = new BigInteger(nszBHex, 16);
        byte[] hashedInput = null;
		try{
			byte[] rGbByte = IbtkCalculator.toUnsignedBytes(bigIntNszB.toByteArray());
			hashedInput = sha1Labeled(rGbByte, ibKeyBId, primeHex);
		} catch (Exception e) {
			accessor.logException("IBKey CryptoUtils", "computeX generateM1", e);
		}
		try {
			MessageDigest messageDigest = MessageDigest.getInstance(hashScheme);
			BigInteger bigIntInputBefore = new BigInteger(1, hashedInput);
			BigInteger shared = computeSharedHash(messageDigest, generatorHex, primeGbHash, gbHex, xModNszHex, hashPair(userIdHex, primeGbHash, messageDigest), bigIntInputBefore);
			return computeM1Digest(ibKeyBId, userIdHex, primeGbHash, gbHex, xModNszHex, bigIntNszB, shared, hashScheme);
		} catch (Exception e) {
			accessor.logException("IBKey CryptoUtils", "generateM1 exception", e);
		}
		return null;
	}

	/**
	 * Hashes prime, shared and k, in that order, each converted by IbtkCalculator.toUnsignedBytes;
	 * reordering changes the value verifyProof compares. Any exception is logged and gives null.
	 */
	static BigInteger generateM2(String primeHex, BigInteger k, BigInteger shared, String hashScheme, IbKeyAccessor accessor) {
		try {
			MessageDigest digest = MessageDigest.getInstance(hashScheme);
			BigInteger bigIntPrime = new BigInteger(primeHex, 16);
			digest.update(IbtkCalculator.toUnsignedBytes(bigIntPrime.toByteArray()));
			digest.update(IbtkCalculator.toUnsignedBytes(shared.toByteArray()));
			digest.update(IbtkCalculator.toUnsignedBytes(k.toByteArray()));
			byte[] serverKey = digest.digest();
			return new BigInteger(1, serverKey);
		} catch (Exception e) {
			accessor.logException("IBKey CryptoUtils", "generateM2 exception", e);
		}
		return null;
	}

	/**
	 * Builds a public key from modulus and exponent. It encrypts the ASCII bytes of base64Pass
	 * with RSA/ECB/PKCS1Padding after they pass through toUnsignedBytes and addPkcs1Padding. The
	 * ciphertext is returned as lowercase hex without leading zeros, so it can be shorter than the
	 * modulus; exceptions propagate to the caller.
	 */
	static String rsaEncryptHex(String base64Pass, BigInteger modulusBI, BigInteger exponentBI) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		String encryptedHexPassword;
		PublicKey publicKey = IbtkCalculator.toPublicKey(modulusBI, exponentBI);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		byte[] ciphertext = cipher.doFinal(IbtkCalculator.addPkcs1Padding(IbtkCalculator.toUnsignedBytes(base64Pass.getBytes(StandardCharsets.US_ASCII))));
		BigInteger cipherBI = new BigInteger(1, ciphertext);
		encryptedHexPassword = cipherBI.toString(16);
		return encryptedHexPassword;
	}

	/**
	 * Prefixes 40 minus length zeros: "abc" gets 37 zeros, and strings of 40 or more characters
	 * come back unchanged.
	 */
	private static String leftPad40(String str) {
		return "0000000000000000000000000000000000000000".substring(Math.min(str.length(), 40)) + str;
	}

	/**
	 * Parses base-10 text and returns uppercase hex, so "255" gives "FF". Concatenating with ""
	 * turns a null argument into the text null, which fails with NumberFormatException.
	 */
	static String decimalToHex(String decimalString) {
		BigInteger bigDecimalString = new BigInteger("" + decimalString, 10);
		return bigDecimalString.toString(16).toUpperCase();
	}

	/**
	 * Matches the algorithm name case-insensitively; the HMAC names select the same plain digest,
	 * without any key. Empty input throws InvalidParameterException before any algorithm lookup.
	 * Strings are encoded in the platform default charset and fed in order into one digest,
	 * returned as lowercase hex without leading zeros.
	 */
	static String digestStrings(String hash, String... digestibleContents) throws NoSuchAlgorithmException {
		String hashUpper = hash.toUpperCase();
		if (digestibleContents.length==0) {
			throw new InvalidParameterException("Empty digestibleContents");
		}
		MessageDigest digest;
		switch (hashUpper) {
			case "MD5":
			case "HMACMD5":
				digest = MessageDigest.getInstance("MD5");
				break;
			case "SHA1":
			case "SHA-1":
			case "HMACSHA1":
				digest = MessageDigest.getInstance("SHA-1");
				break;
			case "SHA256":
			case "SHA-256":
			case "HMACSHA256":
				digest = MessageDigest.getInstance("SHA-256");
				break;
			case "SHA384":
			case "SHA-384":
			case "HMACSHA384":
				digest = MessageDigest.getInstance("SHA-384");
				break;
			case "SHA512":
			case "SHA-512":
			case "HMACSHA512":
				digest = MessageDigest.getInstance("SHA-512");
				break;
			default:
				throw new InvalidParameterException("Invalid hash");
		}
		for (String s : digestibleContents) {
			digest.update(s.getBytes());
		}
		BigInteger messageDigestBI = new BigInteger(1, digest.digest());
		return messageDigestBI.toString(16);
	}

	/**
	 * Lowercase hex of digestBytes, with leading zero digits dropped.
	 */
	static String digestBytesHex(String hash, byte[][] digestibleContents) throws NoSuchAlgorithmException {
		BigInteger digestBytesBI = digestBytes(hash, digestibleContents);
		return digestBytesBI.toString(16);
	}

	/**
	 * Same name mapping and empty-input rule as digestStrings, but it returns the digest as a
	 * positive BigInteger.
	 */
	static BigInteger digestBytes(String hash, byte[][] digestibleContents) throws NoSuchAlgorithmException {
		String hashUpper = hash.toUpperCase();
		if (digestibleContents.length==0) {
			throw new InvalidParameterException("Empty digestibleContents");
		}
		MessageDigest digest;
		switch (hashUpper) {
			case "MD5":
			case "HMACMD5":
				digest = MessageDigest.getInstance("MD5");
				break;
			case "SHA1":
			case "SHA-1":
			case "HMACSHA1":
				digest = MessageDigest.getInstance("SHA-1");
				break;
			case "SHA256":
			case "SHA-256":
			case "HMACSHA256":
				digest = MessageDigest.getInstance("SHA-256");
				break;
			case "SHA384":
			case "SHA-384":
			case "HMACSHA384":
				digest = MessageDigest.getInstance("SHA-384");
				break;
			case "SHA512":
			case "SHA-512":
			case "HMACSHA512":
				digest = MessageDigest.getInstance("SHA-512");
				break;
			default:
				throw new InvalidParameterException("Invalid hash");
		}
		for (byte[] s : digestibleContents) {
			// Leading zero bytes are stripped per array, so {0,1} and {1} hash alike and an
			// all-zero array adds nothing.
			digest.update(stripLeadingZeros(s));
		}
		return new BigInteger(1, digest.digest());
	}

	/**
	 * Encrypts plaintext with AES/GCM and a 128-bit tag. The 128-bit key is the first 16 bytes of
	 * SHA-256(key) and the 16-byte IV is the first 16 bytes of SHA-256(salt). Returns hex via the
	 * accessor, or null after logging when key or salt is null or a crypto step fails. decryptAes
	 * with algorithm id 2 and the same key and salt derives the same key and IV.
	 */
	static String encryptAesGcm(String key, String plaintext, String salt, IbKeyAccessor accessor) {
		if (key == null) {
			accessor.log("ProtocolUtil", 3, "key must not be null");
			return null;
		}
		if (salt == null) {
			accessor.log("ProtocolUtil", 3, "salt must not be null");
			return null;
		}
		SecretKeySpec aesKey = null;
		try {
			// The offset 0 and length 16 keep only the first half of the 32-byte SHA-256 digest.
			aesKey = new SecretKeySpec(IbtkCalculator.digest("SHA-256", key.getBytes(StandardCharsets.UTF_8)), 0, 16, "AES");
		} catch (IllegalStateException e) {
			accessor.logException("ProtocolUtil", "exception", e);
		}
		if (aesKey == null) {
			return null;
		}
		byte[] encrypted;
		try {
			Cipher gcmCipher = Cipher.getInstance("AES/GCM/NoPadding");
			accessor.log("ProtocolUtil", 0, "AES Encrypt with " + "AES/GCM/NoPadding");
			byte[] saltBytes = IbtkCalculator.digest("SHA-256", salt.getBytes(StandardCharsets.UTF_8));
			GCMParameterSpec ivSpec = new GCMParameterSpec(128, saltBytes, 0, 16);
			gcmCipher.init(Cipher.ENCRYPT_MODE, aesKey, ivSpec);
			// GCM in JCE appends the 16-byte tag, so the output is 16 bytes longer than the
			// plaintext bytes.
			encrypted = gcmCipher.doFinal(plaintext.getBytes());
		} catch (final InvalidKeyException | InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchPaddingException | BadPaddingException | IllegalBlockSizeException e) {
			accessor.logException("ProtocolUtil", "exception", e);
			return null;
		}
		return accessor.encodeHex(encrypted);
	}

	/**
	 * Unlike encryptAesGcm, a null key or salt throws NullPointerException after logging, and
	 * crypto failures are logged then rethrown. Key and IV come from SHA-256 of key and salt as in
	 * encryptAesGcm. accessor.readBytes turns the hex ciphertext into bytes, and the plaintext is
	 * decoded as UTF-8.
	 */
	static String decryptAes(String key, String salt, String hexCipherText, Integer algorithimId, IbKeyAccessor accessor) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		if (key == null) {
			accessor.log("ProtocolUtil", 3, "key must not be null");
			throw new NullPointerException("getDecryptedAESValueForFile(...) - key must not be null");
		}
		if (salt == null) {
			accessor.log("ProtocolUtil", 3, "salt must not be null");
			throw new NullPointerException("getDecryptedAESValueForFile(...) - salt must not be null");
		}
		SecretKeySpec aesKey;
		try {
			aesKey = new SecretKeySpec(IbtkCalculator.digest("SHA-256", key.getBytes(StandardCharsets.UTF_8)), 0, 16, "AES");
		} catch (IllegalStateException e) {
			accessor.logException("ProtocolUtil", "exception", e);
			throw e;
		}
		byte[] decryptedBytes;
		// Only id 2 selects GCM; null or any other id uses CBC with PKCS5 padding. The null test
		// comes first so unboxing in the comparison never sees null.
		if (algorithimId == null || algorithimId != 2) {
			try {
				accessor.log("ProtocolUtil", 0, "AES Decrypt with " + "AES/CBC/PKCS5Padding");
				Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				byte[] saltBytes = IbtkCalculator.digest("SHA-256", salt.getBytes(StandardCharsets.UTF_8));
				IvParameterSpec iv = new IvParameterSpec(saltBytes, 0, 16);
				cipher.init(Cipher.DECRYPT_MODE, aesKey, iv);
				decryptedBytes = cipher.doFinal(accessor.readBytes(hexCipherText));
			} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
				accessor.logException("ProtocolUtil", "exception", e);
				throw e;
			}
			return new String(decryptedBytes, StandardCharsets.UTF_8);
		} else {
			try {
				accessor.log("ProtocolUtil", 0, "AES Decrypt with " + "AES/GCM/NoPadding");
				Cipher gcmCipher = Cipher.getInstance("AES/GCM/NoPadding");
				byte[] saltBytes = IbtkCalculator.digest("SHA-256", salt.getBytes(StandardCharsets.UTF_8));
				GCMParameterSpec ivSpec = new GCMParameterSpec(128, saltBytes, 0, 16);
				gcmCipher.init(Cipher.DECRYPT_MODE, aesKey, ivSpec);
				// GCM checks the tag here, so altered ciphertext or a wrong key fails with
				// AEADBadTagException, caught as its parent BadPaddingException.
				decryptedBytes = gcmCipher.doFinal(accessor.readBytes(hexCipherText));
			} catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException | UnsupportedEncodingException e) {
				accessor.logException("ProtocolUtil", "exception", e);
				throw e;
			}
			return new String(decryptedBytes, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Runs ScryptKdf.derive over the pin bytes, in the platform default charset, and the UTF-8
	 * salt bytes with arguments 1024, 8, 1 and 64. The elapsed milliseconds are logged every time,
	 * not only when fullDebug is set.
	 */
	static BigInteger stretchPin(boolean fullDebug, String pin, String salt, IbKeyAccessor accessor) throws GeneralSecurityException {
		BigInteger xb;
		if (fullDebug) {
			accessor.log("ProtocolUtil", 1, "getPinStretched() called");
		}
		byte[] p = pin.getBytes();
		byte[] s  = salt.getBytes(StandardCharsets.UTF_8);

		long time = System.currentTimeMillis() ;
		byte[] result = ScryptKdf.derive(p, s, 1024, 8, 1, 64);
		accessor.log("ProtocolUtil", 1, "time taken to stretch pin = " + (System.currentTimeMillis() - time) + "ms");
		// The signed constructor is used, so the result is negative whenever the first derived
		// byte has its top bit set.
		xb = new BigInteger(result);
		return xb;
	}

	/**
	 * Removes leading '0' characters: "00a1" becomes "a1", "000" becomes the empty string, and
	 * text not starting with '0' is returned as is.
	 */
	static String stripLeadingZeroChars (String s) {
		final char noZeroChar = '0';
		if (s.length() == 0 || s.charAt(0) != noZeroChar) {
			return s;
		}
		final int length = s.length();
		int i;
		for (i = 0; i < length; i++) {
			if (s.charAt(i) != noZeroChar) {
				break;
			}
		}
		return s.substring(i);
	}
}
