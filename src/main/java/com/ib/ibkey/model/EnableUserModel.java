package com.ib.ibkey.model;

import AlvoVik.ActivationError;
import AlvoVik.CompletionListener;
import AlvoVik.PhoneNumber;
import AlvoVik.SdkContext;
import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;

import com.ib.auth.AuthToken;
import com.ib.ibkey.IbKeyValidator;
import com.ib.ibkey.model.enableuser.EnableUserListener;
import com.ib.ibkey.model.phone.IbKeyPhone;

import java.util.ArrayList;
import java.util.List;

/**
 * Model of the enable-user flow: logs the user in to the authenticator server (SRP), passes the
 * second factor, has the activation code sent to a phone and activates the authenticator with the
 * code and the user's PIN. Each step's outcome is queued until the listener takes it.
 */
public class EnableUserModel extends IbKeyInfo {
    public static final String KEY = createKey("EU");

    private final IbKeyValidator validator = new IbKeyValidator();
    private final List<Runnable> pending = new ArrayList<>();
    private EnableUserListener listener;
    private List<IbKeyPhone> phones;
    private String smsCode;
    private String userName;

    EnableUserModel(ModelProvider provider, String tid) {
        super(provider, tid);
    }

    @Override
    protected String getKey() {
        return KEY;
    }

    public IbKeyValidator getValidator() {
        return validator;
    }

    /** The user already registered on this device, or null for the first user. */
    public String registeredUser() {
        return getUserId();
    }

    /** The first user creates the device PIN; additional users use the existing one. */
    public boolean needsPin() {
        return registeredUser() == null;
    }

    public List<IbKeyPhone> phones() {
        return phones;
    }

    public String userName() {
        return userName;
    }

    public void setSmsCode(String code) {
        smsCode = code;
    }

    /** The typed activation code, or the SMS code given earlier when none was typed. */
    public String activationCode(String typed) {
        return typed == null || typed.isEmpty() ? smsCode : typed;
    }

    public void setListener(EnableUserListener listener) {
        this.listener = listener;
        deliverPending();
    }

    public void login(final String user, final String password) {
        prepareRequest();
        userName = user;
        run("LoginAction", sdk -> sdk.startActivation(user, password, new StepCallback()));
    }

    public void selectAuthToken(final AuthToken token) {
        prepareRequest();
        run("ChooseSecondFactorAction", sdk -> sdk.chooseSecondFactor(SecondFactorType.fromCode(token.getId()), new StepCallback()));
    }

    public void submitSecondFactor(final SecondFactorType type, final String response) {
        prepareRequest();
        run("SecondFactorAction", sdk -> sdk.submitSecondFactor(type, response, new StepCallback()));
    }

    public void activatePhone(final IbKeyPhone phone) {
        prepareRequest();
        run("SendPhoneAction", sdk -> sdk.sendActivationCode(phone.number(), phone.type().name(), phone.countryCode(), new CompletionListener() {
            @Override
            public void onComplete() {
                post(l -> l.onPhoneSendResult(new PhoneResult(needsPin(), phone.toString(), null)));
            }

            @Override
            public void onError(ActivationError e) {
                post(l -> l.onPhoneSendResult(new PhoneResult(needsPin(), phone.toString(), e)));
            }
        }));
    }

    /**
     * Activates with the code received (or the SMS code given earlier when code is empty) and the
     * PIN.
     */
    public void activate(String code, final String pin) {
        prepareRequest();
        final String activationCode = activationCode(code);
        run("ActivateAction", sdk -> sdk.activate(userName, activationCode, pin, new CompletionListener() {
            @Override
            public void onComplete() {
                ModelProvider.activateAndReport();
                post(l -> l.onActivationResult(new Result()));
            }

            @Override
            public void onError(ActivationError e) {
                post(l -> l.onActivationResult(new Result(e)));
            }
        }));
    }

    private void run(String name, final SdkCall call) {
        new Action(name, getSdkContext()) {
            @Override
            protected Runnable createNotifier() {
                return () -> deliverPending();
            }

            @Override
            protected void execute(SdkContext sdk) {
                call.call(sdk);
                finish();
            }
        }.start();
    }

    private void post(final Step step) {
        synchronized (pending) {
            pending.add(() -> step.deliver(listener));
        }
    }

    private void deliverPending() {
        if (listener == null) {
            return;
        }
        List<Runnable> steps;
        synchronized (pending) {
            steps = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable step : steps) {
            step.run();
        }
    }

    private interface SdkCall {
        void call(SdkContext sdk);
    }

    private interface Step {
        void deliver(EnableUserListener l);
    }

    /**
     * Outcome of the login and second-factor steps.
     */
    private class StepCallback implements SdkContext.ActivationStepListener {
        @Override
        public void onSecondFactorList(List<String[]> tokens) {
            final ArrayList<AuthToken> list = new ArrayList<>();
            for (String[] token : tokens) {
                list.add(new AuthToken(token[0], token[1]));
            }
            post(l -> l.onSecondFactorListReceived(list));
        }

        @Override
        public void onSecondFactor(final SecondFactorType type, final String challenge, final Bitmap image) {
            post(l -> l.onLoginSecondFactor(type, challenge, image, null));
        }

        @Override
        public void onPassed(List<PhoneNumber> userPhones) {
            List<IbKeyPhone> list = new ArrayList<>();
            for (PhoneNumber phone : userPhones) {
                list.add(new IbKeyPhone(phone.number, phone.countryCode, IbKeyPhone.PhoneType.valueOf(phone.type.name())));
            }
            phones = list;
            post(l -> l.onSecondFactorPassed());
        }

        @Override
        public void onError(final ActivationError e) {
            post(l -> l.onActivationResult(new Result(e)));
        }
    }

    /**
     * Outcome of sending the activation code to a phone.
     */
    public static class PhoneResult extends Result {
        private final boolean firstUser;
        private final String phoneNumber;

        PhoneResult(boolean firstUser, String phoneNumber, ActivationError error) {
            super(error);
            this.firstUser = firstUser;
            this.phoneNumber = phoneNumber;
        }

        public boolean isFirstUser() {
            return firstUser;
        }

        public String phoneNumber() {
            return phoneNumber;
        }
    }
}
