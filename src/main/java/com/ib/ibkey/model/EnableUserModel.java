/*
 * Drives the enable-user flow through the authenticator SDK. Each public step marks the model in
 * use with prepareRequest, then runs one SDK call as an Action on a worker thread. SDK callbacks
 * never call the listener directly: they post a Step into the pending queue. That queue is drained
 * on the UI thread by the action's notifier, or when a listener is set. login and selectAuthToken
 * answer through StepCallback. submitSecondFactor fills phones, and activatePhone and activate
 * finish the flow.
 */
package com.ib.ibkey.model;

import AlvoVik.ActivationCallback;
import AlvoVik.ActivationError;
import AlvoVik.CellPhoneCallback;
import AlvoVik.CompletionListener;
import AlvoVik.PhoneNumber;
import AlvoVik.PhoneType;
import AlvoVik.ResultListListener;
import AlvoVik.SdkContext;
import AlvoVik.SecondFactorType;

import atws.app.R;
import atws.bingo.image.BingoImageRequest;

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
    /**
     * Filled from SDK callback threads and drained on the UI thread, so every access locks on the
     * list itself.
     */
    private final List<Runnable> pending = new ArrayList<>();
    private EnableUserListener listener;
    /**
     * Stays null until the second factor is passed; after that it is never null but may be empty.
     */
    private List<IbKeyPhone> phones;
    private String smsCode;
    /**
     * Set as soon as login is called, before the server answers, so it holds the name even when
     * the login fails.
     */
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
        // Typed "" with smsCode "123456" gives "123456", and typed "654321" gives "654321". With
        // nothing typed and no SMS code set, the result is null.
        return typed == null || typed.isEmpty() ? smsCode : typed;
    }

    public void setListener(EnableUserListener listener) {
        // Draining here delivers results that were posted while no listener was set. Setting null
        // keeps them queued.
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
        // The token id is the SDK code that onSecondFactorTypes put into the AuthToken, so
        // fromCode turns it back into the type.
        run("ChooseSecondFactorAction", sdk -> sdk.chooseSecondFactor(SecondFactorType.fromCode(token.getId()), new StepCallback()));
    }

    public void submitSecondFactor(final SecondFactorType type, final String response) {
        prepareRequest();
        run("SecondFactorAction", sdk -> sdk.submitSecondFactor(type, response, new ResultListListener() {
            @Override
            public void onResults(ArrayList<PhoneNumber> userPhones) {
                // Passing the second factor here leads to the same phone handling as
                // StepCallback.onPhoneNumbers.
                onPassed(userPhones);
            }

            @Override
            public void onError(ActivationError e) {
                post(l -> l.onActivationResult(new Result(e)));
            }
        }));
    }

    public void activatePhone(final IbKeyPhone phone) {
        prepareRequest();
        // The phone type is mapped by constant name. If the SDK enum has no constant of that name,
        // valueOf throws, and IbKeyAction catches the exception and finishes the action without
        // posting a result.
        run("SendPhoneAction", sdk -> sdk.sendActivationCode(phone.number(), PhoneType.valueOf(phone.type().name()), phone.countryCode(),
                new CellPhoneCallback() {
            @Override
            public void onPhoneDataSet(boolean set, boolean validPhone, String formattedNumber) {
                // Only set and validPhone both true count as success. For example, set=true with
                // validPhone=false gives PHONE_DATA_NOT_SET. The SDK's formatted number is
                // preferred over the model's own text. needsPin is read when the step is
                // delivered.
                post(l -> l.onPhoneSendResult(new PhoneResult(needsPin(), formattedNumber != null ? formattedNumber : phone.toString(),
                        set && validPhone ? null : ActivationError.PHONE_DATA_NOT_SET)));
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
        // The SMS fallback is resolved on the calling thread, before the worker runs.
        final String activationCode = activationCode(code);
        run("ActivateAction", sdk -> sdk.activate(activationCode, pin, new CompletionListener() {
            @Override
            public void onComplete() {
                // The authenticator is activated and reported before success is queued, so the
                // listener sees success only after that call returns.
                ModelProvider.activateAndReport();
                post(l -> l.onActivationResult(new Result()));
            }

            @Override
            public void onError(ActivationError e) {
                post(l -> l.onActivationResult(new Result(e)));
            }
        }));
    }

    /** The user passed the login; the phones on file (none known for an added user). */
    private void onPassed(List<PhoneNumber> userPhones) {
        List<IbKeyPhone> list = new ArrayList<>();
        // A null list from the SDK becomes an empty list, which is how an added user with no
        // phones on file reaches this point.
        if (userPhones != null) {
            for (PhoneNumber phone : userPhones) {
                list.add(new IbKeyPhone(phone.number, phone.countryCode, IbKeyPhone.PhoneType.valueOf(phone.type.name())));
            }
        }
        phones = list;
        post(l -> l.onSecondFactorPassed());
    }

    private void run(String name, final SdkCall call) {
        // Started directly, not through startAction, so a step is not refused while another action
        // of this model runs.
        new Action(name, getSdkContext()) {
            @Override
            protected Runnable createNotifier() {
                return () -> deliverPending();
            }

            @Override
            protected void execute(SdkContext sdk) {
                call.call(sdk);
                // finish runs as soon as the SDK call returns, without waiting for its callback.
                // Steps posted by a later callback are delivered by the next drain.
                finish();
            }
        }.start();
    }

    private void post(final Step step) {
        synchronized (pending) {
            // The listener field is read when the step runs, not when it is posted, so a listener
            // set later still receives it.
            pending.add(() -> step.deliver(listener));
        }
    }

    private void deliverPending() {
        // Without a listener the queue is left untouched and waits for setListener.
        if (listener == null) {
            return;
        }
        List<Runnable> steps;
        synchronized (pending) {
            // Steps are copied and cleared under the lock but run outside it. A step that posts
            // again is queued for the next drain, not run in this loop.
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
     * Outcome of the login and second-factor steps: the second factor to answer, or the user is
     * enabled.
     */
    private class StepCallback implements ActivationCallback {
        @Override
        public void onSecondFactorTypes(ArrayList<SecondFactorType> types) {
            final ArrayList<AuthToken> list = new ArrayList<>();
            // Null entries from the SDK are skipped. Each type becomes a token of its code and
            // name, and selectAuthToken decodes that code.
            for (SecondFactorType type : types) {
                if (type != null) {
                    list.add(new AuthToken(type.getCode(), type.name()));
                }
            }
            post(l -> l.onSecondFactorListReceived(list));
        }

        private void secondFactor(SecondFactorType type, String challenge) {
            post(l -> l.onLoginSecondFactor(type, challenge, null, null));
        }

        @Override
        public void onDynamicAuthenticator(boolean hasDynamicAuthenticator) {
            secondFactor(SecondFactorType.IBTK, null);
        }

        @Override
        public void onBingoChallenge(boolean hasDynamicAuthenticator, String challenge, String imageUrl) {
            // The image request runs in the callback, before the step is queued. The step then
            // carries the type, message and image of its result.
            final SecondFactorRequest.Result image = new BingoImageRequest(getModelProvider(), null)
                    .request(SecondFactorType.BINGO, R.string.BINGO_LOGIN_INFO_MESSAGE, imageUrl);
            post(l -> l.onLoginSecondFactor(image.getType(), image.getMessage(), image.getImage(), null));
        }

        @Override
        public void onDynamicAuthenticatorSwtk(boolean hasDynamicAuthenticator) {
            secondFactor(SecondFactorType.SWTK, null);
        }

        @Override
        public void onSwcrChallenge(boolean hasDynamicAuthenticator, String challenge, SecondFactorType type) {
            // The SDK supplies the type here, unlike the fixed types of the other second-factor
            // callbacks.
            secondFactor(type, challenge);
        }

        @Override
        public void onDynamicAuthenticatorSms(boolean hasDynamicAuthenticator) {
            secondFactor(SecondFactorType.SMS, null);
        }

        @Override
        public void onPhoneNumbers(ArrayList<PhoneNumber> userPhones) {
            onPassed(userPhones);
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

        /**
         * A null error gives a successful result, as in Result.
         */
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
