package display;

/**
 * What the portfolio's rows show: the positions as they are, or (FX) the account's currency positions.
 */
public enum ValueDisplayMode {
    NORMAL, FX
}
