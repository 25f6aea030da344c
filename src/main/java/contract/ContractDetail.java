package contract;

/**
 * One sec type variant of a search result contract (its stock listing, its options, its futures,
 * ...), as the search reply lists it.
 */
public class ContractDetail {
    private final String m_secType;
    private final String m_exchange;
    private String m_tradingClass;
    private String m_derivativeName;
    private String m_secTypeDescription;
    private String m_descriptionKey;
    private int m_typeCode;
    private boolean m_restricted;
    private Double m_rangeStart;
    private Double m_rangeEnd;

    public ContractDetail(String secType, String exchange) {
        m_secType = secType;
        m_exchange = exchange;
    }

    public String getSecType() { return m_secType; }

    public String getExchange() { return m_exchange; }

    public String getTradingClass() { return m_tradingClass; }

    /** Text of the derivative row; the sec type description when none was given. */
    public String getDerivativeName() { return m_derivativeName != null ? m_derivativeName : getSecTypeDescription(); }

    /** Readable sec type ("Stock", "Options", ...); the type's own name when none was given. */
    public String getSecTypeDescription() {
        return m_secTypeDescription != null ? m_secTypeDescription : ContractInfo.fromKey(m_secType).getTypeName();
    }

    public String getDescriptionKey() { return m_descriptionKey; }

    public int getTypeCode() { return m_typeCode; }

    public void setTypeCode(int typeCode) { m_typeCode = typeCode; }

    public boolean isRestricted() { return m_restricted; }

    public void setRestricted(boolean restricted) { m_restricted = restricted; }

    public Double getRangeStart() { return m_rangeStart; }

    public Double getRangeEnd() { return m_rangeEnd; }

    public void setPriceRange(Double start, Double end) {
        m_rangeStart = start;
        m_rangeEnd = end;
    }

    @Override
    public String toString() {
        return m_secType + "@" + m_exchange;
    }
}
