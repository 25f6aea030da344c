package trading;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import columns.ColumnIds;
import messages.MessageBlock;
import messages.fields.FieldKeys;

/**
 * Bonds comparable to the one an order is for, each with its quote: one message block a bond, its
 * contract fields (CONIDEX, SYMBOL, SYMBOL_DETAILS, DESCRIPTION, SEC_TYPE) and its market data
 * under the column ids (last price, size and exchange, bid, ask and the ask's exchange).
 */
public class ComparableBonds {
    private final List<ComparableBond> m_bonds = new ArrayList<>();

    public ComparableBonds(List<MessageBlock> blocks) {
        for (MessageBlock block : blocks) {
            m_bonds.add(new ComparableBond(block));
        }
    }

    public List<ComparableBond> getBonds() {
        return Collections.unmodifiableList(m_bonds);
    }

    public static class ComparableBond {
        private final MessageBlock m_block;

        ComparableBond(MessageBlock block) {
            m_block = block;
        }

        public String getValue(FieldKeys.Key<String> key) {
            return key.get(m_block);
        }

        public String getConId() {
            return FieldKeys.CONIDEX.get(m_block);
        }

        public String getLastPrice() {
            return m_block.getString(ColumnIds.LAST);
        }

        public String getLastSize() {
            return m_block.getString(ColumnIds.LAST_SIZE);
        }

        public String getLastExchange() {
            return m_block.getString(ColumnIds.EXCHANGE);
        }

        public String getBid() {
            return m_block.getString(ColumnIds.BID);
        }

        public String getAsk() {
            return m_block.getString(ColumnIds.ASK);
        }

        public String getAskExchange() {
            return m_block.getString(ColumnIds.ASK_EXCHANGE);
        }
    }
}
