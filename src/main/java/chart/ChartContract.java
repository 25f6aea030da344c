package chart;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import contract.ContractInfo;

/**
 * What charts offer for contracts of one sec type: bar sizes, periods, whether bars or a line are
 * drawn by default, studies, volume and alerts.
 */
public class ChartContract {
    private static final List<String> BAR_SIZES = Collections.unmodifiableList(Arrays.asList("1min", "5min", "15min", "1h", "4h", "1d", "1w"));
    private static final List<String> DAILY_BAR_SIZES = Collections.unmodifiableList(Arrays.asList("1d", "1w"));
    private static final List<String> PERIODS = Collections.unmodifiableList(Arrays.asList("1d", "1w", "1m", "3m", "6m", "1y", "5y"));

    private final ContractInfo m_secType;

    private ChartContract(ContractInfo secType) {
        m_secType = secType == null ? ContractInfo.NONE : secType;
    }

    public static ChartContract of(ContractInfo secType) {
        return new ChartContract(secType);
    }

    /** Studies are drawn for all types but combos and bonds. */
    public boolean hasIndicators() {
        return m_secType != ContractInfo.COMBO && m_secType != ContractInfo.BOND;
    }

    /** A chart of the type keeps the studies chosen for it: the types that have studies. */
    public boolean isPersistable() {
        return hasIndicators();
    }

    /** The symbol charts are requested under: trimmed and upper case. */
    public String resolveSymbol(String symbol) {
        return symbol == null ? null : symbol.trim().toUpperCase();
    }

    public boolean isStudySupported(String symbol) {
        return hasIndicators() && symbol != null && !symbol.isEmpty();
    }

    /** Indices, forex, bonds and funds are drawn as a line by default. */
    public boolean prefersLine(String symbol) {
        return m_secType == ContractInfo.INDEX || m_secType == ContractInfo.FOREX
                || m_secType == ContractInfo.BOND || m_secType == ContractInfo.FUND;
    }

    /** Charts of the current session only: types with intraday prices (not funds). */
    public boolean supportsCurrentSession() {
        return m_secType != ContractInfo.FUND;
    }

    /** The period a chart of bars of a size spans: a day of intraday bars, a year of daily bars, else five years. */
    public String getInterval(String barSize) {
        return barSize == null || barSize.endsWith("min") || barSize.endsWith("h") ? "1d" : "1d".equals(barSize) ? "1y" : "5y";
    }

    /** The bar size a chart of the contract is drawn with: the user's last chosen one where offered, else a day. */
    public String getBarSize(String conidExchange) {
        String chosen = atws.shared.persistent.PersistentSettings.instance.getBarSizeKey();
        return getBarSizes(conidExchange).contains(chosen) ? chosen : "1d";
    }

    /** Funds have daily prices only. */
    public List<String> getBarSizes(String symbol) {
        return m_secType == ContractInfo.FUND ? DAILY_BAR_SIZES : BAR_SIZES;
    }

    public List<String> getPeriods(String symbol) {
        return PERIODS;
    }

    public boolean isSupportedPeriod(String symbol, String period) {
        return getPeriods(symbol).contains(period);
    }

    /** Volume is drawn for types that trade with volume (not indices or forex). */
    public StudySpec getVolumeSpec(String symbol) {
        return m_secType == ContractInfo.INDEX || m_secType == ContractInfo.FOREX ? StudySpec.NONE : new StudySpec("VOLUME");
    }

    public StudySpec getAlertSpec() {
        return new StudySpec("ALERTS");
    }

    /**
     * The studies a chart request names for one feature (volume, alerts).
     */
    public static class StudySpec {
        static final StudySpec NONE = new StudySpec();

        private final String[] m_names;

        StudySpec(String... names) {
            m_names = names;
        }

        public String[] getStudyNames() {
            return m_names.clone();
        }
    }
}
