package AlvoVik;

/**
 * Which banking features the activated authenticator instance offers: the server tells them in
 * the report (ServerReporter), and they are kept in the instance's settings. As in the core's
 * calls, the first argument is the debug flag: it does not change the answer.
 */
public class IbKeyFeatureSupport {
    public static final String DEBIT_CARD = "HAS_ASSOCIATED_DEBIT_CARD";
    public static final String DIRECT_DEBIT = "DIRECT_DEBIT_AVAILABLE";
    public static final String DEPOSIT_CHECK = "CHECK_SCAN_AVAILABLE";

    public static boolean isDebitCardSupported(boolean debug, IbKeyAccessor accessor) {
        return isSupported(debug, accessor, DEBIT_CARD);
    }

    public static boolean isDirectDebitSupported(boolean debug, IbKeyAccessor accessor) {
        return isSupported(debug, accessor, DIRECT_DEBIT);
    }

    public static boolean isDepositCheckSupported(boolean debug, IbKeyAccessor accessor) {
        return isSupported(debug, accessor, DEPOSIT_CHECK);
    }

    private static boolean isSupported(boolean debug, IbKeyAccessor accessor, String feature) {
        SdkContext sdk = SdkContext.current();
        return accessor != null && accessor.isActivated() && sdk != null && "true".equals(sdk.getPreferences().get(feature));
    }
}
