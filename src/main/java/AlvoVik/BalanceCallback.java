package AlvoVik;

/**
 * Answer to the debit card balance inquiry: the amount the card can spend, its currency and when
 * the server computed it (epoch ms).
 */
public interface BalanceCallback extends ErrorCallback {
    void onBalance(int amount, String currency, long timestamp);
}
