package stubs.brokerage;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.fields.FieldKeys;

import java.io.IOException;
import java.util.Map;

/**
 * Part of the brokerage stand-in (CloseHandler hands it the close requests of ORDER_TYPE "C"): closing small
 * currency balances of an account (ACCOUNT) into USD, its base currency, at the last price of the pair that
 * converts each (SYMBOL: the currencies, comma-separated), less a commission per balance. With PREVIEW_MODE it
 * answers the preview (the order type and route, the commission and total in USD, then per currency its balance
 * and its value in USD); else the balances become zero and their value goes to the USD balance.
 */
class CurrencyCloseHandler {
    static final double COMMISSION = 2.0;

    void handle(BrokerageServer.Session s, FeatureUpdateMessage r) throws IOException {
        String account = FieldKeys.ACCOUNT.get(r);
        String symbols = FieldKeys.SYMBOL.get(r);
        BrokerageState state = s.state();
        if (account == null || !state.accounts(s.user()).contains(account) || symbols == null || symbols.isEmpty()) {
            s.error(r, "no such account " + account);
            return;
        }
        Map<String, Double> cash = state.cash(account);
        BaseMessage reply = new BaseMessage(CloseHandler.TYPE);
        reply.add(FieldKeys.ORDER_TYPE.create("MKT"));
        reply.add(FieldKeys.ROUTE_TO.create("IDEALPRO"));
        reply.add(FieldKeys.UNIT.create("USD"));
        String[] currencies = symbols.split(",");
        double total = 0;
        for (String currency : currencies) {
            double rate = rate(state, currency);
            Double balance = cash.get(currency);
            if (rate == 0 || balance == null || balance == 0 || "USD".equals(currency)) {
                s.error(r, "the " + currency + " balance can't be closed");
                return;
            }
            total += balance * rate - COMMISSION;
        }
        reply.add(FieldKeys.COMMISSION.create(COMMISSION * currencies.length));
        reply.add(FieldKeys.TOTAL_CASH_SIZE.create(total));
        boolean preview = "P".equals(FieldKeys.PREVIEW_MODE.get(r));
        for (String currency : currencies) {
            double balance = cash.get(currency);
            reply.add(FieldKeys.ORDER_CURRENCY.create(currency));
            reply.add(FieldKeys.AMOUNT.create(BrokerageState.Contract.format(balance)));
            reply.add(FieldKeys.NET_AMOUNT.create(balance * rate(state, currency)));
            if (!preview) {
                state.addCash(account, currency, -balance);
                state.addCash(account, "USD", balance * rate(state, currency) - COMMISSION);
            }
        }
        s.reply(r, reply);
    }

    /** What one unit of the currency is worth in USD, from the last price of the pair that converts it (0: none). */
    private static double rate(BrokerageState state, String currency) {
        for (BrokerageState.Contract c : state.contracts()) {
            if ((currency + ".USD").equals(c.values.get(1))) {
                return c.last();
            } else if (("USD." + currency).equals(c.values.get(1))) {
                return 1 / c.last();
            }
        }
        return 0;
    }
}
