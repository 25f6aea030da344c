package notices;

import text.TemplateFormatter;

/**
 * The notice shown after the app reconnected; with forceNavigation the user is taken to the start screen.
 */
public class ReconnectNotice {
    private final boolean m_forceNavigation;

    private ReconnectNotice(boolean forceNavigation) {
        m_forceNavigation = forceNavigation;
    }

    public static ReconnectNotice create(boolean forceNavigation) {
        return new ReconnectNotice(forceNavigation);
    }

    public String getMessage() {
        return TemplateFormatter.format("${mobileTws} reconnected to the server.");
    }
}
