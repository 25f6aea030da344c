package atws.shared.sso;

import account.Account;
import app.control.LinksCache;
import atws.shared.app.AppHolder;
import callback.ActivityCallback;
import core.ClientSession;
import linkmodel.LinkItem;

/**
 * One single-sign-on request: the action it opens, where it goes and how it may be retried.
 */
public class SsoRequest {
    private final ActivityCallback action;
    private final SsoCallback callback;
    private boolean retryAllowed;
    private boolean singleStep;
    private boolean renew;
    private String source;
    private String ssoUrl;

    public SsoRequest(ActivityCallback action, boolean retryAllowed, SsoCallback callback) {
        this.action = action;
        this.retryAllowed = retryAllowed;
        this.callback = callback;
    }

    public SsoRequest(ActivityCallback action, SsoCallback callback) {
        this(action, false, callback);
    }

    public SsoRequest withSource(String source) {
        this.source = source;
        return this;
    }

    public SsoRequest setSingleStep(boolean singleStep) {
        this.singleStep = singleStep;
        return this;
    }

    public SsoRequest setRetryAllowed(boolean retryAllowed) {
        this.retryAllowed = retryAllowed;
        return this;
    }

    public ActivityCallback getAction() {
        return action;
    }

    public SsoCallback getCallback() {
        return callback;
    }

    public boolean isRetryAllowed() {
        return retryAllowed;
    }

    public boolean isSingleStep() {
        return singleStep;
    }

    /** Cached SSO parameters are not to be used: fetch new ones. */
    public boolean isRenew() {
        return renew;
    }

    public boolean isRenewRequested() {
        return renew;
    }

    public SsoRequest setRenew(boolean renew) {
        this.renew = renew;
        return this;
    }

    /** The sign-on service's address: the one set, else the server's "SSO" link. */
    public String getSsoUrl() {
        if (ssoUrl != null) {
            return ssoUrl;
        }
        LinkItem link = LinksCache.getInstance().getFirstLink("SSO");
        return link != null ? link.getUrl() : null;
    }

    public void setSsoUrl(String ssoUrl) {
        this.ssoUrl = ssoUrl;
    }

    /** The selected account of the session. */
    public String getAccountId() {
        Account account = AppHolder.instance().getAccount();
        return account != null ? account.getId() : null;
    }

    /** The access type sent to the SSO server (WEB, SOCKET). */
    public String getSource() {
        return source;
    }

    /** The device's hardware, sent to the SSO server. */
    public String getHardwareInfo() {
        return ClientSession.current().getDeviceModel();
    }
}
