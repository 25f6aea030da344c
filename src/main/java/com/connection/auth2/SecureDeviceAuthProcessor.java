/*
 * Holds the delivery options for a code sent to a device and whether the user must pick a
 * delivery, and turns each resend request into a session answer. The device name becomes this
 * processor's name in AuthProcessor.
 */
package com.connection.auth2;

import com.ib.auth.SecondFactorDevice;

import java.util.List;

/**
 * Code sent to one of the user's devices; the user may ask for a new code by another delivery.
 */
public class SecureDeviceAuthProcessor extends AuthProcessor {
    private final OtpDelivery.Options deliveryOptions;
    private final boolean deliveryChoiceRequired;

    public SecureDeviceAuthProcessor(AuthSession session, String deviceName, List<SecondFactorDevice> devices, OtpDelivery.Options options, boolean choiceRequired) {
        super(session, deviceName, devices);
        deliveryOptions = options;
        deliveryChoiceRequired = choiceRequired;
    }

    public OtpDelivery.Options getDeliveryOptions() {
        return deliveryOptions;
    }

    public boolean isDeliveryChoiceRequired() {
        return deliveryChoiceRequired;
    }

    /**
     * Asks the session for a new code by SMS: the answer is ANSWER_RESEND with "sms"; the voice
     * and email requests below send "voice" and "email" the same way.
     */
    public void requestSms() {
        session().answer(AuthSession.ANSWER_RESEND, OtpDelivery.SMS);
    }

    public void requestVoiceCall() {
        session().answer(AuthSession.ANSWER_RESEND, OtpDelivery.VOICE);
    }

    public void requestEmail() {
        session().answer(AuthSession.ANSWER_RESEND, OtpDelivery.EMAIL);
    }
}
