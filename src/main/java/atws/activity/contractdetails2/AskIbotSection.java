package atws.activity.contractdetails2;

import android.view.ViewGroup;
import android.widget.TextView;

import atws.app.R;
import atws.shared.activity.bot.BotLauncher;
import atws.shared.persistent.PersistentAccess;
import contract.ContractInfo2;

/**
 * The assistant's section of contract details: a tap on it opens the assistant about the contract.
 */
public class AskIbotSection extends ContractDetailsPanel {
    private CharSequence m_description;

    public AskIbotSection(ContractDetailsHost host, ViewGroup container, ContractInfo2 contractInfo) {
        super(PersistentAccess.ASK_IBOT.id(), container, host, contractInfo, R.layout.fund_description, PersistentAccess.ASK_IBOT.expandedState());
        activate();
        getView().findViewById(R.id.sectionHeader).setOnClickListener(v -> BotLauncher.startBotActivity(host.activity(), "ContractDetails", host.record(), null));
    }

    /** The contract the questions are about, as the screen's title names it. */
    public void setDescription(CharSequence description) {
        m_description = description;
        ((TextView) getView().findViewById(R.id.sectionTitle)).setText(PersistentAccess.ASK_IBOT.title() + " " + description);
    }

    public CharSequence description() {
        return m_description;
    }
}
