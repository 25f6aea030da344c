package display;

/**
 * How the portfolio shows values: as they are, or converted to the FX base currency.
 */
public enum ValueDisplayMode {
    NORMAL, FX
}
