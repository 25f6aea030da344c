/*
 * Tracks a launch status against the ServerConfig given at construction; the status is volatile,
 * so a value set on one thread is seen by others. isSameServer and matchesVersion compare only
 * server version strings, through AppLog.matches.
 */
package atws.shared.app;

import utils.AppLog;

import config.ServerConfig;

public class LaunchTracker {

    private volatile LaunchStatus status = LaunchStatus.UNKNOWN;
    private final ServerConfig serverConfig;

    public LaunchTracker(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public void setStatus(LaunchStatus status) {
        this.status = status;
    }

    public LaunchStatus getStatus() {
        return status;
    }

    boolean isSameServer(LaunchTracker other) {
        return matchesVersion(other.serverConfig.getVersion());
    }

    public boolean matchesVersion(String serverVersion) {
        return AppLog.matches(serverVersion, serverConfig.getVersion());
    }

    public enum LaunchStatus {
        NEW,
        EXISTING,
        REQUESTED,
        UNKNOWN;
    }
}
