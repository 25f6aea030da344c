package com.ib.ibkey.model.enableuser;

import AlvoVik.SecondFactorType;

import android.graphics.Bitmap;

import com.ib.auth.AuthToken;
import com.ib.ibkey.model.EnableUserModel;
import com.ib.ibkey.model.IbKeyInfo;

import java.util.ArrayList;

/**
 * Steps of the enable-user flow reported by EnableUserModel on the UI thread.
 */
public interface EnableUserListener {
    /** The user has several second factors: one must be chosen. */
    void onSecondFactorListReceived(ArrayList<AuthToken> list);

    /** The server asks for the response of this second factor. */
    void onLoginSecondFactor(SecondFactorType secondFactorType, String qrData, Bitmap qrBitmap, String authError);

    /** The second factor passed: the activation code goes to a phone, or straight to activation. */
    void onSecondFactorPassed();

    /** The activation code was sent to the chosen phone, or sending it failed. */
    void onPhoneSendResult(EnableUserModel.PhoneResult response);

    /** The authenticator was activated for the user, or activation failed. */
    void onActivationResult(IbKeyInfo.Result result);
}
