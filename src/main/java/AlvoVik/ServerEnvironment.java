package AlvoVik;

/**
 * The authenticator server an instance talks to; SessionHttpClient gives each one's address.
 */
public enum ServerEnvironment {
    PROD, QA, HK, INTERNAL, HANDYKEY, HANDYKEY_HK,
    /** The development server on this machine. */
    LOCAL_DEV;

    /** By name; unknown or null names give PROD. */
    public static ServerEnvironment fromName(String name) {
        for (ServerEnvironment environment : values()) {
            if (environment.name().equalsIgnoreCase(name)) {
                return environment;
            }
        }
        return PROD;
    }
}
