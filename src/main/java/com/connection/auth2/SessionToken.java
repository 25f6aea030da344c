/*
 * Represents a session token whose bytes are kept in the TokenStore under the in-memory kind,
 * together with a token type and a flag bitmask. Constructors store the bytes and keep only the
 * returned handle; toMessage, describe and getStoredToken resolve that handle back through the
 * store. makePermanent and makeTst derive new tokens by appending a user-name suffix with
 * TokenConverter and setting flags, leaving the original object unchanged. describe and maskToken
 * give a log string that shows only the first few hex digits.
 */
package com.connection.auth2;

import com.connection.util.HexParser;
import com.connection.util.Log;
import com.connection.util.StringUtils;
import com.connection.auth2.TokenStore;
import com.ib.net.NetworkUtils;
import com.ib.net.Processor;

import java.util.Arrays;

public class SessionToken {

    private final TokenType type;
    /**
     * Handle returned by TokenStore.store; equals and hashCode use its bytes, not the resolved
     * token bytes.
     */
    private final AppFormats token;
    private final long flags;

    public HexParser toMessage() {
        return buildEnvelope();
    }

    public TokenType getType() {
        return type;
    }

    public long getFlags() {
        return flags;
    }

    public boolean isPermanent() {
        // PERM_TOKEN's flag bit is 2, so this is true whenever that bit is set, whatever the other
        // bits, e.g. flags 3 is permanent.
        return (flags & TokenType.PERM_TOKEN.getFlagBit()) == TokenType.PERM_TOKEN.getFlagBit();
    }

    private HexParser buildEnvelope() {
        final AppFormats data = this.getStoredToken();
        HexParser res = null;
        if(data!=null) {
            // When the store cannot resolve the handle the result is null, and toMessage returns
            // null too.
            res = new HexParser(1, data.getBytes());
        }
        return res;
    }

    public AppFormats getStoredToken() {
        return TokenStore.getInstance().resolve(token, TokenType.K_IN_MEMORY);
    }

    public SessionToken(HexParser buffer) {
        this(buffer,TokenType.SOFT_TOKEN);
    }
    private SessionToken(HexParser buffer,TokenType type) {
        this(buffer,type,0);
    }
    private SessionToken(HexParser buffer, TokenType type, long flags) {
        this.token = TokenStore.getInstance().store(buffer.toBytes(), TokenType.K_IN_MEMORY);
        this.type = type;
        this.flags = flags;
    }

    /**
     * TST-type or already permanent tokens are refused with a log and returned unchanged;
     * otherwise the new token keeps this type but its flags are exactly the permanent bit (2), so
     * any other flags are dropped.
     */
    public SessionToken makePermanent(String userName) {
        long setFlags = TokenType.PERM_TOKEN.getFlagBit();

        if (type.isTst() || isPermanent()) {
            Log.error(String.format("Unable to create permanent token: %s", describe()));
            return this;
        }

        //add the suffix
        HexParser buffer = TokenConverter.withSuffix(buildEnvelope(), userName);
        //create the token
        return new SessionToken(buffer, type, setFlags);
    }

    public SessionToken makeTst(String userName) {
        if (!type.isTst()) {
            Log.error(String.format("Unable to create TST ST token: %s", this));
            return this;
        } else {
            //add the suffix
            HexParser buffer = TokenConverter.withSuffix(buildEnvelope(), userName);
            //create the token
            return new SessionToken(buffer, TokenType.SOFT_TOKEN, 3L);
        }
    }

    public static SessionToken create(HexParser buffer, TokenType type, long flags) {
        return new SessionToken(buffer, type, flags);
    }

    public static SessionToken ofPermanent(HexParser buffer) {
        // A null buffer gives null instead of throwing at buffer.toBytes().
        return buffer != null ? new SessionToken(buffer, TokenType.PERM_TOKEN, TokenType.PERM_TOKEN.getFlagBit()) : null;
    }

    @Override
    public String toString() {
        return describe();
    }

    public String describe() {
        String token = maskToken(buildEnvelope());
        StringBuilder sb = new StringBuilder(String.format("XYZSessionToken:%s type=%s", token, this.type));
        if (flags != 0)
            sb.append(describeFlags(flags));
        return sb.toString();
    }

    public static String describeFlags(long flags) {
        // Flags print in decimal followed by the labels joined with ", ", e.g. flags 6 gives "
        // flags(6):is SH1 converted, Fallback-encrypted".
        StringBuilder sb = new StringBuilder(String.format(" flags(%s):", flags));
        if (flags != 0) {
            String res = "";
            if ((flags & TokenType.SOFT_TOKEN.getFlagBit()) == TokenType.SOFT_TOKEN.getFlagBit())
                res += "ST from TST";
            if ((flags & TokenType.PERM_TOKEN.getFlagBit()) == TokenType.PERM_TOKEN.getFlagBit())
                res += (res.length() > 0 ? ", " : "") + "is SH1 converted";
            if (isFallbackEncrypted(flags))
                res += (res.length() > 0 ? ", " : "") + "Fallback-encrypted";
            if (isMarkedForRemove(flags))
                res += (res.length() > 0 ? ", " : "") + "Marked for remove";
            sb.append(res);
        }
        return sb.toString();
    }

    public static String maskToken(HexParser token) {
        String tokenString = token != null ? token.toStringRadix(16) : null;
        String mask = null;
        if (tokenString != null) {
            try {
                // The processor maps each character index: 0 to 4 keep the digit, 5 to 9 become X,
                // the first index above 9 gives "..." and later ones give "", and any index past
                // the end gives null; a 12-digit token "1a2b3c4d5e6f" thus gives the pieces of
                // "1a2b3XXXXX...".
                mask = NetworkUtils.buildString(new Processor<Integer, String>() {
                    boolean ellipsisShown;
                    @Override
                    public String process(Integer item) {
                        if( item >= tokenString.length() ) {
                            return null;
                        } else if( item > 9 ) {
                            if( !ellipsisShown ) {
                                ellipsisShown = true;
                                return "...";
                            } else {
                                return "";
                            }
                        } else if( item > 4 ) {
                            return "X";
                        } else {
                            return String.valueOf(tokenString.charAt(item));
                        }
                    }
                });
            } catch(Exception e) {
                Log.error("Failed to mask token string!",e);
            }
        }
        // A null token or a masking failure yields an empty string rather than null.
        return StringUtils.nullToEmpty(mask);
    }

    @Override
    public boolean equals(Object o) {
        if(o == this)
            return true;
        if(!(o instanceof SessionToken))
            return false;
        SessionToken st = (SessionToken)o;
        // Only type and stored handle bytes are compared; flags are ignored, so tokens that differ
        // only in flags are equal, and hashCode follows the same fields.
        return (this.type == st.type && Arrays.equals(this.token.getBytes(),st.token.getBytes()));
    }

    @Override
    public int hashCode() {
        return 31 * (type == null ? 0 : type.hashCode()) + Arrays.hashCode(token.getBytes());
    }

    /**
     * Bits 4 and 8 are tested directly; they differ from the flag bits of SOFT_TOKEN (1),
     * PERM_TOKEN (2) and the TST kinds (16).
     */
    public static boolean isFallbackEncrypted(long flags) {
        return ((flags & 4L) == 4L);
    }
    public static boolean isMarkedForRemove(long flags) {
        return ((flags & 8L) == 8L);
    }
}
