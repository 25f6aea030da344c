package AlvoVik;

public interface DirectDebitRequestListener extends ErrorCallback {
    void onResult(TransactionInfo request);
}
