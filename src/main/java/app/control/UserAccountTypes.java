/*
 * Holds account-type bits parsed from a decimal string, with one predicate per bit from 0x1 to
 * 0x10 and a comma-joined description. For example, "5" sets 0x1 and 0x4, which gives
 * "UserAccountTypes:Prod-like paper,FA(Family)".
 */
package app.control;

import utils.AppLog;

public class UserAccountTypes {
    private volatile long flags = 0;

    public boolean hasProdLike() {
        return hasFlag(0x1);
    }

    public boolean hasDemo() {
        return hasFlag(0x2);
    }

    public boolean hasFamily() {
        return hasFlag(0x4);
    }

    public boolean hasMultipleAccount() {
        return hasFlag(0x8);
    }

    public boolean hasSubModel() {
        return hasFlag(0x10);
    }

    private boolean hasFlag(long flag) {
        return (flags & flag) == flag;
    }

    public void reset() {
        flags = 0;
    }

    /**
     * An empty string gives 0, and an unparseable string is logged and also gives 0. The
     * description is printed after every parse.
     */
    void parseFlags(String flagsString) {
        if (AppLog.isEmpty(flagsString)) {
            flags = 0;
        } else {
            try {
                flags = Long.parseLong(flagsString);
            } catch (NumberFormatException e) {
                AppLog.warning("Unable to parse UserAccountTypes:" + flagsString + "; Setting to 0");
                reset();
            }
        }
        AppLog.print(toString(), true);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        if (hasProdLike()) {
            b.append("Prod-like paper");
        }
        if (hasDemo()) {
            b.append(b.length() > 0 ? "," : "").append("Demo");
        }
        if (hasFamily()) {
            b.append(b.length() > 0 ? "," : "").append("FA(Family)");
        }
        if (hasMultipleAccount()) {
            b.append(b.length() > 0 ? "," : "").append("Multiple-account");
        }
        if (hasSubModel()) {
            b.append(b.length() > 0 ? "," : "").append("Sub-Model enabled");
        }
        return "UserAccountTypes:" + b.toString();
    }
}
