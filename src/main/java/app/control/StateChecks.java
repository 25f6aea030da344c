/*
 * Static predicates that test whether an int equals zero or one.
 */
package app.control;

public class StateChecks {

    public static boolean isZero(int value) {
        return value == 0;
    }

    public static boolean isOne(int value) {
        return value == 1;
    }
}
