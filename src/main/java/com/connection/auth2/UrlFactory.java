package com.connection.auth2;

/**
 * A redirect URL announced by the farm during authentication.
 */
public class UrlFactory {
    private final String url;

    public UrlFactory(String url) {
        this.url = url;
    }

    public String url() {
        return url;
    }
}
