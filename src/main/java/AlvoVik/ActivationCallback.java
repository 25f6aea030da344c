package AlvoVik;

import java.util.ArrayList;

/**
 * Steps of the login that precedes an activation (ActivationFlow, AddUserFlow): a second factor to
 * choose or to answer, or the user is enabled with the phones on file.
 */
public interface ActivationCallback extends ErrorCallback {
    /** Several second factors: the user chooses one. */
    void onSecondFactorTypes(ArrayList<SecondFactorType> types);

    /** The response of the IBTK card is needed. */
    void onDynamicAuthenticator(boolean hasDynamicAuthenticator);

    /** The response to the picture challenge; imageUrl shows it. */
    void onBingoChallenge(boolean hasDynamicAuthenticator, String challenge, String imageUrl);

    void onDynamicAuthenticatorSwtk(boolean hasDynamicAuthenticator);

    void onSwcrChallenge(boolean hasDynamicAuthenticator, String challenge, SecondFactorType type);

    /** A code was sent by SMS. */
    void onDynamicAuthenticatorSms(boolean hasDynamicAuthenticator);

    /** The user is enabled: the phones the activation code can go to (null when not looked up). */
    void onPhoneNumbers(ArrayList<PhoneNumber> phones);
}
