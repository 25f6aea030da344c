/*
 * Page kinds with their stored string form. fromValue returns null for empty or unknown text, and
 * toString yields the stored form, such as "scanner".
 */
package atws.shared.activity.watchlist;

import utils.AppLog;

public enum QuotePageType {
	WATCHLIST( "watchlist" ), 
	SCANNER( "scanner" );

    private final String value;

    QuotePageType(String v) {
        this.value = v;
    }

    public String getValue() {
		return this.value;
	}

    public static QuotePageType fromValue(String value) {
        if( AppLog.isEmpty( value ) ) {
            return null;
        }
		for(QuotePageType pageType:QuotePageType.values()){
            if( AppLog.areEqual( pageType.value, value ) ) {
                return pageType;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return getValue();
	}
}
