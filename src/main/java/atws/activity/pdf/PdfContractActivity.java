/*
 * Extends the login screen with a panel for sending a probability lab strategy and listing what
 * comes back. A tap on send clears both text views and sends the trimmed strategy text as a
 * PdfCommandRequest. Each PdfHandler update callback turns its update into one line appended to
 * the updates view, and onCommand sets the status view to the command's status message.
 */
package atws.activity.pdf;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import app.control.Control;
import app.pdf.AppContext;
import app.pdf.PdfAccountUpdate;
import app.pdf.PdfCommandAdapter;
import app.pdf.PdfCommandRequest;
import app.pdf.PdfContractChange;
import app.pdf.PdfExpiry;
import app.pdf.PdfHandler;
import app.pdf.PdfOrderUpdate;
import app.pdf.PdfPositionUpdate;
import app.pdf.PdfQuoteUpdate;
import app.pdf.PdfStatusUpdate;
import atws.activity.login.LoginActivity;
import atws.app.R;
import messages.FeatureUpdateMessage;

/**
 * The probability lab build's screen, in the place of the login screen: the user logs in here and
 * stays, then sends a strategy ("BUY 1 ALPHA MAR 20 '26 100 Call"); the updates the server sends
 * for it (PdfHandler) are listed under it: the contract and its expiries, the quote, the
 * strategy's order values, the position, the account and the status.
 */
public class PdfContractActivity extends LoginActivity implements PdfHandler {
    private TextView m_status;
    private TextView m_updates;

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        // The superclass sets the login layout first; login_root must exist before the panel is
        // added to it.
        super.onCreateGuarded(savedInstanceState);
        ViewGroup root = (ViewGroup) findViewById(R.id.login_root);
        // The panel is inflated against root without attaching, so it gets root's layout params,
        // and is then added as root's last child.
        root.addView(getLayoutInflater().inflate(R.layout.pdf_panel, root, false));
        m_status = (TextView) findViewById(R.id.pdf_status);
        m_updates = (TextView) findViewById(R.id.pdf_updates);
        findViewById(R.id.pdf_send).setOnClickListener(v -> sendStrategy());
    }

    private void sendStrategy() {
        String strategy = ((TextView) findViewById(R.id.pdf_strategy)).getText().toString().trim();
        // Earlier lines and the status are cleared first, so the new strategy's updates are not
        // mixed with the previous one's.
        m_updates.setText("");
        m_status.setText("");
        Control.getInstance().sendMessage(PdfCommandRequest.create(strategy), new PdfCommandAdapter(new AppContext(this)));
    }

    private void show(final String line) {
        // The change is posted to the UI thread whatever thread the handler is called on. A
        // newline goes between lines but not before the first, so "A" then "B" reads A, a line
        // break, then B.
        runOnUiThread(() -> m_updates.append((m_updates.length() > 0 ? "\n" : "") + line));
    }

    @Override
    public void onContractChange(PdfContractChange contractChange) {
        StringBuilder expiries = new StringBuilder();
        for (PdfExpiry e : contractChange.getExpiries()) {
            // Expiries are joined with ", ", and the default one is marked with "*": expiries X
            // (the default) and Y give "X*, Y".
            expiries.append(expiries.length() > 0 ? ", " : "").append(e.getExpiry()).append(e.isDefault() ? "*" : "");
        }
        show(contractChange.getSymbol() + (contractChange.isStock() ? " stock" : "") + ": " + expiries);
    }

    @Override
    public void onQuoteUpdate(PdfQuoteUpdate quote) {
        show(quote.getSymbol() + " " + quote.getLastPrice());
    }

    @Override
    public void onOrderUpdate(PdfOrderUpdate order) {
        // The max return part is added only when the order has one.
        show(order.getStrategy() + " @ " + order.getPrice() + " x" + order.getQuantity() + ": P(profit) " + order.getProbProfit()
                + ", E(profit) " + order.getExpectedProfit() + ", delta " + order.getDelta() + ", margin " + order.getMarginImpact()
                + (order.getMaxReturn() != null ? ", max return " + order.getMaxReturn() : ""));
    }

    @Override
    public void onPositionUpdate(PdfPositionUpdate position) {
        show(position.getSymbol() + " position " + position.getPosition());
    }

    @Override
    public void onAccountUpdate(PdfAccountUpdate account) {
        show(account.getAccount() + " equity " + account.getEquity() + ", margin " + account.getMargin());
    }

    @Override
    public void onStatusUpdate(PdfStatusUpdate status) {
        show(status.getStatus());
    }

    @Override
    public void onCommand(String commandCode, final String statusMessage, Integer errorCode, boolean isFinal, FeatureUpdateMessage message) {
        // Only the status message is shown; the code, error, final flag and message are not used.
        runOnUiThread(() -> m_status.setText(statusMessage));
    }
}
