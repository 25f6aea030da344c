/*
 * Byte-array helpers for key and token handling: trimming leading zero bytes, left-padding with
 * zero bytes, wrapping SessionCoding output in a HexParser, and parsing numeric strings with
 * failures logged.
 */
package com.connection.auth2;

import com.connection.util.HexParser;
import com.connection.util.Log;
import com.connection.util.StringUtils;

import java.util.Random;

public class KeyUtils {

    public final static Random random = new Random();

    /**
     * Returns the same array when it is shorter than 2 bytes or starts non-zero; otherwise returns
     * a copy without the leading zeros, e.g. {0,0,5,7} gives {5,7}, and an all-zero {0,0} gives an
     * empty array; null input throws.
     */
    public static byte[] stripLeadingZero(byte[] data) {
        if (data.length < 2) {
            return data;
        }
        if (data[0] != 0) {
            return data;
        }

        // data has at least 2 symbols
        int non_zerro_offset = 1;
        int len = data.length;
        while ((non_zerro_offset < len) && (data[non_zerro_offset] == 0)) {
            non_zerro_offset++;
        }
        len -= non_zerro_offset;

        byte[] result = new byte[len];
        System.arraycopy(data, non_zerro_offset,result,0, len);
        return result;
    }


    public static HexParser createWithKey(byte[] som, HexParser key) {
        byte[] encryptedSm = SessionCoding.encode(som, stripLeadingZero(key.toBytes()));
        return new HexParser(1, encryptedSm);
    }

    public static HexParser parseBigInteger(String s, int radix, String message) {
        HexParser res = null;
        try {
            res = new HexParser(s, radix);
        } catch(Exception e) {
            // On failure the error is logged and null is returned, so callers must check the
            // result.
            Log.error(StringUtils.hasText(message) ? message : "Failed to decode BigInteger String:"+s);
        }
        return res;
    }

    public static byte[] prependPadding(byte[] in) {
        return prependZeros(in,1);
    }
    /**
     * Pads with 4*cnt zero bytes, not cnt, e.g. prependZeros({1,2},1) gives {0,0,0,0,1,2};
     * prependPadding therefore adds exactly four.
     */
    public static byte[] prependZeros(byte[] in, int cnt)  {
        byte[] out = new byte[in.length + 4*cnt];
        System.arraycopy(in,0,out,4*cnt,in.length);
        return out;
    }
}
