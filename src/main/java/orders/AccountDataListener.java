package orders;

import java.util.HashMap;

/**
 * Receives the values of an account (e.g. "BuyingPower", "AvailableFunds") for a request key, and
 * whether available funds are what the account trades on (useAF).
 */
public interface AccountDataListener {
    void onAccountData(HashMap<String, String> values, String requestKey, Boolean useAF);

    void onError(String requestKey);
}
