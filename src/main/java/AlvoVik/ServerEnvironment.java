package AlvoVik;

/**
 * The authenticator server an instance talks to.
 */
public enum ServerEnvironment {
    PRODUCTION("https://www.broker.example/sso/AuthenticatorMgr"),
    QA("https://qa.broker.example/sso/AuthenticatorMgr"),
    /** The development server on this machine. */
    LOCAL_DEV("http://127.0.0.1:8081/sso/AuthenticatorMgr");

    private final String url;

    ServerEnvironment(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /** By name; unknown or null names give PRODUCTION. */
    public static ServerEnvironment fromName(String name) {
        for (ServerEnvironment environment : values()) {
            if (environment.name().equalsIgnoreCase(name)) {
                return environment;
            }
        }
        return PRODUCTION;
    }
}
