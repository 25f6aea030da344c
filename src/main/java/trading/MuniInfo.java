package trading;

import java.util.List;

import messages.MessageBlock;

/**
 * What the order rules of a municipal bond tell before it is traded: the compliance message (as
 * text and as HTML), the compliance data an order sends back, and the comparable bonds.
 */
public class MuniInfo extends ComparableBonds {
    private final String m_message;
    private final String m_htmlMessage;
    private final String m_complianceData;

    public MuniInfo(String message, String htmlMessage, String complianceData, List<MessageBlock> bonds) {
        super(bonds);
        m_message = message;
        m_htmlMessage = htmlMessage;
        m_complianceData = complianceData;
    }

    public String getMessage() {
        return m_message;
    }

    public String getHtmlMessage() {
        return m_htmlMessage;
    }

    public String getComplianceData() {
        return m_complianceData;
    }
}
