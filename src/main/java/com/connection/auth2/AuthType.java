/*
 * Defines a fixed set of numeric authentication type ids, each instance registering itself by id
 * in a shared map from its constructor, so fromId can turn an id back into the matching instance.
 */
package com.connection.auth2;

import com.connection.util.NamedId;

import java.util.Hashtable;
import java.util.Map;

public class AuthType  extends NamedId {
    /**
     * Declared before the constants on purpose: static initializers run in textual order, and each
     * constant's constructor writes into this map, which would still be null if it were declared
     * after them.
     */
    private static final Map<Integer,AuthType> registry = new Hashtable<Integer, AuthType>();

    //populate the registry
    public static AuthType nullType      = new AuthType(-1, "NULL");
    public static AuthType pwdType       = new AuthType(0, "PWD");
    public static AuthType softType      = new AuthType(2, "SOFT");
    public static AuthType permanentType = new AuthType(4, "PERMANENT");
    public static AuthType sstType       = new AuthType(128, "SST");
    public static AuthType tstType       = new AuthType(256, "TST");

    public static boolean isPermanentId(int id) {
        return  (id == permanentType.getId());
    }

    public static boolean isTstId(int id) {
        return  (id == tstType.getId());
    }

    public static boolean isSoftId(int id) {
        return  (id == softType.getId());
    }

    public static boolean isPwdId(int id) {
        return  (id == pwdType.getId());
    }

    public static boolean isSstId(int id) {
        return  (id == sstType.getId());
    }

    private AuthType(int id, String name) {
        super(id, name);
        registry.put(id, this);
    }

    public static AuthType fromId(Integer id) {
        // Unknown ids map to nullType, e.g. fromId(3) returns NULL; a null argument makes
        // Hashtable.containsKey throw NullPointerException.
        return registry.containsKey(id) ? registry.get(id) : nullType;
    }
}
