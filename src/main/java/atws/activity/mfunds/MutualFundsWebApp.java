/*
 * Web app section for mutual funds. It uses the mutual funds id, handshakes with a
 * MutualFundCexRequest built from its title, declares the MFUNDS component kind and uses
 * mfunds.html as its subscription name.
 */
package atws.activity.mfunds;

import webapp.WebAppComponentType.WebAppComponentKind;
import webapp.WebAppHandshakePayload;

import atws.activity.webdrv.section.GuiSectionWebApp;
import atws.shared.persistent.PersistentAccess;

public class MutualFundsWebApp extends GuiSectionWebApp {

    public MutualFundsWebApp() {
        super(PersistentAccess.MUTUAL_FUNDS.id());
    }

    @Override
    protected WebAppHandshakePayload getProtocol() {
        return new MutualFundCexRequest(getTitle());
    }

    @Override
    protected WebAppComponentKind getMarketParams() {
        return WebAppComponentKind.MFUNDS;
    }

    @Override
    protected String getSubscriptionName() {
        return "mfunds.html";
    }
}
