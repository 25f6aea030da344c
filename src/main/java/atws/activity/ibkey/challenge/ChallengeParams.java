/*
 * Holds the values a challenge screen starts with: the challenge string, fixed at construction,
 * and the optional verifier, seamless URL, notification time and flags. Each setter returns the
 * same instance, so the fields can be filled in one chained expression after the constructor. A
 * null challenge means there is no challenge, which isNoChallenge reports. toString logs only
 * whether the challenge and verifier are present, never their text, but prints the seamless URL as
 * it is.
 */
package atws.activity.ibkey.challenge;

/**
 * What the challenge screen was started with.
 */
public class ChallengeParams {
    /**
     * May be null; it is the only field fixed at construction, so it cannot be set later through a
     * setter.
     */
    private final String challenge;
    private String verifier;
    private String seamlessAuthUrl;
    private long notificationTime;
    private boolean readOnly;
    private boolean multipleSecondFactor;
    private boolean contactUsPin;

    public ChallengeParams(String challenge) {
        this.challenge = challenge;
    }

    public ChallengeParams setVerifier(String verifier) {
        this.verifier = verifier;
        return this;
    }

    public ChallengeParams setSeamlessAuthUrl(String seamlessAuthUrl) {
        this.seamlessAuthUrl = seamlessAuthUrl;
        return this;
    }

    /**
     * Stays 0 when never set, since a long field defaults to 0.
     */
    public ChallengeParams setNotificationTime(long notificationTime) {
        this.notificationTime = notificationTime;
        return this;
    }

    public ChallengeParams setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        return this;
    }

    public ChallengeParams setMultipleSecondFactor(boolean multipleSecondFactor) {
        this.multipleSecondFactor = multipleSecondFactor;
        return this;
    }

    public ChallengeParams setContactUsPin(boolean contactUsPin) {
        this.contactUsPin = contactUsPin;
        return this;
    }

    public String getChallenge() {
        return challenge;
    }

    /**
     * Tests for null only, so an empty challenge string still counts as a challenge.
     */
    public boolean isNoChallenge() {
        return challenge == null;
    }

    /** Proves that the challenge came from the server. */
    public String getVerifier() {
        return verifier;
    }

    public String getSeamlessAuthUrl() {
        return seamlessAuthUrl;
    }

    /** When the pushed authentication arrived. */
    public long getNotificationTime() {
        return notificationTime;
    }

    /** Read-only login can be chosen instead. */
    public boolean isReadOnly() {
        return readOnly;
    }

    /** The user has other second-factor devices to switch to. */
    public boolean isMultipleSecondFactor() {
        return multipleSecondFactor;
    }

    public boolean isContactUsPin() {
        return contactUsPin;
    }

    @Override
    public String toString() {
        // The challenge and verifier appear only as true or false, so their values never reach a
        // log that prints this object.
        return "ChallengeParams[challenge=" + (challenge != null) + ", verifier=" + (verifier != null) + ", seamless=" + seamlessAuthUrl
                + ", readOnly=" + readOnly + ", multiple=" + multipleSecondFactor + ", contactUs=" + contactUsPin + "]";
    }
}
