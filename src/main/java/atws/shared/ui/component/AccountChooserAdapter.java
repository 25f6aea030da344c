package atws.shared.ui.component;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import atws.shared.R;
import atws.shared.allocation.ChooserMode;

/**
 * An account chooser placed in a screen: its layout (holding an AccountChoicerView) is put into a
 * container; it follows the screen's resume and pause. With a single account it is shown only
 * when asked to.
 */
public class AccountChooserAdapter {
    private static final Map<AccountChoicerView, WeakReference<AccountChooserAdapter>> s_adapters = new WeakHashMap<AccountChoicerView, WeakReference<AccountChooserAdapter>>();

    private final View m_view;
    private final AccountChoicerView m_choicer;
    private final boolean m_showForSingleAccount;

    private AccountChooserAdapter(Context context, int layoutId, boolean changeAccount, boolean showForSingleAccount, Integer textColor,
                                  boolean sendRequest) {
        m_view = LayoutInflater.from(context).inflate(layoutId, null, false);
        m_choicer = (AccountChoicerView) m_view.findViewById(R.id.account_choicer);
        m_showForSingleAccount = showForSingleAccount;
        m_choicer.changeAccount(changeAccount);
        m_choicer.sendRequest(sendRequest);
        if (textColor != null) {
            m_choicer.mainColor(textColor);
        }
        s_adapters.put(m_choicer, new WeakReference<AccountChooserAdapter>(this));
    }

    public static AccountChooserAdapter create(Context context) {
        return create(context, R.layout.account_selector_general, true, true, null, true);
    }

    public static AccountChooserAdapter create(Context context, boolean changeAccount, boolean showForSingleAccount) {
        return create(context, R.layout.account_selector_general, changeAccount, showForSingleAccount, null, true);
    }

    public static AccountChooserAdapter create(Context context, int layoutId, boolean changeAccount, boolean showForSingleAccount, Integer textColor) {
        return create(context, layoutId, changeAccount, showForSingleAccount, textColor, true);
    }

    /**
     * @param changeAccount        a choice changes the app's selected account
     * @param showForSingleAccount the chooser is shown even when there is only one account
     * @param textColor            the text color, or null for the theme's
     * @param sendRequest          a choice is sent to the server
     */
    public static AccountChooserAdapter create(Context context, int layoutId, boolean changeAccount, boolean showForSingleAccount, Integer textColor,
                                               boolean sendRequest) {
        return new AccountChooserAdapter(context, layoutId, changeAccount, showForSingleAccount, textColor, sendRequest);
    }

    public View view() {
        return m_view;
    }

    public AccountChoicerView getChoicerView() {
        return m_choicer;
    }

    public void attach(ViewGroup container) {
        if (m_view.getParent() instanceof ViewGroup) {
            ((ViewGroup) m_view.getParent()).removeView(m_view);
        }
        if (container != null) {
            container.addView(m_view);
        }
        refresh();
    }

    /**
     * With expandable allocations the chooser offers the sub-accounts of an account too.
     */
    public void setExpandable(boolean expandable) {
        m_choicer.allocationDisplayMode(expandable ? ChooserMode.SECONDARY_CHOOSER_WITH_SUB_ACCOUNTS : ChooserMode.PRIMARY_CHOOSER);
    }

    public void resume() {
        m_choicer.onResume();
        refresh();
    }

    public void pause() {
        m_choicer.onPause();
    }

    /**
     * Reloads the accounts and shows or hides the chooser.
     */
    public void refresh() {
        m_choicer.updateAdapter();
        updateVisibility();
    }

    /**
     * The accounts of the chooser changed.
     */
    public static void refresh(AccountChoicerView view) {
        final WeakReference<AccountChooserAdapter> ref = s_adapters.get(view);
        final AccountChooserAdapter adapter = ref != null ? ref.get() : null;
        if (adapter != null) {
            adapter.updateVisibility();
        }
    }

    private void updateVisibility() {
        final boolean show = m_showForSingleAccount || m_choicer.getCount() > 1;
        m_view.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
