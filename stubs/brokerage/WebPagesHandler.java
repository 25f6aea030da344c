package stubs.brokerage;

import java.io.IOException;
import java.io.UncheckedIOException;

import stubs.sso.SignOnServer;

/**
 * Part of the brokerage stand-in (BrokerageServer): starts the stand-in of the web pages' servers
 * (stubs.sso.SignOnServer, on 127.0.0.1) and hands out its addresses as links: the sign-on services ("SSO" for
 * the portal's actions, "dam_sso" for the web apps), the web apps ("taxopt", "posttrade"), an account page, the
 * provider's help ("about", with its phone) and the currency flags' base ("fx_flag_url").
 */
public class WebPagesHandler {
    private final SignOnServer m_server;

    WebPagesHandler(BrokerageServer brokerage) {
        m_server = new SignOnServer(brokerage.login(), brokerage.state());
        String url;
        try {
            url = m_server.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        BrokerageState s = brokerage.state();
        s.addLink(new BrokerageState.Link("SSO", "Portal", url + "/sso/Dispatcher", "W", 1, "portal"));
        s.addLink(new BrokerageState.Link("dam_sso", "Web apps", url + "/sso/Dispatcher", "W", 1, "dam"));
        s.addLink(new BrokerageState.Link("taxopt", "Tax Optimizer", url + "/taxopt/", "W", 1, "taxopt"));
        s.addLink(new BrokerageState.Link("posttrade", "Trade review", url + "/posttrade/", "W", 1, "posttrade"));
        s.addLink(new BrokerageState.Link("account", "Statements", url + "/account/statements", "", 0, "statements"));
        s.addLink(new BrokerageState.Link("about", "Terms of use", url + "/about/terms", "", 0, "terms"));
        s.addLink(new BrokerageState.Link("about", "Privacy", url + "/about/privacy", "", 0, "privacy"));
        s.addLink(new BrokerageState.Link("about", "Client services", "+15550100", "", 0, "phone"));
        s.addLink(new BrokerageState.Link("fx_flag_url", "BASE_URL", url + "/flags/", "", 0, "BASE_URL"));
    }

    public SignOnServer server() {
        return m_server;
    }

    void stop() {
        m_server.stop();
    }
}
