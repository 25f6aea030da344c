/*
 * Keeps one app-wide provider, built lazily from the app context's resources, and caches one model
 * per screen kind so a screen and its later steps share the model of the same transaction. Each
 * getter reuses its cached model only while that model matches the transaction id; any other id
 * replaces it.
 */
package atws.ibkey;

import android.content.res.Resources;

import atws.ibkey.check.DepositCheckModel;
import atws.ibkey.model.debitcard.PreAuthModel;
import atws.ibkey.model.debitcard.PushPreAuthModel;
import atws.shared.app.AppHolder;

import com.ib.ibkey.BaseModel;
import com.ib.ibkey.model.ModelProvider;
import com.ib.ibkey.model.PasswordModelBase;

/**
 * The app's provider of the authenticator's screen models.
 */
public class IbKeyModelProvider extends ModelProvider {
    private static IbKeyModelProvider s_instance;
    private PreAuthModel m_preAuthCache;
    private PushPreAuthModel m_pushPreAuthCache;
    private DepositCheckModel m_depositCheckCache;

    /**
     * Synchronized so that concurrent first calls build only one provider; the first call needs
     * AppHolder.instance() to be set and to have a context.
     */
    public static synchronized IbKeyModelProvider instance() {
        if (s_instance == null) {
            s_instance = new IbKeyModelProvider(AppHolder.instance().getContext().getResources());
        }
        return s_instance;
    }

    private IbKeyModelProvider(Resources resources) {
        super(resources);
    }

    /** The debit card pre-authorization model of the transaction; a new one for another transaction. */
    public PreAuthModel getPreAuthModel(String tid) {
        if (m_preAuthCache == null || !m_preAuthCache.matchesTransaction(tid)) {
            m_preAuthCache = new PreAuthModel(this, tid);
        }
        return m_preAuthCache;
    }

    /**
     * Same caching rule as the pre-authorization model: asking for "B" after "A" drops A's model,
     * and asking for "A" again builds a fresh one without A's earlier state.
     */
    public PushPreAuthModel getPushPreAuthModel(String tid) {
        if (m_pushPreAuthCache == null || !m_pushPreAuthCache.matchesTransaction(tid)) {
            m_pushPreAuthCache = new PushPreAuthModel(this, tid);
        }
        return m_pushPreAuthCache;
    }

    public DepositCheckModel getDepositCheckModel(String tid) {
        if (m_depositCheckCache == null || !m_depositCheckCache.matchesTransaction(tid)) {
            m_depositCheckCache = new DepositCheckModel(this, tid);
        }
        return m_depositCheckCache;
    }

    /**
     * Factory hooks of the base provider; both return the plain base types.
     */
    @Override
    protected PasswordModelBase createModel(ModelProvider provider, String tid) {
        return new PasswordModelBase(provider, tid);
    }

    @Override
    protected BaseModel createBaseModel(Resources resources) {
        return new BaseModel(resources);
    }
}
