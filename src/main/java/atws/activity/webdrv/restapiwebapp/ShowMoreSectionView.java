/*
 * Contract details panel for a REST web app section whose header carries a "show more" link.
 * Expanding or collapsing the panel sets the section subscription's skipSso flag to the expanded
 * state, activates it when expanded and not yet subscribed, and recomputes the link's visibility.
 * Clicking the link opens the section's more URL through the subscription. The subscription is
 * looked up from the host on each use instead of being stored.
 */
package atws.activity.webdrv.restapiwebapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import utils.AppLog;

import atws.activity.contractdetails2.ContractDetailsHost;
import atws.activity.contractdetails2.ContractDetailsPanel;
import atws.activity.webdrv.WebAppProcessor;
import atws.app.R;
import atws.shared.persistent.PersistentAccess;
import atws.shared.util.ViewUtils;

import contract.ContractInfo2;

public class ShowMoreSectionView extends ContractDetailsPanel {
    final PersistentAccess section;
    private TextView showMoreLink;


    @Override
    protected WebAppProcessor.WebappType sectionWebappType() {
        return WebAppProcessor.WebappType.RestApiWebapp;
    }


    public ShowMoreSectionView(PersistentAccess sectionAccess, ViewGroup viewGroup, ContractDetailsHost holder, ContractInfo2 contractInfo2, int positionPos) {
        super(sectionAccess.id(), viewGroup, holder, contractInfo2, positionPos, sectionAccess.title());
        section = sectionAccess;
    }

    @Override
    protected void updateData(Object data) {
    }

    @Override
    protected View createHeader(String title) {
        View header = super.createHeader(title);
        ViewGroup viewGroup = (ViewGroup) header.findViewById(R.id.sectionTitleExtraContainer);
        // The extra header layout is inflated into the title's extra container, and the link
        // starts hidden until updateShowMoreLink decides otherwise.
        showMoreLink = (TextView) LayoutInflater.from(header.getContext()).inflate(R.layout.reuters_section_extra_header, viewGroup).findViewById(R.id.show_more_link);
        showMoreLink.setVisibility(View.GONE);
        showMoreLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RestWebAppSectionSubscription sub = sectionSubscription();
                if (sub != null) {
                    // The host's header title becomes the subtitle of the opened screen; without a
                    // subscription the click does nothing.
                    sub.openMoreUrl(getHost().headerTitle().toString());
                }
            }
        });
        return header;
    }

    @Override
    protected void onVisibleChange(boolean expanded) {
        super.onVisibleChange(expanded);
        RestWebAppSectionSubscription subscription = updateSubscription(expanded);
        // skipSso is set first, so it already matches the expanded state when the subscription is
        // activated.
        if (expanded && subscription != null && !subscription.isSubscribed()) {
            subscription.setActive(true);
        }
        updateShowMoreLink(expanded);
    }

    private RestWebAppSectionSubscription updateSubscription(boolean expanded) {
        RestWebAppSectionSubscription subscription = sectionSubscription();
        if (subscription != null) {
            subscription.setSkipSso(expanded);
        }
        return subscription;
    }

    private void updateShowMoreLink(boolean expanded) {
        RestWebAppSectionSubscription subscription = sectionSubscription();
        if (subscription != null) {
            // The link shows only when the panel is expanded and activated, a more URL is
            // configured and the subscription reports loaded; with no subscription the visibility
            // is left unchanged.
            ViewUtils.setVisible(showMoreLink, expanded && isActivated() && AppLog.isNotEmpty(section.webAppSettings().moreUrl()) && subscription.sendSignOff());
        }
    }

    private RestWebAppSectionSubscription sectionSubscription() {
        return getHost().getSubscription().findSectionSubscription(section);
    }

    @Override
    public void refreshHeader() {
        // Recomputes the link as if expanded, so the remaining conditions alone decide visibility.
        updateShowMoreLink(true);
    }
}
