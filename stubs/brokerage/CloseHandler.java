package stubs.brokerage;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the brokerage server's close requests ("CL", part of BrokerageServer). The close-all
 * preview (PREVIEW_MODE "P") lists the orders that would close the account's positions (all, or
 * those in the contract named by SYMBOL): one block per order from ACCOUNT, the opposite side for
 * the whole quantity, at the limit PRICE given or else at market. The app places them as orders.
 */
public class CloseHandler implements BrokerageServer.Handler {
    public static final String TYPE = "CL";
    private final CurrencyCloseHandler m_currencies = new CurrencyCloseHandler();

    @Override
    public void handle(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        if ("C".equals(FieldKeys.ORDER_TYPE.get(r))) {
            m_currencies.handle(s, r); // closing currency balances
        } else if ("P".equals(FieldKeys.PREVIEW_MODE.get(r))) {
            preview(s, r);
        } else {
            s.error(r, "unknown close request");
        }
    }

    private void preview(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        String account = FieldKeys.ACCOUNT_ID.get(r);
        String contract = FieldKeys.SYMBOL.get(r);
        Double price = FieldKeys.PRICE.get(r);
        if (account == null || !s.state().accounts(s.user()).contains(account)) {
            s.error(r, "no such account " + account);
            return;
        }
        BaseMessage reply = new BaseMessage(TYPE);
        for (Map.Entry<String, Double> p : s.state().positions(s.user(), account, null).entrySet()) {
            BrokerageState.Contract c = s.state().contract(p.getKey());
            if (p.getValue() != 0 && (contract == null || c == s.state().contract(contract))) {
                reply.add(FieldKeys.ACCOUNT.create(account));
                reply.add(FieldKeys.CONID_EX.create(c.conidEx));
                reply.add(FieldKeys.SIDE.create(p.getValue() > 0 ? 'S' : 'B'));
                reply.add(FieldKeys.QUANTITY.create(Math.abs(p.getValue())));
                reply.add(FieldKeys.ORDER_TYPE.create(price != null ? "LMT" : "MKT"));
                reply.add(FieldKeys.LIMIT_PRICE.create(price));
            }
        }
        s.reply(r, reply);
    }
}
