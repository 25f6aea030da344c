/*
 * Fluent holder for one telemetry upload: outcome, reason, screen, check points, end point label
 * and login type. Each setter returns the same object for chaining. LoginTelemetryManager reads
 * these fields when building the JSON report and when choosing the upload path.
 */
package app.control;

import java.util.List;

public class TelemetryRequest {
    private boolean success;
    private String reason;
    private String screen;
    /**
     * Stored by reference, so later changes to the list passed in are visible through this
     * request.
     */
    private List<LoginTelemetryManager.CheckPoint> checkPoints;
    private String endPoint;
    /**
     * Defaults to LOGIN, so a request without setType is uploaded under login_rest.
     */
    private LoginType type = LoginType.LOGIN;


    public TelemetryRequest setType(LoginType type) {
        this.type = type;
        return this;
    }

    public TelemetryRequest() {
    }

    public TelemetryRequest setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public TelemetryRequest setReason(String reason) {
        this.reason = reason;
        return this;
    }

    public TelemetryRequest setScreen(String screen) {
        this.screen = screen;
        return this;
    }

    public TelemetryRequest setCheckPoints(List<LoginTelemetryManager.CheckPoint> checkPoints) {
        this.checkPoints = checkPoints;
        return this;
    }

    public TelemetryRequest setEndPoint(String endPoint) {
        this.endPoint = endPoint;
        return this;
    }

    public LoginType getType() {
        return type;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getReason() {
        return reason;
    }

    public String getScreen() {
        return screen;
    }

    public List<LoginTelemetryManager.CheckPoint> getCheckPoints() {
        return checkPoints;
    }

    public String getEndPoint() {
        return endPoint;
    }

    /**
     * Only SSO overrides the REST path; LOGIN and SCREEN both use login_rest.
     */
    enum LoginType {
        LOGIN,
        SCREEN,
        SSO{
            @Override public String getRestPath() {
                return "sso_login";
            }
        };

        public String getRestPath() {
            return "login_rest";
        }
    }
}
