package atws.shared.activity.order;

import android.app.Activity;

import java.util.List;

import atws.shared.dialog.MessageDialogController;

/**
 * Builds the message dialog of a server or web app alert: its title and text, and one button per
 * choice (its text and the action sent back when it is pressed).
 */
public abstract class MessageDialogBuilder {
    private final String[] m_items;
    private final String[] m_ids;
    private final List<String> m_details;
    private final List<String> m_headers;
    private final String m_messageId;
    private final boolean m_showHeader;
    private final boolean m_dismissable;
    private final List<String> m_urls;

    protected MessageDialogBuilder(String[] items, String[] ids, List<String> messageIds, List<String> details, List<String> headers,
                                   String messageId, boolean showHeader, boolean dismissable, List<String> urls) {
        m_items = items;
        m_ids = ids;
        m_details = details;
        m_headers = headers;
        m_messageId = messageId;
        m_showHeader = showHeader;
        m_dismissable = dismissable;
        m_urls = urls;
    }

    public String getMessageId() {
        return m_messageId;
    }

    protected abstract MessageDialogController.Callback createCallback(MessageDialogController controller);

    /**
     * The dialog: the first header as title (when shown), the details joined as text.
     */
    public MessageDialogController createDialog(Activity activity, int dialogId, boolean suppressible) {
        String title = m_showHeader && m_headers != null && !m_headers.isEmpty() ? m_headers.get(0) : null;
        StringBuilder text = new StringBuilder();
        if (m_details != null) {
            for (String d : m_details) {
                if (text.length() > 0) {
                    text.append("\n\n");
                }
                text.append(d);
            }
        }
        MessageDialogController controller = new MessageDialogController(activity, dialogId, title, text.toString(), m_items, m_ids,
                m_dismissable, suppressible);
        controller.setCallback(createCallback(controller));
        return controller;
    }
}
