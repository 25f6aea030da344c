package app.orders;

/**
 * Where an order was placed, from the one-letter origin code of its status: this app ("m", as its
 * origins "mexit", "mduplicate", ... begin), the web ("w"), a desktop ("d"), the API ("a"); null
 * for a code it does not know.
 */
public final class OrderOriginFormatter {
    private OrderOriginFormatter() {
    }

    public static String format(char code) {
        switch (Character.toLowerCase(code)) {
            case 'm':
                return "Mobile";
            case 'w':
                return "Web";
            case 'd':
                return "Desktop";
            case 'a':
                return "API";
            default:
                return null;
        }
    }
}
