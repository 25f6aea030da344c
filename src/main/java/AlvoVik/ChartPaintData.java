package AlvoVik;

/**
 * Second step of a data delivery read: the delivered message.
 */
interface ChartPaintData extends ErrorCallback {
    void onData(PasswordData data);
}
