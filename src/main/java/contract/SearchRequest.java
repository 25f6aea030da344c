package contract;

import java.util.ArrayList;
import java.util.List;

import messages.BaseMessage;
import messages.MessageBlock;
import messages.MessageConstants;
import messages.MessageParser;
import messages.MessageRequest;
import messages.fields.FieldKeys;
import model.CompanyItem;

/**
 * A contract search request ("cs"): the text, how to match it, which sec types to look for and
 * where it was started (SOURCE: a type-ahead's reply holds contracts only).
 * The reply lists one block per result, each starting with SYMBOL: a contract (CONID, EXCHANGE,
 * SEC_TYPE, COMPANY_NAME, DESCRIPTION, and SECURITY_TYPE = its variants as entries
 * "secType|exchange|restricted(1/0)|typeCode"), or a company (COMPANY = the name to search it by,
 * COMPANY_NAME, DESCRIPTION, SECURITY_TYPE = entries of sec type keys).
 */
public class SearchRequest extends MessageRequest {
    public static final String TYPE = "cs";

    public enum SearchMode {
        /** Symbols starting with the text. */
        SYMBOL("S"),
        /** Symbols and company names. */
        SYMBOL_AND_COMPANY("SC"),
        /** One contract by "symbol:conid", or a company's contracts by its name. */
        NAME("N");

        private final String m_code;

        SearchMode(String code) {
            m_code = code;
        }

        public String code() {
            return m_code;
        }
    }

    /** Where the search was started: it decides how the screen shows the results. */
    public enum SearchSource {
        TRADITIONAL,
        TYPE_AHEAD
    }

    private final SearchSource m_source;

    /**
     * @param secTypes comma separated sec type keys to look for; null for any
     */
    public SearchRequest(String text, SearchMode mode, String secTypes, SearchSource source) {
        super(TYPE);
        m_source = source;
        addStandardTags();
        add(FieldKeys.SYMBOL.create(text));
        add(FieldKeys.SEARCH_MODE.create(mode.code()));
        add(FieldKeys.SOURCE.create(source.name()));
        if (secTypes != null) {
            add(FieldKeys.SEC_TYPE.create(secTypes));
        }
    }

    /** The contracts and companies of a reply, in reply order. */
    public static ArrayList<ContractItem> parseResults(BaseMessage reply) {
        ArrayList<ContractItem> items = new ArrayList<>();
        for (MessageBlock block : MessageParser.parse(FieldKeys.SYMBOL.getKey(), reply.getBody())) {
            String symbol = FieldKeys.SYMBOL.get(block);
            List<String[]> entries = entries(FieldKeys.SECURITY_TYPE.getText(block));
            String company = FieldKeys.COMPANY.get(block);
            if (company != null) {
                CompanyItem item = new CompanyItem(company, FieldKeys.COMPANY_NAME.get(block), symbol);
                item.setDescription(FieldKeys.DESCRIPTION.get(block));
                if (!entries.isEmpty()) {
                    List<ContractInfo> types = new ArrayList<>();
                    for (String[] e : entries) {
                        types.add(ContractInfo.fromKey(e[0]));
                    }
                    item.setContracts(types);
                }
                items.add(item);
            } else {
                Long conid = FieldKeys.CONID.get(block);
                Contract contract = new Contract(conid == null ? 0 : conid.intValue(), symbol,
                        FieldKeys.EXCHANGE.get(block), FieldKeys.SEC_TYPE.get(block));
                contract.setCompanyName(FieldKeys.COMPANY_NAME.get(block));
                contract.setDescription(FieldKeys.DESCRIPTION.get(block));
                for (String[] e : entries) {
                    ContractDetail detail = new ContractDetail(e[0], e.length > 1 ? e[1] : contract.getExchange());
                    detail.setRestricted(e.length > 2 && "1".equals(e[2]));
                    if (e.length > 3 && !e[3].isEmpty()) {
                        detail.setTypeCode(Integer.parseInt(e[3]));
                    }
                    contract.addDetail(detail);
                }
                items.add(contract);
            }
        }
        return items;
    }

    private static List<String[]> entries(String text) {
        List<String[]> result = new ArrayList<>();
        if (text != null && !text.isEmpty()) {
            for (String entry : text.split(MessageConstants.ENTRY_SEPARATOR)) {
                result.add(entry.split(MessageConstants.FIELD_SEPARATOR, -1));
            }
        }
        return result;
    }
}
