package model.orders.alerts;

import alert.AlertSpec;
import alerts.AlertSource;
import app.control.Control;
import atws.shared.activity.liveorders.LiveOrdersTable;
import callback.ResponseCallback;
import messages.FeatureUpdateMessage;
import messages.MessageBlock;
import messages.MessageParser;
import messages.MessageRequest;
import messages.fields.FieldKeys;
import model.base.RowList;

/**
 * The alerts of the selected account, as the server lists them (type "al": ACCOUNT; one block per alert starting
 * at ORDER_ID, as AlertSpec.fromBlock reads it, with MESSAGE: its conditions as text). The server also sends the
 * list on its own when an alert changes (is triggered).
 */
public class AlertTableModel {
    private final LiveOrdersTable<?> m_rowFactory;
    private final LiveOrdersTable<?> m_view;

    /** rowFactory makes the rows, view shows them and the messages. */
    public AlertTableModel(LiveOrdersTable<?> rowFactory, LiveOrdersTable<?> view) {
        m_rowFactory = rowFactory;
        m_view = view;
    }

    public RowList getRows() {
        return m_view.getRows();
    }

    public AlertRow getRow(int position) {
        return (AlertRow) getRows().get(position);
    }

    /** The alert of the id, as last listed. */
    public AlertSpec findAlert(Long id) {
        for (Object row : getRows()) {
            if (((AlertRow) row).getAlertId().equals(id)) {
                return ((AlertRow) row).getSpec();
            }
        }
        return null;
    }

    public void reload() {
        MessageRequest request = new MessageRequest(AlertSource.TYPE);
        request.addStandardTags();
        request.add(FieldKeys.ACCOUNT.create(Control.getInstance().getAccountId()));
        Control.getInstance().sendMessage(request, new ResponseCallback() {
            @Override
            protected void onResponse(FeatureUpdateMessage message) {
                onAlerts(message);
            }

            @Override
            protected void onError(String error) {
                m_view.showMessage(error);
            }
        });
    }

    /** A list of the alerts arrived: each becomes a row (made from its row so far). */
    @SuppressWarnings("unchecked")
    public void onAlerts(FeatureUpdateMessage message) {
        RowList rows = new RowList();
        for (MessageBlock b : MessageParser.parse(FieldKeys.ORDER_ID.getKey(), message.getBody())) {
            AlertSpec spec = AlertSpec.fromBlock(b);
            AlertRow previous = null;
            for (Object row : getRows()) {
                previous = ((AlertRow) row).getAlertId().equals(spec.getId()) ? (AlertRow) row : previous;
            }
            rows.add(m_rowFactory.createRow(new AlertOrder(spec, FieldKeys.MESSAGE.get(b)), previous));
        }
        m_view.setRows(rows);
    }
}
