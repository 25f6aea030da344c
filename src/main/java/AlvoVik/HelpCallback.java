package AlvoVik;

/**
 * Answer to the help request: the server's help text.
 */
public interface HelpCallback extends ErrorCallback {
    void onHelpText(String text);
}
