/*
 * Builds an alert dialog whose message describes an X.509 certificate. describe() turns the
 * certificate into its subject, issuer, validity range and a hex SHA-256 digest of its encoded
 * form, and the constructor chooses the buttons by whether an accept listener was given.
 */
package atws.shared.app;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;

import com.connection.util.HexUtils;

/**
 * Shows a server certificate (subject, issuer, validity, SHA-256 fingerprint); with an accept listener, the user
 * may trust it.
 */
public class SslCertificateDialog extends AlertDialog {

    public SslCertificateDialog(Context context, DialogInterface.OnClickListener onAccept, X509Certificate certificate) {
        super(context);
        setTitle("Certificate");
        setMessage(describe(certificate));
        // With a listener, OK runs it and Cancel only dismisses; without one, a single OK closes
        // the dialog, so the certificate is only shown.
        if (onAccept != null) {
            setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), onAccept);
            setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
        } else {
            setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (DialogInterface.OnClickListener) null);
        }
    }

    private static String describe(X509Certificate c) {
        // A null certificate gives a fixed message instead of failing.
        if (c == null) {
            return "No certificate";
        }
        String fingerprint;
        try {
            fingerprint = HexUtils.toHex(MessageDigest.getInstance("SHA-256").digest(c.getEncoded()));
        } catch (Exception e) {
            fingerprint = "?";
        }
        return "Issued to: " + c.getSubjectX500Principal().getName()
                + "\nIssued by: " + c.getIssuerX500Principal().getName()
                + "\nValid: " + c.getNotBefore() + " - " + c.getNotAfter()
                + "\nSHA-256: " + fingerprint;
    }
}
