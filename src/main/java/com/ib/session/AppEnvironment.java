/*
 * Services the host app provides to the session code: application context and UI thread, logging
 * and build type, current user and session refresh, connectivity, device security and key objects,
 * app version, key bytes, boolean storage and request headers. Implementations define how each is
 * done.
 */
package com.ib.session;

import AlvoVik.ActivationError;
import AlvoVik.IbKeyAccessor;
import AlvoVik.PhoneType;

import com.ib.ibkey.IbKeyItem;

import android.app.Application;

import java.util.Map;

public interface AppEnvironment {
    // Context and UI
    Application getApplication();
    void runOnUiThread(Runnable r);
    
    // Logging
    void logDebug(String msg);
    void logInfo(String msg);
    void logWarning(String msg);
    void logError(String msg, Throwable t);
    boolean isDebugBuild();
    
    // Session and user
    String getUserId();
    void clearCache();
    void refreshSession();
    
    // Network
    boolean isOnline();
    boolean isNetworkAvailable();
    
    // Device and security
    boolean isSecureDevice();
    String encodeKeyRequest(PhoneType type);
    IbKeyItem createKeyManager(ActivationError callback);
    
    // Storage and crypto
    String getAppVersion();
    byte[] getKeyBytes();
    void storeBoolean(String key, boolean val);
    
    Map<String, String> getHeaders();

    IbKeyAccessor getKeyApi();
}
