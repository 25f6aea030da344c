package app.control;

public interface ResultListener {
    void onEvent(CertificateChecker checker);
}
