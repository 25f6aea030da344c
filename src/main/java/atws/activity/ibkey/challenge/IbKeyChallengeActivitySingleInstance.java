/*
 * Variant of the challenge screen that is transparent, runs in its own task, and reports resume to
 * the platform only while Control reports a connection. Its controller is an anonymous subclass
 * whose fingerprint controller is a ChallengeAuthToken. That token creates a
 * ChallengeFingerprintAuthDialogFragment, a fingerprint dialog whose allowedToShow always returns
 * true.
 */
package atws.activity.ibkey.challenge;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import atws.activity.ibkey.IbKeyActivity;
import atws.shared.auth.token.FingerprintAuthDialogFragment;
import atws.shared.auth.token.TokenAuth;

import app.control.Control;

import com.ib.fingerprint.FingerprintAuthCallback;

/**
 * IbKey service Challenge activity in single instance activities.
 * This activity is transparent.
 */
public class IbKeyChallengeActivitySingleInstance extends IbKeyChallengeActivity {

    @Override
    protected boolean reportResumeToPlatform() {
        // Resume reporting follows the connection state as it is at the moment of each call.
        return Control.getInstance().isConnected();
    }

    @Override
    protected IbKeyChallengeController createController(Bundle bundle, IbKeyActivity activity, int fragmentContainerResId, ChallengeParams params) {
        // The parent's intent parsing is kept unchanged; only the fingerprint controller factory
        // is replaced.
        return new IbKeyChallengeController(bundle, activity, fragmentContainerResId, params) {
            @Override
            protected TokenAuth createFingerprintAuthController(FragmentManager fm, FingerprintAuthCallback fCallback) {
                return new ChallengeAuthToken(fm, fCallback);
            }
        };
    }

    @Override
    protected boolean isTransparent() {
        return true;
    }

    public static class ChallengeFingerprintAuthDialogFragment extends FingerprintAuthDialogFragment {
        @Override
        protected boolean allowedToShow() {
            return true;
        }
    }

    public static class ChallengeAuthToken extends TokenAuth {
        public ChallengeAuthToken(FragmentManager fm, FingerprintAuthCallback fCallback) {
            super(fm, fCallback);
        }

        @Override
        protected FingerprintAuthDialogFragment createFragment() {
            return new ChallengeFingerprintAuthDialogFragment();
        }
    }

    @Override
    protected boolean runInSeparateTask() {
        return true;
    }
}
