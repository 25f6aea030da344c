package AlvoVik;

/**
 * Answer to setting the phone that the activation code goes to.
 */
public interface CellPhoneCallback extends ErrorCallback {
    void onPhoneDataSet(boolean set, boolean validPhone, String formattedNumber);
}
