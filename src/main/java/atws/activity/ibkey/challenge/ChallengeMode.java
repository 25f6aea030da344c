package atws.activity.ibkey.challenge;

/**
 * What the challenge screen asks for and does with the generated passcode.
 */
public enum ChallengeMode {
    /** PIN and a typed challenge; the passcode is shown for the user to copy. */
    PIN_AND_CHALLENGE(false, false),
    /** PIN only, the challenge came with the login; the passcode completes the login. */
    PIN(true, true),
    /** PIN only, the challenge came with a pushed authentication; the passcode completes it. */
    PIN_SEAMLESS(true, true),
    /** PIN only, kept as the token for contacting support. */
    CONTACT_US_PIN(false, false);

    private final boolean requiresChallenge;
    private final boolean finishesOnResult;

    ChallengeMode(boolean requiresChallenge, boolean finishesOnResult) {
        this.requiresChallenge = requiresChallenge;
        this.finishesOnResult = finishesOnResult;
    }

    /** The challenge is the one given to the screen, not a typed one. */
    public boolean requiresChallenge() {
        return requiresChallenge;
    }

    /** A generated passcode is handed on and the screen closes. */
    public boolean finishesOnResult() {
        return finishesOnResult;
    }
}
