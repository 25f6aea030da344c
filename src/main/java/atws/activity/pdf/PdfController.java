package atws.activity.pdf;

/**
 * Tracks whether the contract document must be shown (builds that show it before use): once the
 * user logged in, it has been accepted.
 */
public class PdfController {
    private static final PdfController s_instance = new PdfController();
    private boolean m_accepted;

    public static PdfController instance() {
        return s_instance;
    }

    public boolean isAccepted() {
        return m_accepted;
    }

    public void onLogin() {
        m_accepted = true;
    }
}
