/*
 * Parses the server's comma-separated device list into objects that compare by id.
 */
package com.ib.auth;

import java.util.ArrayList;
import java.util.List;

/**
 * One of the user's second-factor devices, as the server lists them ("id:name,id:name").
 */
public class SecondFactorDevice extends SecondFactorType {
    private static final long serialVersionUID = 1L;

    public SecondFactorDevice(String id, String displayName) {
        super(id, displayName);
    }

    public static List<SecondFactorDevice> parseList(String list) {
        List<SecondFactorDevice> out = new ArrayList<>();
        // Null or empty text gives an empty list.
        if (list != null && !list.isEmpty()) {
            for (String item : list.split(",")) {
                int i = item.indexOf(':');
                // Splits at the first colon only, so "a:b:c" gives id "a" and name "b:c". An item
                // with no colon uses its whole text as both id and name.
                out.add(i < 0 ? new SecondFactorDevice(item, item) : new SecondFactorDevice(item.substring(0, i), item.substring(i + 1)));
            }
        }
        return out;
    }
}
