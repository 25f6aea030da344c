/*
 * Gives a name to one bit position in a BigInteger feature mask and records every instance in a
 * static registry, so that describe can list the registered features whose bits are set. Equality
 * and hashing use only the bit number. A new instance that AppLog.areEqual finds equal to a
 * registered one gets an error logged, but it is still passed to add; the HashSet then keeps the
 * earlier instance.
 */
package app.control;

import utils.AppLog;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

public class FeatureBit {
    public int getBit() {
        return bit;
    }

    public String getName() {
        return name;
    }

    private final int bit;
    private final String name;
    /**
     * Shared by all instances and filled only by the constructor; describe reads it.
     */
    private static Set<FeatureBit> registry = new HashSet<FeatureBit>();

    FeatureBit(int bit, String name) {
        this.bit = bit;
        this.name = name;
        for (FeatureBit f : registry) {
            if (AppLog.areEqual(this, f)) {
                String message = "Attempt to add duplicate feature bit: " + bit + " name:" + f.getName() + " duplicate:" + name;
                AppLog.err(message, new Exception(message));
            }
        }
        registry.add(this);
    }

    private boolean isSet(BigInteger features) {
        return features.testBit(bit);
    }

    /**
     * Walks the registry in HashSet order, which is unspecified, so the features may come out in
     * any order. For example, a feature "X" on bit 3 with bit 3 set in the mask gives " On
     * features:\nX(3);".
     */
    static String describe(BigInteger features) {
        StringBuilder b = new StringBuilder(" On features:\n");
        for (FeatureBit f : registry) {
            if (f.isSet(features)) {
                b.append(f.getName()).append("(").append(f.getBit()).append(");");
            }
        }
        return b.toString();
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof FeatureBit)) {
            return false;
        }

        FeatureBit lhs = this;
        FeatureBit rhs = (FeatureBit) obj;

        return AppLog.areEqual(Integer.valueOf(lhs.bit), Integer.valueOf(rhs.bit));
    }

    @Override
    public int hashCode() {
        // Uses only the bit, which keeps it consistent with equals, so two instances with the same
        // bit land in the same bucket.
        return 17 * bit;
    }

}
