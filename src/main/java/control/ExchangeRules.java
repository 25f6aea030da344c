package control;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * What an exchange's quotes allow: prices in fractions (bond futures of the Chicago board of
 * trade), a snapshot that is refreshed on request (forex and the other exchanges quoted by
 * snapshot), or snapshot details of the listing (any other exchange).
 */
public final class ExchangeRules {
    private static final Set<String> FRACTIONAL = new HashSet<>(Arrays.asList("CBOT", "ECBOT"));
    private static final Set<String> REFRESHED = new HashSet<>(Arrays.asList("IDEALPRO", "IDEAL"));

    private ExchangeRules() {
    }

    public static boolean isFractionalExchange(String exchange) {
        return exchange != null && FRACTIONAL.contains(exchange);
    }

    public static boolean supportsRefresh(String exchange) {
        return exchange != null && REFRESHED.contains(exchange);
    }

    public static boolean supportsDetails(String exchange) {
        return exchange != null && !REFRESHED.contains(exchange);
    }
}
