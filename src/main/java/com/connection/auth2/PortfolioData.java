package com.connection.auth2;

/**
 * Data the farm pushes to an authenticated session.
 */
public class PortfolioData {
    /** A refreshed session token for the session. */
    public static class Update {
        private final SessionToken token;

        public Update(SessionToken token) {
            this.token = token;
        }

        public SessionToken token() {
            return token;
        }
    }
}
