package atws.activity.base;

/**
 * A screen that hosts a web app.
 */
public interface WebAppHost {
    /**
     * The web app asked to go back.
     */
    void onWebAppBack();

    /**
     * The web app asked to be shown at the screen's full size (or at its own again), under the title given.
     */
    void toggleWebAppSize(boolean webAppFullScreen, String title);
}
