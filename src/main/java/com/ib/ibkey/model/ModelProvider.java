/*
 * Hands out per-transaction model objects, keeping one cached instance of each model type so
 * repeated lookups with the same transaction id get the same object. A lookup with an id the
 * cached instance does not match builds a new one and overwrites the slot. Subclasses supply the
 * shared BaseModel, built once in the constructor, and the concrete password model through
 * createModel. Static helpers read the session's PIN flag and run the activation sequence.
 */
package com.ib.ibkey.model;

import android.content.res.Resources;

import com.ib.ibkey.BaseModel;
import com.ib.ibkey.model.challenge.IbKeyChallengeModel;

import atws.directdebit.transaction.DirectDebitModel;
import com.ib.session.StudyGroup;

public abstract class ModelProvider {

    /**
     * Built once by the subclass's createBaseModel during construction and returned unchanged by
     * getModel afterwards.
     */
    private final BaseModel model;

    /**
     * Each slot holds at most one instance and there is no map, so alternating between two
     * transaction ids rebuilds the model on every call, and the replaced instance is simply
     * dropped without any call on it.
     */
    private PasswordModelBase passwordCache;
    private IbKeyChallengeModel challengeCache;
    private IbKeyManager welcomeCache;
    private RecoveryCheckModel recoveryCheckCache;
    private RecoveryModel recoveryCache;

    private DirectDebitModel transactionCache;
    private WelcomeModel welcomeModelCache;
    private EnableUserModel passwordModelCache;
    private PasswordModel recoveryModelCache;

    public static boolean isActivated() {
        return StudyGroup.flags().isPinEnabled();
    }

    public ModelProvider(Resources resources) {
        // createBaseModel runs from this constructor, before the subclass's own field
        // initializers, so implementations must not rely on subclass fields.
        model = createBaseModel(resources);
    }

    /**
     * Example: two calls with "A" return the same object; a call with "B" then creates a new one
     * through createModel, and a later "A" call creates yet another, because only the latest
     * instance is kept.
     */
    public PasswordModelBase getPasswordModelFor(String tid) {
        final PasswordModelBase cached = findCached(passwordCache, tid);
        if (cached != null) {
            return cached;
        }
        passwordCache = createModel(this, tid);
        return passwordCache;
    }

    protected abstract PasswordModelBase createModel(ModelProvider p, String tid);

    public RecoveryModel getRecoveryModelFor(String tid) {
        final RecoveryModel cached = findCached(recoveryCache, tid);
        if (cached != null) {
            return cached;
        }
        recoveryCache = new RecoveryModel(this, tid);
        return recoveryCache;
    }

    public RecoveryCheckModel getRecoveryCheckModelFor(String tid) {
        final RecoveryCheckModel cached = findCached(recoveryCheckCache, tid);
        if (cached != null) {
            return cached;
        }
        recoveryCheckCache = new RecoveryCheckModel(this, tid);
        return recoveryCheckCache;
    }

    public IbKeyChallengeModel getChallengeModelFor(String tid) {
        final IbKeyChallengeModel cached = findCached(challengeCache, tid);
        if (cached != null) {
            return cached;
        }
        challengeCache = new IbKeyChallengeModel(this, tid);
        return challengeCache;
    }

    /**
     * Despite its name this returns an EnableUserModel, and the recovery-named getter below
     * returns a PasswordModel.
     */
    public EnableUserModel getPasswordModelCacheFor(String tid) {
        final EnableUserModel cached = findCached(passwordModelCache, tid);
        if (cached != null) {
            return cached;
        }
        passwordModelCache = new EnableUserModel(this, tid);
        return passwordModelCache;
    }

    public PasswordModel getRecoveryModelCacheFor(String tid) {
        final PasswordModel cached = findCached(recoveryModelCache, tid);
        if (cached != null) {
            return cached;
        }
        recoveryModelCache = new PasswordModel(this, tid);
        return recoveryModelCache;
    }

    public IbKeyManager getWelcomeModelFor(String tid) {
        final IbKeyManager cached = findCached(welcomeCache, tid);
        if (cached != null) {
            return cached;
        }
        welcomeCache = new IbKeyManager(this, tid);
        return welcomeCache;
    }

    public DirectDebitModel getTransactionFor(String tid) {
        final DirectDebitModel cached = findCached(transactionCache, tid);
        if (cached != null) {
            return cached;
        }
        transactionCache = new DirectDebitModel(this, tid);
        return transactionCache;
    }

    public WelcomeModel getWelcomeFor(String tid) {
        final WelcomeModel cached = findCached(welcomeModelCache, tid);
        if (cached != null) {
            return cached;
        }
        welcomeModelCache = new WelcomeModel(this, tid);
        return welcomeModelCache;
    }

    /**
     * Returns the cached model only when it exists and its matchesTransaction accepts the id; a
     * null cache or a mismatch yields null, which each getter takes as the signal to build a new
     * instance.
     */
    private <T extends IbKeyInfo> T findCached(T cache, String tid) {
        if (cache != null && cache.matchesTransaction(tid)) {
            return cache;
        } else {
            return null;
        }
    }

    public BaseModel getModel() {
        return model;
    }

    /**
     * create Base Model
     */
    protected abstract BaseModel createBaseModel(Resources resources);

    /**
     * Recovery flags are reset so isRecoveryPossible reports false until a new eligibility check
     * completes. Reporting comes last, after all state changes: the report to the server, then the
     * broadcast to the screens.
     */
    public static void activateAndReport() {
        IbKeyInfo.defaultSdk().setActive(true);
        StudyGroup.flags().clearSession();
        RecoveryHelper.resetRecoveryFlags();
        IbKeyInfo.report(true);
    }
}
