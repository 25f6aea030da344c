package atws.activity.base;

/**
 * A screen that hosts a web app.
 */
public interface WebAppHost {
    /**
     * The web app asked to go back.
     */
    void onWebAppBack();
}
