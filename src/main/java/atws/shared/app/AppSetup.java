package atws.shared.app;

import common.AppBase;

/**
 * Installs an empty AppBase listener.
 */
public class AppSetup extends AppBase {

    /**
     * Registers a listener that overrides nothing, so AppBase callbacks get only default behavior.
     */
    public static void initialize() {
        AppBase.setListener(new AppBaseListener() { /* do nothing */ });
    }

}
