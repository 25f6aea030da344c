package com.connection.auth2;

/**
 * A second-factor code challenge.
 */
public class SecondFactorChallenge {
    /** How the code is obtained: delivered to the device on demand (ODE) or by the key app (SDSA). */
    public static class Options {
        private final boolean ode;
        private final boolean sdsa;

        public Options(boolean ode, boolean sdsa) {
            this.ode = ode;
            this.sdsa = sdsa;
        }

        public boolean useOde() {
            return ode;
        }

        public boolean useSdsa() {
            return sdsa;
        }
    }
}
