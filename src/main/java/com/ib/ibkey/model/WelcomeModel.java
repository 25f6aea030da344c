/*
 * Minimal IbKeyInfo model for one transaction that adds only its own model key.
 */
package com.ib.ibkey.model;

public class WelcomeModel extends IbKeyInfo {
    public static String KEY = createKey("WLCM");

    @Override
    protected String getKey() {
        return KEY;
    }

    WelcomeModel(ModelProvider provider, String tid) {
        super(provider, tid);
    }
}
