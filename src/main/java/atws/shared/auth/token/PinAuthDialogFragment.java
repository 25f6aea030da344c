/*
 * Asks the system to confirm the device PIN, pattern or password, and reports the outcome to the
 * TST controller's callback under callId(). The request is launched only on first creation, so
 * recreating the fragment does not open a second prompt. The reply arrives in
 * onActivityResultGuarded, which reports success or failure and always dismisses the fragment.
 */
package atws.shared.auth.token;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import utils.AppLog;

import atws.shared.AppResources;
import atws.shared.resources.ResourceStrings;
import atws.shared.util.ActivityRequestCodes;

import com.ib.fingerprint.FingerprintAuthCallback;

/**
 * handles showing dialog to input PIN code for sign/pwd token computation
 */

public class PinAuthDialogFragment extends TstBaseFragment {

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            authenticate();
        }
        setCancelable(false);
        // No content view is returned; the fragment exists only to launch the credential request
        // and receive its reply.
        return null;
    }

    private void authenticate() {
        KeyguardManager km = (KeyguardManager) getActivity().getSystemService(Context.KEYGUARD_SERVICE);
        // createConfirmDeviceCredentialIntent needs API 21 or later, so older devices are told
        // authentication is unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // false means no secure lock screen is set. The failure is reported with login allowed
            // to continue.
            if (km.isKeyguardSecure()) {
                startActivityForResult(km.createConfirmDeviceCredentialIntent(ResourceStrings.getString(AppResources.StringKey.LOG_IN_PIN_PATTERN),
                        ResourceStrings.getString(AppResources.StringKey.PLEASE_UNLOCK, "${mobileTws}")),
                        ActivityRequestCodes.CONFIRM_DEVICE_CREDENTIAL);
                log("Started");
            } else {
                authFailed(ResourceStrings.getString(AppResources.StringKey.USE_PIN_OR_PASSWORD));
                log("Failed: Keyguard is not secure");
                dismiss();
            }
        } else {
            authFailed(ResourceStrings.getString(AppResources.StringKey.AUTHENTICATION_NOT_AVAILABLE));
            log("Not available");
            dismiss();
        }
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Success requires both the matching request code and RESULT_OK. Any other result,
        // including cancellation, is reported as a failure.
        if (requestCode == ActivityRequestCodes.CONFIRM_DEVICE_CREDENTIAL && resultCode == Activity.RESULT_OK) {
            log("Succeed");
            authSucceedWithPin();
        } else {
            log("Failed");
            authFailed(ResourceStrings.getString(AppResources.StringKey.AUTH_FAILED));
        }
        dismiss();
    }

    /**
     * callback fires that PIN auth succeed
     */
    private void authSucceedWithPin() {
        // The callback is taken straight from the controller, so a callback set on a subclass does
        // not apply here.
        FingerprintAuthCallback callback = tstController().getCallback();
        if (callback != null) {
            callback.authSucceedWithPin(callId());
        } else {
            AppLog.warn("PinAuthDialogFragment.authSucceedWithPin ignored since callback is missing");
        }
    }

    @Override
    protected String logPrefix() {
        return "Pin fragment";
    }
}
