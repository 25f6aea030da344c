/*
 * Fetches single sign-on parameters for the REST web app and keeps one copy in memory that all
 * callers share. cachedParams has three states: null when nothing has been requested, EMPTY_PAIR
 * while a request is running, and a (params, receive time) pair once valid params are cached.
 * requestOrGetSsoParams either hands a fresh cached copy straight to the caller or starts the
 * SsoAuthenticator task on a single background thread, backing off when renewals repeat. The
 * result comes back through the SsoRequest callback built in getOrCreateDataHolder, which updates
 * the cache and tells every registered listener on the UI thread.
 */
package atws.activity.webdrv.restapiwebapp;

import android.util.Pair;

import callback.ActivityCallback;

import utils.AppLog;
import core.ClientSession;

import atws.app.AppInstance;

import atws.shared.app.AccountInfo;

import atws.shared.sso.SsoAuthenticator;
import atws.shared.sso.SsoCallback;
import atws.shared.sso.SsoRequest;

import com.connection.thread.NamedThread;
import com.connection.auth2.SessionToken;
import com.connection.auth2.TokenStore;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import app.control.Control;
import app.control.LinksCache;

import linkmodel.LinkItem;

/**
 * This class handles receipt of SSO parameters for rest/webapp
 * It requests the parameters once and stores it in memory for further use.
 * Signals a change of parameters to every listener.
 */
public class RestWebAppSsoParamsMgr {

    /**
     * Marker for a request in flight: a non-null reference that tells compareAndSet callers a
     * request has started, with no params or timestamp yet.
     */
    private static final Pair<SsoParams, Long> EMPTY_PAIR = new Pair<>(null, null);

    /**
     * Each renewal after the first adds this much to the wait before the next renewal may start.
     */
    private static long renewIntervalMillis = TimeUnit.SECONDS.toMillis(10);
    private static ScheduledExecutorService renewScheduler;
    /**
     * Backoff state read and written by nextRenewDelay; zero in both means no renewal has run
     * since the last reset or successful result.
     */
    private static long renewDelay = 0;
    private static long lastRenewTime = 0;

    // thread-safe call to get() with null check and compareAndSet()
    private static final AtomicReference<Pair<SsoParams, Long>> cachedParams = new AtomicReference<>(null);

    /**
     * Holds the user ID and token returned by SSO, plus the session token that was current when
     * they were obtained, so later requests can spot a session change.
     */
    public static class SsoParams {

        private final String userId;
        private final String token;
        private final SessionToken authKey;

        String getUserId() {
            return userId;
        }

        String getToken() {
            return token;
        }

        SessionToken getAuthKey() {
            return authKey;
        }

        private SsoParams(String userId, String token, SessionToken authKey) {
            this.userId = userId;
            this.token = token;
            this.authKey = authKey;
        }

        /**
         * Placeholder with no user ID or token whose isValid still returns true, so a web app that
         * skips SSO can pass validity checks and load without params.
         */
        public static SsoParams EMPTY = new SsoParams(null, null, null) {
            @Override
            public boolean isValid() {
                return true;
            }
        };

        /**
         * Reads USERID directly from the proxy properties and takes the token through
         * SsoAuthenticator.getXyzabValue.
         */
        private static SsoParams fromProperties(Properties props, SessionToken authKey) {
            String userId = props.getProperty("USERID");
            String token = SsoAuthenticator.getXyzabValue(props);

            return new SsoParams(userId, token, authKey);
        }

        @Override
        public String toString() {
            // Shows a readable placeholder for each blank part instead of an empty string, for log
            // output.
            return (AppLog.isNotBlank(userId) ? userId : "user ID is missing") + "/" +
                    (AppLog.isNotBlank(token) ? token : "XYZAB token is missing");
        }

        public boolean isValid() {
            // Params count as usable only when both the user ID and the token are non-blank; a
            // blank token alone makes them invalid.
            return AppLog.isNotBlank(userId) &&
                    AppLog.isNotBlank(token);
        }
    }

    /**
     * Package-level access to clearRenewState, called after a successful SSO result so the backoff
     * starts over.
     */
    static void resetRenewState() {
        clearRenewState();
    }

    public interface SsoListener {
        void onSsoParamsReceived(SsoParams params);

        void onSsoRequestFailed(String failureText);
    }

    /**
     * Drops every listener, the cached params and the backoff, so the next request starts from the
     * first-request path.
     */
    public static void cleanup() {
        AppLog.log("RestWebAppSsoParamsMgr.cleanup", true);
        listeners.clear();
        resetSsoParams();
        clearRenewState();
    }

    private static void clearRenewState() {
        renewDelay = 0;
        lastRenewTime = 0;
    }

    private static void resetSsoParams() {
        AppLog.log("RestWebAppSsoParamsMgr.resetSsoParams", true);

        // Setting null (not EMPTY_PAIR) lets the next requestOrGetSsoParams win compareAndSet and
        // start a new request.
        cachedParams.set(null);
        // Also turns off renew mode, which makes nextRenewDelay return zero until a forced renewal
        // turns it back on.
        getOrCreateDataHolder().setRenew(false);
    }

    /**
     * Returns 0 outside renew mode. In renew mode the first call sets renewDelay to 1000 ms; since
     * lastRenewTime is 0 the elapsed time is huge, so it records now and returns 0. A call 3000 ms
     * later sets renewDelay to 11000 and returns 8000. A call 2000 ms after that sets 21000 and,
     * with 5000 ms elapsed, returns 16000. lastRenewTime only moves when a renewal runs without
     * delay.
     */
    private static long nextRenewDelay() {
        if (!getOrCreateDataHolder().isRenew()) {
            return 0;
        } else {
            renewDelay = lastRenewTime == 0 ?
                    TimeUnit.SECONDS.toMillis(1) :
                    renewDelay + renewIntervalMillis;

            long timeFromLastRenew = System.currentTimeMillis() - lastRenewTime;
            if (timeFromLastRenew < renewDelay) {
                return renewDelay - timeFromLastRenew;
            } else {
                lastRenewTime = System.currentTimeMillis();
                return 0;
            }

        }
    }

    /**
     * Copy-on-write list, so the UI-thread loops that notify listeners still work if a listener is
     * added or removed during a callback.
     */
    private static final List<SsoListener> listeners = new CopyOnWriteArrayList<>(); // create a list of Callback instances

    /**
     * Synchronously returns previously requested SSO params if they are still in memory.
     * Requests new SSO parameters, if needed, and notifies all registered listeners.
     *
     * @param listener SSO parameters listener
     */
    public static void requestOrGetSsoParams(SsoListener listener) {
        requestOrGetSsoParams(listener, false);
    }

    /**
     * Synchronously returns previously requested SSO params if they are still in memory.
     * Requests new SSO parameters, if needed, and notifies all registered listeners.
     * The listener is required to know when asynchronous request of the SSO params is completed,
     *
     * @param listener    SSO parameters listener
     * @param requestNew  flag if forcing new SSO parameters as well as clearing the ones available
     */
    public static void requestOrGetSsoParams(SsoListener listener, boolean requestNew) {
        SsoRequest ssoRequest = getOrCreateDataHolder();
        // Only a switch from normal to renew mode drops the cache; asking for renewal again while
        // already in renew mode keeps the current state.
        if (requestNew && requestNew != ssoRequest.isRenew()) {
            AppLog.log("RestWebAppSsoParamsMgr.requestOrGetSsoParams: renew SSO token");
            resetSsoParams();
        }
        // Passing false also turns off renew mode, so an ordinary request never gets the backoff
        // delay.
        ssoRequest.setRenew(requestNew);

        // Atomic check that lets only one caller start the first request; the others fall through
        // and see EMPTY_PAIR.
        if (cachedParams.compareAndSet(null, EMPTY_PAIR)) {
            AppLog.log("RestWebAppSsoParamsMgr.requestOrGetSsoParams: first request");
            startSsoAuthInExecutor();
        } else {
            Pair<SsoParams, Long> pair = cachedParams.get();
            // A null first element means a request is already in flight; the caller gets nothing
            // now and is only registered below, so it is told when the result arrives.
            if (pair.first != null) {
                if (SsoAuthenticator.isCacheExpired(pair.second, "RestWebAppSsoParamsMgr.requestOrGetSsoParams")) {
                    forceRenewSsoParams();
                } else {
                    SessionToken cachedSessionToken = TokenStore.current();
                    SessionToken ssoParamsSessionToken = pair.first.getAuthKey();
                    // Cached params are reused when either session token is unknown or both match;
                    // a different current session token means the params belong to an old session
                    // and are fetched again.
                    if (cachedSessionToken == null ||
                            ssoParamsSessionToken == null ||
                            AppLog.areEqual(cachedSessionToken, ssoParamsSessionToken)) {
                        AppLog.log(String.format("RestWebAppSsoParamsMgr.requestOrGetSsoParams: using cached SSO parameters%s",
                                (ClientSession.getInstance().isSessionReady() || TokenStore.hasToken()) ? ("=" + pair.first) : ""));
                        listener.onSsoParamsReceived(pair.first);
                    } else {
                        AppLog.log("RestWebAppSsoParamsMgr.requestOrGetSsoParams: current K vs. K used for SSO mismatch, re-request", true);
                        forceRenewSsoParams();
                    }
                }
            }
        }

        // The listener is registered in every case, so it also hears about later renewals and
        // failures until removeListener is called.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    private static void forceRenewSsoParams() {
        // Marks the request as in flight before starting it, so concurrent callers wait rather
        // than reading the stale params.
        cachedParams.set(EMPTY_PAIR);
        startSsoAuthInExecutor();
    }

    /**
     * Synchronized so that concurrent callers cannot create two schedulers or update the backoff
     * fields at the same time.
     */
    private static synchronized void startSsoAuthInExecutor() {
        Runnable ssoTask = SsoAuthenticator.createSsoTask(getOrCreateDataHolder());
        if (ssoTask != null) {

            // Lazy init
            if (renewScheduler == null || renewScheduler.isShutdown() || renewScheduler.isTerminated()) {
                // A single worker thread, so SSO tasks run one at a time in the order they were
                // submitted or became due.
                renewScheduler = Executors.newScheduledThreadPool(1, RestWebAppSsoParamsMgr::newSsoThread);
            }

            // A positive delay happens only in renew mode after repeated renewals, limiting how
            // often the proxy is asked again.
            long renewDelay = nextRenewDelay();
            if (renewDelay > 0) {
                AppLog.warn(String.format("RestWebAppSsoParamsMgr.startSsoAuthInExecutor: SSO parameters renew will start with %s seconds dealy",
                        TimeUnit.MILLISECONDS.toSeconds(renewDelay)));
                renewScheduler.schedule(
                        ssoTask,
                        renewDelay,
                        TimeUnit.MILLISECONDS);
            } else {
                renewScheduler.submit(ssoTask);
            }
        } else {
            AppLog.error("RestWebAppSsoParamsMgr.startSsoAuthInExecutor: failed to create SSO task");
            // Returns the cache to the "never requested" state so a later call tries again instead
            // of waiting forever on EMPTY_PAIR.
            cachedParams.set(null);
            AccountInfo.runOnUiThread(() -> {
                for (SsoListener listener : listeners) {
                    listener.onSsoRequestFailed("failed to create SSO task");
                }
            });
        }
    }

    private static Thread newSsoThread(Runnable r) {
        return new NamedThread(r, "SSO Auth thread");
    }

    /**
     * Removes passed in listener from internal collection.
     *
     * @param listener listener to unregister.
     */
    public static void removeListener(SsoListener listener) {
        listeners.remove(listener);
    }

    private static SsoRequest ssoDataHolder;

    private static synchronized SsoRequest getOrCreateDataHolder() {
        if (ssoDataHolder == null) {
            // The request object is created once and reused. Its callback is the only place where
            // SSO results enter the cache.
            ssoDataHolder = new SsoRequest(ActivityCallback.REST_WEB_APP, new SsoCallback() {
                /**
                 * Delivers received from the proxy (via SSO) parameters.
                 * @param props data from the proxy
                 */
                @Override
                public void onSsoResult(SsoRequest holder, Properties props) {
                    onSsoResultWithToken(holder, props, null);
                }

                @Override
                public void onSsoResultWithToken(SsoRequest holder, Properties props, SessionToken authKey) {
                    // An ERROR key in the proxy reply is treated as a failure, whatever other
                    // properties are present.
                    if (props.containsKey("ERROR")) {
                        final String failureText = props.getProperty("ERROR");
                        AccountInfo.runOnUiThread(() -> notifyFailure(failureText));
                        return;
                    }
                    // Any non-error reply ends the backoff, even if the params turn out to be
                    // invalid.
                    resetRenewState();
                    final SsoParams ssoParams = SsoParams.fromProperties(props, authKey);
                    final boolean valid = ssoParams.isValid();
                    AppLog.log(String.format("UrlSectionWebAppSubscription.SsoRequestDataHolder: received ssoParams%s",
                            valid
                                    ? ((ClientSession.getInstance().isSessionReady() || TokenStore.hasToken()) ? props : " are valid")
                                    : ("=" + props)));
                    // Cache and listeners are updated on the UI thread, matching the other
                    // notification paths.
                    AccountInfo.runOnUiThread(() -> notifySuccess(valid, ssoParams));
                }

                private static void notifyFailure(final String failureText) {
                    resetSsoParams();
                    for (SsoListener listener : listeners) {
                        listener.onSsoRequestFailed(failureText);
                    }
                }

                private static void notifySuccess(final boolean valid, final SsoParams ssoParams) {
                    // Only valid params are cached, with the time they arrived for the expiry
                    // check; invalid ones reset the cache to null so the next request fetches
                    // again. Listeners receive the params either way.
                    cachedParams.set(valid ?
                            new Pair<>(ssoParams, System.currentTimeMillis()) :
                            null);

                    for (SsoListener listener : listeners) {
                        listener.onSsoParamsReceived(ssoParams);
                    }
                }

                @Override
                public void onFullAuthRequired() {
                    AppLog.error("UrlSectionWebAppSubscription.SsoRequestDataHolder: full auth required");
                    // Drops the cached params without telling listeners; the next request starts a
                    // new fetch.
                    AccountInfo.runOnUiThread(() -> clearSsoParams());
                }

                private static void clearSsoParams() {
                    resetSsoParams();
                }
            }).setRenew(false).withSource("SOCKET").setSingleStep(true);
        }

        // The SSO URL is worked out again on every call, so a change in the separate-SSO setting
        // or in the link cache takes effect on the next request.
        if (Control.getInstance().getReadOnlyState().isSeparateSsoEnabled()) {
            LinkItem ssoLinkInfo = LinksCache.getInstance().getFirstLink("dam_sso");
            if (ssoLinkInfo != null) {
                String url = ssoLinkInfo.getUrl();
                if (AppLog.isNotBlank(url)) {
                    ssoDataHolder.setSsoUrl(url);
                } else {
                    // A link entry with a blank URL leaves any URL set earlier unchanged.
                    AppLog.error("RestWebAppSsoParamsMgr.getOrCreateDataHolder: SSO URL is missing:" + ssoLinkInfo);
                }
            } else {
                AppLog.warn("RestWebAppSsoParamsMgr.getOrCreateDataHolder: required to use separate SSO URL, but URL don't provided");
                ssoDataHolder.setSsoUrl(AppInstance.instance().getServerUrl());
            }
        } else {
            ssoDataHolder.setSsoUrl(AppInstance.instance().getServerUrl());
        }

        return ssoDataHolder;
    }
}
