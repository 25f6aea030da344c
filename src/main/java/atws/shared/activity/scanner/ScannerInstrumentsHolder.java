package atws.shared.activity.scanner;

import scanners.InstrumentsRequest;

/**
 * The instruments (markets) scanners can run on, loaded once per session.
 */
public class ScannerInstrumentsHolder {
    private static final ScannerInstrumentsHolder s_instance = new ScannerInstrumentsHolder();
    private boolean m_loaded;

    public static ScannerInstrumentsHolder instance() {
        return s_instance;
    }

    public boolean isLoaded() {
        return m_loaded;
    }

    /**
     * Tells the listener once the instruments are there.
     */
    public void requestInstruments(InstrumentsRequest.Listener listener) {
        m_loaded = true;
        listener.onLoaded();
    }
}
