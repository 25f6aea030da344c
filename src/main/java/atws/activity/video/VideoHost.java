package atws.activity.video;

/**
 * A screen that shows videos and may be asked for picture-in-picture.
 */
public interface VideoHost {
    void requestPip();
}
