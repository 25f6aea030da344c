package atws.activity.base;

/**
 * A screen that shows the paper account disclaimer after a paper login.
 */
public interface PaperDisclaimerHost {
    void showPaperAccountDisclaimerDialogIfNeeded();
}
