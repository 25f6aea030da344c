package AlvoVik;

/**
 * First step of a data delivery read: the challenge to answer and the kind of message waiting.
 */
interface AppContext extends ErrorCallback {
    void onParameters(String challenge, String msgType);
}
