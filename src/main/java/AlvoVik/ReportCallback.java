package AlvoVik;

import java.util.ArrayList;

/**
 * Answer to the report to the server: the banking services it allows this device, with their
 * cards, merchants and accounts (null where the server sent no such service).
 */
public interface ReportCallback extends ErrorCallback {
    void onSuccess(boolean hasDebitCard, ArrayList<DebitCard> cards, ArrayList<DebitCardMerchant> merchants,
                   boolean hasBanking, boolean hasDirectDebit, DirectDebitAccount[] directDebitAccounts,
                   boolean hasCheckScan, CheckScanAccount[] checkScanAccounts);
}
