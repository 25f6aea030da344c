package atws.activity.base;

/**
 * A screen that decides what a back press does.
 */
public interface BackPressHandler {
    BackPressAction backPressAction();

    enum BackPressAction {
        /** The platform's back. */
        NATIVE_BACK,
        /** Back is sent to the web app shown on the screen. */
        SEND_ACTION_TO_WEB_APP,
        /** Back does nothing. */
        SUPPRESS_BACK;

        public boolean isNativeBack() {
            return this == NATIVE_BACK;
        }

        public boolean isWebAppBack() {
            return this == SEND_ACTION_TO_WEB_APP;
        }

        /**
         * @return true when the back press is taken by the screen (it is not the platform's back)
         */
        public boolean perform() {
            return !isNativeBack();
        }
    }
}
