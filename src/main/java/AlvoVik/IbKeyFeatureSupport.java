package AlvoVik;

/**
 * Which banking features the activated authenticator instance offers: the server tells them in
 * the report (ServerReporter), and they are kept in the instance's settings.
 */
public class IbKeyFeatureSupport {
    public static final String DEBIT_CARD = "HAS_ASSOCIATED_DEBIT_CARD";
    public static final String DIRECT_DEBIT = "DIRECT_DEBIT_AVAILABLE";
    public static final String DEPOSIT_CHECK = "CHECK_SCAN_AVAILABLE";

    public static boolean isDebitCardSupported(boolean enabled, IbKeyAccessor accessor) {
        return isSupported(enabled, accessor, DEBIT_CARD);
    }

    public static boolean isDirectDebitSupported(boolean enabled, IbKeyAccessor accessor) {
        return isSupported(enabled, accessor, DIRECT_DEBIT);
    }

    public static boolean isDepositCheckSupported(boolean enabled, IbKeyAccessor accessor) {
        return isSupported(enabled, accessor, DEPOSIT_CHECK);
    }

    private static boolean isSupported(boolean enabled, IbKeyAccessor accessor, String feature) {
        SdkContext sdk = SdkContext.current();
        return enabled && accessor != null && accessor.isActivated() && sdk != null && "true".equals(sdk.getPreferences().get(feature));
    }
}
