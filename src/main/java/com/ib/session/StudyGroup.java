package com.ib.session;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.Base64;

import AlvoVik.IbKeyAccessor;
import atws.ibkey.platform.IbKeyPlatformContext;
import atws.shared.app.AppHolder;
import utils.AppLog;

/**
 * The key authenticator's session on this device: its flags (which unlock methods are on), the context its
 * SDK calls take, its log and the local key that EncryptedString ciphers with. Reached through the static
 * accessors; screens of the authentication flow implement this interface as a marker.
 */
public interface StudyGroup {

    static Session instance() {
        return Session.get();
    }

    static Session getInstance() {
        return Session.get();
    }

    static SessionFlags flags() {
        return Session.get();
    }

    /** The one session of the process, its flags kept in the app's private preferences "key_session". */
    final class Session implements SessionFlags {
        private static final String PREFS = "key_session";
        private static Session s_session;
        private final Context m_context;
        private final SharedPreferences m_prefs;
        private IbKeyAccessor m_accessor;
        private volatile boolean m_active;
        private volatile boolean m_locked;
        private volatile int m_retryCount;
        private byte[] m_key;

        private Session(Context context) {
            m_context = context;
            m_prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }

        static synchronized Session get() {
            if (s_session == null) {
                s_session = new Session(AppHolder.instance().getContext());
            }
            return s_session;
        }

        public Context appContext() {
            return m_context;
        }

        public synchronized IbKeyAccessor keyAccessor() {
            if (m_accessor == null) {
                m_accessor = new IbKeyPlatformContext(m_context);
            }
            return m_accessor;
        }

        /** The context that the SDK calls take: the key accessor. */
        public Object clientContext() {
            return keyAccessor();
        }

        /** The local 128-bit key, made once and kept. */
        public synchronized byte[] getKey() {
            if (m_key == null) {
                String stored = m_prefs.getString("KEY", null);
                if (stored != null) {
                    m_key = Base64.getDecoder().decode(stored);
                } else {
                    m_key = new byte[16];
                    new SecureRandom().nextBytes(m_key);
                    m_prefs.edit().putString("KEY", Base64.getEncoder().encodeToString(m_key)).apply();
                }
            }
            return m_key;
        }

        public boolean isDebugLogging() {
            return AppLog.isDebugEnabled();
        }

        public void log(String msg, boolean important) {
            AppLog.log("IBK: " + msg, important);
        }

        public void logError(String msg, Throwable t) {
            AppLog.err("IBK: " + msg, t);
        }

        @Override public boolean isSessionActive() { return m_active; }
        @Override public boolean isLocked() { return m_locked; }
        @Override public int getRetryCount() { return m_retryCount; }

        /** A user is logged in to the app. */
        @Override public boolean isLoggedIn() {
            AppHolder holder = AppHolder.instance();
            return holder != null && AppLog.isNotEmpty(holder.getUserName());
        }

        @Override public boolean isFingerprintEnabled() { return m_prefs.getBoolean("FINGERPRINT", false); }
        @Override public void setFingerprintEnabled(boolean enabled) { m_prefs.edit().putBoolean("FINGERPRINT", enabled).apply(); }
        @Override public boolean isPinEnabled() { return m_prefs.getBoolean("PIN", false); }
        @Override public void setPinEnabled(boolean enabled) { m_prefs.edit().putBoolean("PIN", enabled).apply(); }
        @Override public boolean isBiometricEnabled() { return m_prefs.getBoolean("BIOMETRIC", false); }

        /** Ends the unlocked session: not active, not locked, no failed tries counted. */
        @Override public void clearSession() {
            m_active = false;
            m_locked = false;
            m_retryCount = 0;
        }
    }
}
