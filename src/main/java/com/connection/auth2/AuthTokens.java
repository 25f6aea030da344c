/*
 * Builds nested TLV envelopes that bind a timestamp and a random nonce to a caller-supplied value,
 * and renders the same timestamp and nonce as JSON parameters. newTimestampedNonce produces the
 * pair that encodeTokens and toJsonParams both take, so a caller passes one pair to each to keep
 * the binary and JSON forms in agreement.
 */
package com.connection.auth2;

import android.util.Pair;

import com.connection.util.HexParser;
import com.connection.util.Log;

import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * 'Timestamped' encoded auth token utility
 */
public class AuthTokens {
    /**
     * One shared SecureRandom serves every nonce, so nonces come from a cryptographic generator
     * rather than java.util.Random.
     */
    private static final SecureRandom NONCE_SOURCE = new SecureRandom();

    public static HexParser encodeTokens(HexParser som, long ts, long nonce) {
        //encode timestamp and nonce together
        TlvBuilder innerOut = TlvBuilder.create();
        HexParser som_t = HexParser.fromLong(ts);
        HexParser som_r = HexParser.fromLong(nonce);
        // Leading zero bytes are dropped so each TLV field holds the shortest byte form of the
        // number.
        innerOut.append(KeyUtils.stripLeadingZero(som_t.toBytes()));
        innerOut.append(KeyUtils.stripLeadingZero(som_r.toBytes()));
        // The inner TLV bytes are re-wrapped as a HexParser so they can be stripped and nested as
        // the first field of the outer envelope.
        som_t = new HexParser(1, innerOut.build());
        //assemble the envelope for the encoder
        TlvBuilder msgTlv = TlvBuilder.create();
        msgTlv.append(KeyUtils.stripLeadingZero(som_t.toBytes()));
        msgTlv.append(KeyUtils.stripLeadingZero(som.toBytes()));
        return new HexParser(1,msgTlv.build());
    }

    public static Pair<Long, Long> newTimestampedNonce() {
        long ts = System.currentTimeMillis();
        long nonce = NONCE_SOURCE.nextLong();
        return new Pair<Long, Long>(ts, nonce);
    }

    public static String toJsonParams(long ts, long nonce) {
        JSONObject jstoken = null;
        try {
            jstoken = new JSONObject();
            jstoken.put("t", ts);
            // The nonce is written as unsigned hex, so negative values appear in two's complement,
            // e.g. -1 becomes "ffffffffffffffff".
            jstoken.put("rnd",Long.toHexString(nonce));
        } catch (Exception e) {
            Log.info("failed to hash rejoin auth parameters", e);
            jstoken = null;
        }
        // Returns null rather than a string when building the JSON failed.
        return jstoken!=null ? jstoken.toString() : null;
    }
}
