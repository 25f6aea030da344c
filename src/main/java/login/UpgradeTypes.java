package login;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Upgrade notice types of a LoginResponse: "n" (remind daily), "f" (forced), "sn" (silent notice).
 */
public class UpgradeTypes {
    /** Types whose notice carries an upgrade URL to keep. */
    public static final List<String> WITH_URL = Collections.unmodifiableList(Arrays.asList("n", "f"));
}
