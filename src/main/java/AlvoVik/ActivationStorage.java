package AlvoVik;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A static and stateless utility class that handles reading and writing the encrypted activation data.
 * This class is also responsible for returning a hash of given data.
 */
final class ActivationStorage {

    /**
     * a salt string is hashed to a salt. Pin is then stretched and encrypted/decrypted using such salt. <br>
     *
     * @param verbose           verbose logging
     * @param uuid              original device uuid
     * @param encryptionVersion version used for generating the correct salt
     * @param logger            logger
     * @return hashed salt
     * @throws IllegalArgumentException thrown if an invalid encryption method is passed in.
     */
    private static String getSalt(final boolean verbose, final String uuid, final int encryptionVersion, final IbKeyAccessor logger) {
        if (verbose) {
            logger.log("IBKey Utils", 1, "getSalt() start");
        }
        String salt = "";
        switch (encryptionVersion) {
            case 2:
            case 3:
                try {
                    salt = Build.DISPLAY + "31" + Build.MODEL + "31" + uuid;
                    logger.log("IBKey Utils", 2, "getSalt salt: " + salt + " ; model: " + Build.MODEL + " ; " + Build.DISPLAY + " ; encryptionTypeStored: " + encryptionVersion);
                } catch (NoClassDefFoundError noClassDefFoundError) {
                    logger.log("IBKey Utils", 2, "java.lang.NoClassDefFoundError: android/os/Build");
                }
                break;
            case 4:
            case 5:
                String serial = "";
                String model = "";
                try {
                    serial = Build.SERIAL;
                    model = Build.MODEL;
                } catch (NoClassDefFoundError noClassDefFoundError) {
                    logger.log("IBKey Utils", 2, "java.lang.NoClassDefFoundError: android/os/Build");
                }
                if (logger.isTestMode()) {
                    serial = "05157df51c35c338";
                }
                salt = serial + "31" + uuid;
                if (verbose) {
                    logger.log("IBKey Utils", 2, "getSalt salt v2: " + salt + " ; serial: " + serial + " ; " + model+ " ; encryptionTypeStored : " + encryptionVersion);
                }
                break;

            case 6:
                salt = uuid + "31" + uuid;
                if (verbose) {
                    logger.log("IBKey Utils", 2, "getSalt salt v3: " + salt + " ; encryptionTypeStored : " + encryptionVersion);
                }
                break;

            default:
                logger.log("IBKey Utils", 4, "getSalt salt invalid; encryptionTypeStored : " + encryptionVersion);
                throw new IllegalArgumentException("Invalid Encryption Method parameter");
        }

        try {
            if (false) {
                // lets the handler below compile; digest() declares no checked exception
                throw (NoSuchAlgorithmException) null;
            }
            byte[] out = IbtkCalculator.digest("SHA-256", salt.getBytes());
            salt = new BigInteger(1, out).toString(16);
        } catch (NoSuchAlgorithmException e) {
            logger.log("IBKey Utils", 4, "hashSHA256 getHashForAlgo() exception");
            return null;
        }
        return salt;
    }

    /**
     * stores activation related info to activation file, encrypted.<br>
     *
     * @param verbose                    verbose logging
     * @param pin                        pin
     * @param uuid                       uuid
     * @param hUuid                      hashed uuid
     * @param serialNo                   serial No
     * @param ocraKey                    ocraKey
     * @param counter                    counter stored with the key
     * @param accessor                   accessor
     * @param preferenceAccessor         pref accessor
     * @param logger                     logger
     * @throws GeneralSecurityException security exception
     * @throws JSONException            JSON exception
     */
    static void storeData(final boolean verbose,
                           final String pin, final String uuid, final String hUuid,
                           final String serialNo,
                           final String ocraKey,
                           final int counter,
                           final ActivationKeys accessor,
                           final PreferenceStore preferenceAccessor,
                           final IbKeyAccessor logger)
            throws GeneralSecurityException, JSONException {
        if (verbose) {
            logger.log("IBKey Utils", 1, "storeData() start");
        }

        JSONObject json = new JSONObject();
        json.put("ocraKey", ocraKey);
        json.put("serialNo", serialNo);
        json.put("counter", counter);
        Integer encryptionMethodTypeStored = preferenceAccessor.getInteger("encryptionMethod");
        int currentEncryptionMethodTypeStored = 6;
        if (verbose) {
            logger.log("IBKey Utils", 2, "encryption type stored: " + encryptionMethodTypeStored);
        }
        String salt = getSalt(verbose, uuid, currentEncryptionMethodTypeStored, logger);

        BigInteger stretchedPin = SrpProtocolUtil.stretchPin(verbose, pin, salt, logger);
        String key = stretchedPin.toString(16);

        String content = SrpProtocolUtil.encryptAesGcm(key, json.toString(), salt, logger);

        if (verbose) {
            logger.log("IBKey Utils", 1, "storeData() encryptedContent ready");
        }
        accessor.save(hUuid, content, pin);
        preferenceAccessor.putInt("encryptionMethod", currentEncryptionMethodTypeStored);
        preferenceAccessor.putInt("ENCRYPTION_ALGORITHM_VERSION", 2);

        if (encryptionMethodTypeStored != null &&
            encryptionMethodTypeStored != currentEncryptionMethodTypeStored) {
            logger.log("IBKey Utils", 2, "storeData update encryption method; old " +
                                                             "encrypt: " + encryptionMethodTypeStored + "; new: " + currentEncryptionMethodTypeStored);
        }
        if (verbose) {
            logger.log("IBKey Utils", 2, "Completed storeData fileName: " + hUuid + " for " + hashData("SHA-256", uuid));
        }
    }


    /**
     * Loads information related to this user from the UUID hashed filename.
     *
     * @param verbose               verbose logging
     * @param pin                   authentication PIN
     * @param uuid                  original device uuid
     * @param hUuid                 original device hashed uuid
     * @param accessor              used to access the stored file.
     * @param preferenceAccessor    pref accessor
     * @param logger                logger
     * @return decrypted and json parsed content.
     * @throws UnsupportedEncodingException exception
     * @throws GeneralSecurityException     exception
     * @throws JSONException                exception
     */
    static JSONObject loadData(final boolean verbose,
                               final String pin,
                               final String uuid,
                               final String hUuid,
                               final ActivationKeys accessor,
                               final PreferenceStore preferenceAccessor,
                               final IbKeyAccessor logger)
            throws UnsupportedEncodingException, GeneralSecurityException, JSONException {

        Integer encryptionMethod = preferenceAccessor.getInteger("encryptionMethod");
        if (encryptionMethod == null) {
            logger.log("IBKey Utils", 3, "No encryptionTypeStored method found: " + "encryptionMethod" + " Returning" +
                    " null.");
            return null;
        }
        String salt = getSalt(verbose, uuid, encryptionMethod, logger);
        BigInteger stretchedPin = SrpProtocolUtil.stretchPin(verbose, pin, salt, logger);
        String content = accessor.read(hUuid);

        if (content == null) {
            logger.log("IBKey Utils", 3, "No file by the name of " + hUuid + " was found. Returning null.");
            return null;
        }

        String key = stretchedPin.toString(16);

        Integer algoVersion = preferenceAccessor.getInteger("ENCRYPTION_ALGORITHM_VERSION");

        JSONObject json;
        String decrypted = SrpProtocolUtil.decryptAes(key, salt, content, algoVersion, logger);
        json = new JSONObject(decrypted);

        logger.remove(pin);
        return json;
    }

    /**
     * Generates and returns a hashed representation of data.
     *
     * @param algorithm "SHA-1", otherwise SHA-256 is used
     * @param data      data to hash
     * @return hashed data.
     */
    static String hashData(String algorithm, String data) {
        byte[] raw = algorithm != null && algorithm.equals("SHA-1") ? IbtkCalculator.digest("SHA-1", data.getBytes()) : IbtkCalculator.digest("SHA-256", data.getBytes());
        return (raw != null) ? new BigInteger(1, raw).toString(16) : "0";
    }

}
