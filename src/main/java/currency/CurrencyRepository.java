/*
 * Asks the server for the selected account's cash balances and hands them to a listener as a map
 * keyed by currency, in reply order. request() cancels the previous request first, so the shared
 * repository has one pending reply at a time. The reply's base currency is stored in BaseCurrency
 * before the entries are built.
 */
package currency;

import java.util.LinkedHashMap;
import java.util.Map;

import account.Account;
import app.control.Control;
import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.MessageRequest;
import messages.fields.FieldKeys;

/**
 * The cash balances of the selected account by currency (request "cb"; the reply names the base
 * currency in UNIT, kept in BaseCurrency, then one block per currency starting at ORDER_CURRENCY).
 */
public class CurrencyRepository {
    public static final CurrencyRepository repository = new CurrencyRepository();

    public interface CurrencyLoadListener {
        void onLoaded(Map<String, CurrencyEntry> map);

        void onError(String error);
    }

    /**
     * Id that sendMessage returned for the request in flight; cancelRequest clears it.
     */
    private volatile String m_requestId;

    public void request(final CurrencyLoadListener listener) {
        cancelRequest();
        Account account = Control.getInstance().getSelectedAccount();
        // With no selected account the listener gets an error and nothing is sent.
        if (account == null) {
            listener.onError("no account");
            return;
        }
        MessageRequest request = new MessageRequest("cb");
        request.add(FieldKeys.ACCOUNT.create(account.getId()));
        m_requestId = Control.getInstance().sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                // Read before the entries so each entry can compare its currency with it: with
                // base USD, the USD entry is the base one.
                String base = FieldKeys.UNIT.get(message);
                BaseCurrency.settings.setCurrency(base);
                Map<String, CurrencyEntry> map = new LinkedHashMap<>();
                // Each block starts at an ORDER_CURRENCY field; a repeated currency keeps its
                // first position but the later block's entry.
                for (MessageBlock block : MessageParser.parse(FieldKeys.ORDER_CURRENCY.getKey(), message.getBody())) {
                    CurrencyEntry entry = new CurrencyEntry(block, base);
                    map.put(entry.getCurrency(), entry);
                }
                listener.onLoaded(map);
            }

            @Override
            protected void onError(String error) {
                listener.onError(error);
            }
        });
    }

    /** The answer of the request sent last goes nowhere. */
    public void cancelRequest() {
        // Passes the last request id to sendRawMessage, then forgets it so the next request starts
        // fresh.
        Control.getInstance().sendRawMessage(m_requestId);
        m_requestId = null;
    }
}
