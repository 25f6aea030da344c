package AlvoVik;

public interface DirectDebitAccountsListener extends ErrorCallback {
    void onResult(DirectDebitAccount[] accounts);
}
