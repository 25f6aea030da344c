/*
 * Enumerates token kinds, each holding a type id, a mask id, a label, a flag bit used in
 * SessionToken flag masks, an AuthType id held as maskBit, and a tag. fromId and fromMaskId scan
 * the constants in declaration order and return the first match, or log and return null.
 */
package com.connection.auth2;

import com.connection.util.Log;

public enum TokenType {

    /**
     * The extreme values lie outside the ids the other constants use, so ordinary ids resolve to
     * the real kinds; fromId(Integer.MAX_VALUE) still returns NONE.
     */
    NONE(Integer.MAX_VALUE, Integer.MAX_VALUE, null, Long.MAX_VALUE, Long.MAX_VALUE, null),
    K_IN_MEMORY(Integer.MIN_VALUE, Integer.MIN_VALUE, null, Long.MIN_VALUE, Long.MIN_VALUE, null),
    /**
     * Only SOFT_TOKEN and PERM_TOKEN pass hasFlag true; the other kinds default to false.
     */
    SOFT_TOKEN(0, 0, "ST", 1L, AuthType.softType.getId(), "ST", true),
    PERM_TOKEN(1, 1, "PST", 2L, AuthType.permanentType.getId(), "", true),
    /**
     * TST_TOKEN and TST_PIN_TOKEN share maskBit 256, so fromMaskId(256) returns TST_TOKEN, the
     * first in declaration order.
     */
    TST_TOKEN(2, 7, "TST", 16L, AuthType.tstType.getId(), "TST"),
    TST_PIN_TOKEN(3, 7, "TST", 16L, AuthType.tstType.getId(), "TST"),
    SST_TOKEN(4, 6, "SST", 0L, AuthType.sstType.getId(), "SST"),
    ;

    private final int typeId;
    private final int maskId;

    public int getTypeId() {
        return typeId;
    }

    public String getLabel() {
        return label;
    }

    public long getFlagBit() {
        return flagBit;
    }

    public long getMaskBit() {
        return maskBit;
    }

    private final String label;
    private final long flagBit;
    private final long maskBit;

    public String getTag() {
        return tag;
    }

    private final String tag;
    private final boolean hasFlag;

    TokenType(int typeId, int maskId, String label, long flagBit, long maskBit, String tag) {
        this(typeId, maskId, label, flagBit, maskBit, tag, false);
    }

    TokenType(int typeId, int maskId, String label, long flagBit, long maskBit, String tag, boolean hasFlag) {
        this.typeId = typeId;
        this.maskId = maskId;
        this.label = label;
        this.flagBit = flagBit;
        this.maskBit = maskBit;
        this.tag = tag;
        this.hasFlag = hasFlag;
    }

    /**
     * True for both TST kinds and PERM_TOKEN, false for SOFT_TOKEN, SST_TOKEN and the two special
     * kinds.
     */
    public boolean isStorable() {
        return this.isTst() || this.isPerm();
    }

    public boolean isPerm() {
        return this == PERM_TOKEN;
    }

    public boolean isInMemoryOrPerm() {
        return this == K_IN_MEMORY || this == PERM_TOKEN;
    }

    public boolean isTst() {
        return this == TST_TOKEN || this == TST_PIN_TOKEN;
    }

    public boolean isSoft() {
        return this == SOFT_TOKEN;
    }

    /**
     * Matches typeId only, e.g. fromId(1) gives PERM_TOKEN and fromId(5) logs and gives null.
     */
    public static TokenType fromId(int id) {
        for( TokenType t: TokenType.values() ) {
            if( t.typeId == id ) return t;
        }
        Log.error("Failed to locate XYZSessionTokenType by id" + id);
        return null;
    }

    /**
     * The int argument is compared against the long maskBit, e.g. fromMaskId(4) gives PERM_TOKEN
     * and fromMaskId(0) gives null; the special kinds' Long.MIN_VALUE and Long.MAX_VALUE can never
     * match an int.
     */
    public static TokenType fromMaskId(int xyzMaskId) {
        for( TokenType t: TokenType.values() ) {
            if( t.maskBit == xyzMaskId ) return t;
        }
        Log.error("Failed to locate XYZSessionTokenType by xyzMaskId" + xyzMaskId);
        return null;
    }
}
