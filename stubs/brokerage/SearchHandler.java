package stubs.brokerage;

import messages.BaseMessage;
import messages.FeatureUpdateMessage;
import messages.MessageConstants;
import messages.fields.FieldKeys;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the brokerage server's contract search (request "cs", part of BrokerageServer),
 * answered from the contracts that BrokerageState holds. The request's SYMBOL is the text,
 * SEARCH_MODE how to match it ("S": symbols starting with the text; "SC": those and the companies
 * whose name has a word starting with it; "N": one contract by "symbol:conid", its derivatives of
 * the sec types asked for, or a company's contracts by its name), SEC_TYPE the sec types to keep
 * (comma separated; none: any; a symbol match keeps its own) and SOURCE where the search was
 * started (TYPE_AHEAD: contracts only, a company-name match as its contract). The reply has one
 * block per result, led by SYMBOL: a contract (CONID, EXCHANGE, SEC_TYPE, COMPANY_NAME,
 * DESCRIPTION, SECURITY_TYPE = its variants, "secType|exchange|restricted|typeCode" entries) or a
 * company (COMPANY, COMPANY_NAME, DESCRIPTION, SECURITY_TYPE = its sec types). A text that matches
 * nothing gives no block.
 */
public class SearchHandler implements BrokerageServer.Handler {

    @Override
    public void handle(BrokerageServer.Session session, FeatureUpdateMessage request) throws IOException {
        String text = FieldKeys.SYMBOL.get(request);
        String mode = FieldKeys.SEARCH_MODE.get(request);
        boolean typeAhead = "TYPE_AHEAD".equals(FieldKeys.SOURCE.get(request));
        String types = FieldKeys.SEC_TYPE.get(request);
        List<String> secTypes = types == null || types.isEmpty() ? null : Arrays.asList(types.toUpperCase(Locale.US).split(","));
        BrokerageState state = session.state();
        BaseMessage reply = new BaseMessage("cs");
        String query = text == null ? "" : text.trim().toUpperCase(Locale.US);
        if (!query.isEmpty()) {
            if ("N".equals(mode)) {
                byName(state, query, secTypes, reply);
            } else {
                for (BrokerageState.Contract c : state.contracts()) {
                    if (c.underlying == null && c.values.get(1).startsWith(query)) {
                        // the sec types limit a company search's contracts: a symbol match keeps its own type
                        List<String> kept = secTypes == null ? null : new ArrayList<String>(secTypes);
                        if (kept != null) {
                            kept.add(c.values.get(20));
                        }
                        addContract(state, c, kept, reply);
                    }
                }
                if ("SC".equals(mode)) {
                    for (BrokerageState.Contract c : state.contracts()) {
                        if (c.underlying == null && !c.values.get(1).startsWith(query) && nameMatches(c.values.get(21), query)) {
                            if (typeAhead) {
                                addContract(state, c, secTypes, reply);
                            } else {
                                addCompany(state, c, secTypes, reply);
                            }
                        }
                    }
                }
            }
        }
        session.reply(request, reply);
    }

    /** "symbol:conid": that contract, or with sec types of its derivatives those derivatives; else a company's contracts. */
    private void byName(BrokerageState state, String query, List<String> secTypes, BaseMessage reply) {
        int colon = query.indexOf(':');
        if (colon > 0) {
            BrokerageState.Contract c = state.contract(query.substring(colon + 1));
            if (c == null || !c.values.get(1).equals(query.substring(0, colon))) {
                return;
            }
            List<BrokerageState.Contract> derivatives = derivatives(state, c, secTypes);
            if (secTypes != null && !derivatives.isEmpty()) {
                for (BrokerageState.Contract d : derivatives) {
                    addContract(state, d, null, reply);
                }
            } else {
                addContract(state, c, secTypes, reply);
            }
            return;
        }
        for (BrokerageState.Contract c : state.contracts()) {
            if (c.underlying == null && query.equals(c.values.get(21).toUpperCase(Locale.US))) {
                addContract(state, c, secTypes, reply);
            }
        }
    }

    private static boolean nameMatches(String name, String query) {
        for (String word : name.toUpperCase(Locale.US).split("[^A-Z0-9&]+")) {
            if (word.startsWith(query)) {
                return true;
            }
        }
        return false;
    }

    private static List<BrokerageState.Contract> derivatives(BrokerageState state, BrokerageState.Contract c, List<String> secTypes) {
        List<BrokerageState.Contract> result = new ArrayList<BrokerageState.Contract>();
        String conid = c.values.get(19);
        for (BrokerageState.Contract d : state.contracts()) {
            if (conid.equals(d.underlying) && (secTypes == null || secTypes.contains(d.values.get(20)))) {
                result.add(d);
            }
        }
        return result;
    }

    /** The sec types a contract is offered in, with their exchanges: its own, then its derivatives'. */
    private static Map<String, String> variants(BrokerageState state, BrokerageState.Contract c, List<String> secTypes) {
        Map<String, String> variants = new LinkedHashMap<String, String>();
        variants.put(c.values.get(20), c.values.get(15));
        for (BrokerageState.Contract d : derivatives(state, c, null)) {
            variants.put(d.values.get(20), d.values.get(15));
        }
        if (secTypes != null) {
            variants.keySet().retainAll(secTypes);
        }
        return variants;
    }

    private static void addContract(BrokerageState state, BrokerageState.Contract c, List<String> secTypes, BaseMessage reply) {
        Map<String, String> variants = variants(state, c, secTypes);
        if (variants.isEmpty()) {
            return;
        }
        StringBuilder entries = new StringBuilder();
        for (Map.Entry<String, String> v : variants.entrySet()) {
            if (entries.length() > 0) {
                entries.append(MessageConstants.ENTRY_SEPARATOR);
            }
            entries.append(v.getKey()).append(MessageConstants.FIELD_SEPARATOR).append(v.getValue())
                    .append(MessageConstants.FIELD_SEPARATOR).append('0').append(MessageConstants.FIELD_SEPARATOR);
        }
        BrokerageState.Contract listed = c.underlying == null ? c : state.contract(c.underlying);
        reply.add(FieldKeys.SYMBOL.create(c.values.get(1)));
        reply.add(FieldKeys.CONID.create(Long.parseLong(c.values.get(19))));
        reply.add(FieldKeys.EXCHANGE.create(c.values.get(15)));
        reply.add(FieldKeys.SEC_TYPE.create(c.values.get(20)));
        reply.add(FieldKeys.COMPANY_NAME.create(listed.values.get(21)));
        reply.add(FieldKeys.DESCRIPTION.create(c.values.get(21)));
        reply.add(FieldKeys.SECURITY_TYPE.create(entries.toString()));
    }

    private static void addCompany(BrokerageState state, BrokerageState.Contract c, List<String> secTypes, BaseMessage reply) {
        Map<String, String> variants = variants(state, c, secTypes);
        if (variants.isEmpty()) {
            return;
        }
        reply.add(FieldKeys.SYMBOL.create(c.values.get(1)));
        reply.add(FieldKeys.COMPANY.create(c.values.get(21)));
        reply.add(FieldKeys.COMPANY_NAME.create(c.values.get(21)));
        reply.add(FieldKeys.DESCRIPTION.create(c.values.get(1) + " " + String.join(",", variants.keySet())));
        reply.add(FieldKeys.SECURITY_TYPE.create(String.join(MessageConstants.ENTRY_SEPARATOR, variants.keySet())));
    }
}
