package AlvoVik;

/**
 * Answer to the recovery eligibility check: whether the server still has an authenticator for this
 * device that can be recovered, and whether it was set up in the standalone app.
 */
interface RecoveryEligibilityListener extends ErrorCallback {
    void onResult(boolean eligible, boolean fromStandalone);
}
