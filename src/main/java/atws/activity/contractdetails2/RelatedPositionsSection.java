package atws.activity.contractdetails2;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import account.Account;
import app.control.Control;
import atws.app.R;
import atws.shared.persistent.PersistentAccess;
import callback.ResponseCallback;
import contract.ContractInfo;
import contract.ContractInfo2;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.fields.FieldKeys;

/**
 * The positions in contracts related to the shown one, a row each: the selected account's positions (the portfolio's
 * data, asked for while the section is active) in the contract, its underlying and its derivatives, all of which carry
 * the underlying's symbol; combos and cash aside.
 */
public class RelatedPositionsSection extends RegularPortfolioAdapter {
    private RelatedPositionsAdapter m_adapter;

    public RelatedPositionsSection(ViewGroup container, ContractDetailsHost host, ContractInfo2 contractInfo) {
        super(PersistentAccess.RELATED_POSITIONS.id(), container, host, contractInfo, R.layout.contract_details_list, PersistentAccess.RELATED_POSITIONS.expandedState());
    }

    @Override
    protected void initViews() {
        m_adapter = new RelatedPositionsAdapter(getHost().activity());
        setTableVisible(false); // shown once there are positions to list
    }

    public RelatedPositionsAdapter tableModelAdapter() {
        return m_adapter;
    }

    @Override
    protected StudyGroup createSubscriptionHandler(ContractDetailsHost host) {
        StudyGroup handler = new PositionsHandler(host);
        handler.setSection(this);
        return handler;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void bindData(Object data) {
        if (data instanceof List) {
            m_adapter.setRows((List<String[]>) data);
            // the rows, all of them, in the scrolled screen: a row each, as the adapter makes them
            ViewGroup rows = (ViewGroup) getContentView();
            rows.removeAllViews();
            for (int i = 0; i < m_adapter.getCount(); i++) {
                rows.addView(m_adapter.getView(i, null, rows));
            }
            setTableVisible(m_adapter.getCount() > 0);
        }
    }

    /** Asks for the account's positions while active; each answer's related ones become the section's data. */
    private class PositionsHandler extends StudyGroup {
        private final ContractDetailsHost m_host;
        private String m_requestId;

        PositionsHandler(ContractDetailsHost host) {
            super(host.activity(), PersistentAccess.RELATED_POSITIONS.id());
            m_host = host;
        }

        @Override
        public void setActive(boolean active) {
            super.setActive(active);
            Control control = Control.getInstance();
            if (active && m_requestId == null && control.getSelectedAccount() != null) {
                Account account = control.getSelectedAccount();
                m_requestId = control.requestPositions(account.getId(), false, new ResponseCallback() {
                    @Override
                    protected void onResponse(FeatureUpdateMessage message) {
                        List<String[]> rows = related(MessageParser.parse(FieldKeys.CONID_EX.getKey(), message.getBody()));
                        m_host.activity().runOnUiThread(() -> setData(rows));
                    }
                });
            } else if (!active && m_requestId != null) {
                control.sendRawMessage(m_requestId);
                m_requestId = null;
            }
        }

        /** The record is no data of this section. */
        @Override
        public void setData(Object data) {
            if (data instanceof List) {
                super.setData(data);
            }
        }

        private List<String[]> related(List<MessageBlock> positions) {
            String symbol = m_host.record().getSymbol();
            if (symbol == null) {
                symbol = getContractInfo().getSymbol();
            }
            List<String[]> rows = new ArrayList<>();
            for (MessageBlock p : positions) {
                ContractInfo type = ContractInfo.fromKey(FieldKeys.SEC_TYPE.get(p));
                if (symbol.equals(FieldKeys.SYMBOL.get(p)) && type != ContractInfo.COMBO && type != ContractInfo.FOREX) {
                    rows.add(new String[]{FieldKeys.SYMBOL.get(p) + " " + FieldKeys.DESCRIPTION.get(p), FieldKeys.POSITION.get(p)});
                }
            }
            return rows;
        }
    }
}
