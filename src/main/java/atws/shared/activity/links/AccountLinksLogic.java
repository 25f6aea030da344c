/*
 * Builds the account management links page. The instance initializer fixes the link types to
 * request: "account", plus "taxopt" when the tax optimizer webapp is enabled. loadLinks requests
 * these types together from LinksCache, and the callback joins each type's list in that order
 * before adding the links on the UI thread. On error a single fallback account management link is
 * shown instead of a failed state. Tapping a "taxopt" link opens the tax optimizer webapp; any
 * other link goes to the web link opener.
 */
package atws.shared.activity.links;

import android.app.Activity;
import android.os.Bundle;

import utils.AppLog;

import atws.shared.AppResources.StringKey;
import atws.shared.resources.ResourceStrings;
import atws.shared.app.AppHolder;
import atws.shared.ui.component.WebLinkOpener;
import atws.shared.util.SelectContractArgs;
import atws.shared.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import callback.ActivityCallback;
import app.control.Control;
import app.control.LinksCache;

import linkmodel.LinkItem;
import links.LinksCallback;

public class AccountLinksLogic extends BaseLinksLogic {
    private final String[] accountTypes;

    {
        // Decided once per instance from the read-only state; a later change to the setting does
        // not affect a page that already exists.
        if (Control.getInstance().getReadOnlyState().isTaxOptimizerWebappEnabled()) {
            accountTypes = new String[]{"account", "taxopt"};
        } else {
            accountTypes = new String[]{"account"};
        }
    }

    @Override
    public int getPageId() {
        return StringKey.ACCOUNT_MANAGEMENT;
    }

    @Override
    public void loadLinks() {
        setState(LinksState.LOADING);
        // Replaces the base single-type request with one request that covers every entry of
        // accountTypes.
        LinksCache.getInstance().requestLinksForTypes(accountTypes, createLinksProcessor());
    }

    @Override
    protected LinksCallback createLinksProcessor() {
        return new LinksCallback() {
            @Override
            public void onLinks(Map<String, List<LinkItem>> linksMap) {
                List<LinkItem> tmpLinks = new ArrayList<>();
                // The order of accountTypes sets the list order: account links first, then tax
                // optimizer links.
                for (String type : accountTypes) {
                    List<LinkItem> links = linksMap.get(type);
                    // Only a non-empty list is turned into text and sanitized before logging; an
                    // empty or missing list logs null.
                    String msg = !AppLog.isEmpty(links) ? links.toString() : null;
                    if (AppLog.isNotEmpty(msg)) {
                        msg = ViewUtils.sanitize(msg);
                    }
                    AppLog.debug("AccountLinksActLogic.ILinksProcessor.onLinks: " + msg);
                    tmpLinks.addAll(links);
                }

                // Copied to a final local so the Runnable can capture it; runOnUi does nothing if
                // the activity is gone.
                final List<LinkItem> links = tmpLinks;
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        addLinks(links);
                    }
                });
            }

            @Override
            public void onError(String failMsg) {
                // Unlike the base class, failure does not set FAILED. It adds one link captioned
                // with the account management title, with a URL built by ActivityCallback from a
                // null argument, so the state ends as OK.
                logFailure(failMsg);
                final List<LinkItem> links = new ArrayList<>();
                links.add(new LinkItem(ResourceStrings.getString(StringKey.ACCOUNT_MANAGEMENT), ActivityCallback.instance.buildUrl(null), "account"));
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        addLinks(links);
                    }
                });
            }
        };
    }

    @Override
    public void openInternalLink(LinkItem item) {
        if (item == null || AppLog.isEmpty(item.getUrl())) {
            return;
        }
        final String url = item.getUrl();
        if (AppLog.isEqual("taxopt", item.getSubtype())) {
            Activity activity = getActivity();
            if (activity != null) {
                // tryOpenWebapp is tried first; the tax optimizer activity is started with fresh
                // select-contract arguments only if that returns false.
                if (!ViewUtils.tryOpenWebapp(activity, (ActivityCallback) null)) {
                    Bundle args = SelectContractArgs.createArguments();
                    activity.startActivity(ViewUtils.createWebappIntent(activity, AppHolder.instance().taxOptimizerActivity(), args));
                }
            } else {
                AppLog.warn("AccountLinksActLogic.openUrl: can't start TAX optimizer webapp activity");
            }
        } else {
            WebLinkOpener.openUrl(getActivity(), url);
        }
    }
}
