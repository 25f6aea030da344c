/*
 * Drives the help ("about") links page on top of BaseLinksLogic. loadLinks sets the link type,
 * then either lets the base class fetch links or, when the read-only state disallows about links,
 * reports an empty result. Arriving links pass through addLinks, which in CN builds drops the
 * first auto-help link before the base class stores them. Taps reach openInternalLink, which sends
 * login links to the navigator, auto-help links in privacy mode to a dialog carrying the URL, and
 * all others to the external link opener. The adapter may show its full accumulated list when the
 * owner has no bulletins.
 */
package atws.shared.activity.links;

import android.app.Activity;
import android.os.Bundle;

import utils.AppLog;
import common.Lists;

import atws.shared.AppResources.StringKey;
import atws.shared.bulletins.BulletinsHandler;
import atws.shared.app.AppHolder;
import atws.shared.util.PrivacyModeUtil;
import atws.shared.util.TwsLinkUtil;

import java.util.ArrayList;
import java.util.List;

import app.control.AllowedFeatures;
import app.control.Control;

import linkmodel.LinkItem;

public class AboutLinksLogic extends BaseLinksLogic {

    protected String getLinksType() {
        return "about";
    }

    @Override
    public int getPageId() {
        return StringKey.HELP;
    }

    @Override
    public void openInternalLink(LinkItem item) {
        String url = item.getUrl();
        if (AppLog.isEmpty(url)) {
            AppLog.warn("Failed to open since URL is null.");
            return;
        }

        if (item.isLoginLink()) {
            // Login links open no URL; the navigator is called from the host activity with -1 as
            // its argument.
            AppHolder.instance().getNavigator().navigate(getHost().getActivity(), -1);
            return;
        }

        // In privacy mode auto-help URLs are not opened directly; the URL travels to dialog 157 in
        // its args bundle, and the click is dropped if the activity is gone.
        if (PrivacyModeUtil.isPrivacyMode(getHost().getActivity()) && TwsLinkUtil.isAutoHelpLink(url)) {
            Activity activity = getHost().getActivity();
            if (activity != null) {
                Bundle args = new Bundle();
                args.putString("INTENT_EXTRA_CONTACT_US_URL", url);
                activity.showDialog(157, args);
            }
            return;
        }

        AppLog.log("open external link: " + url, true);
        AppHolder.instance().getLinkOpener().openUrl(url, true);
    }

    public void restoreState(Bundle args) {
        // Reads the same key openInternalLink puts into the dialog bundle, and opens that URL
        // externally if one is present.
        String url = args.getString("INTENT_EXTRA_CONTACT_US_URL");
        if (AppLog.isNotEmpty(url)) {
            AppLog.log("open external link: " + url, true);
            AppHolder.instance().getLinkOpener().openUrl(url, true);
        }
    }

    @Override
    public void loadLinks() {
        setLinksType(getLinksType());
        if (Control.getInstance().getReadOnlyState().isAllowAboutLinks()) {
            super.loadLinks();
        } else {
            AppLog.log("about links not supported - skipped request", true);
            // addLinks(null) adds nothing but still updates the state: NO_DATA unless earlier
            // links, such as the login placeholder, were already added.
            addLinks(null);
        }
    }

    @Override
    public void addLinks(List<LinkItem> links) {
        if (AllowedFeatures.isCnBuild()) {
            // drop the first auto-help link
            int externalIndex = Lists.indexOf(links, AboutLinksLogic::isExternalLink);
            // indexOf gives -1 when nothing matches, and then the list is left as is; only the
            // first match is removed, so later auto-help links stay.
            if (externalIndex > -1) {
                links.remove(externalIndex);
            }
        }

        super.addLinks(links);
    }

    /**
     * Predicate for Lists.indexOf; it casts each element to LinkItem, so the list must hold only
     * LinkItems.
     */
    private static boolean isExternalLink(Object singleItem) {
        return (TwsLinkUtil.isAutoHelpLink(((LinkItem) singleItem).getUrl()));
    }

    @Override
    public LinksAdapter createAdapter() {
        return new AboutLinksAdapter(getHost());
    }

    public void onDataChanged(BulletinsHandler handler) {
        final LinksAdapter adapter = getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps its own list of every non-separator item passed to setItems, next to the items held by
     * the base adapter.
     */
    public static class AboutLinksAdapter extends LinksAdapter {
        private final List<LinkItem> allLinks = new ArrayList<>();
        private boolean bulletinsHidden;

        public AboutLinksAdapter(LinksHost host) {
            super(host);
        }

        public void setBulletinsHidden(boolean bulletinsHidden) {
            this.bulletinsHidden = bulletinsHidden;
        }

        @Override
        public void setItems(List<LinkItem> items) {
            // Items are appended, not replaced, so allLinks grows with each call and an item
            // passed twice appears twice.
            if (items != null && items.size() > 0) {
                allLinks.addAll(items);
            }

            // remove all separators
            if (allLinks.indexOf( LinkItem.SEPARATOR ) >= 0 ) {
                int idx;
                // Removes one separator per pass until indexOf finds none; separators are removed
                // only from allLinks, not from the list passed to super.setItems.
                while( (idx = allLinks.indexOf( LinkItem.SEPARATOR )) >= 0) {
                    allLinks.remove( idx );
                }
            }
            super.setItems( items );
        }

        @Override
        protected List<LinkItem> getVisibleItems() {
            // The full list replaces the base items only if bulletins are not hidden, the sizes
            // differ, and the owner has no bulletins; e.g. 5 accumulated items against 4 visible
            // ones with no bulletins shows all 5.
            if (!bulletinsHidden &&
                    allLinks.size() != super.getVisibleItems().size() &&
                    !getOwner().hasBulletins()) {
                return allLinks;
            }

            return super.getVisibleItems();
        }
    }
}
