package atws.shared.bulletins;

import messaging.Bulletin;

/**
 * A view of the bulletins: told which bulletin to show when the handler's list or position changes, and whether
 * it is on screen (a bulletin counts as read once it was shown there).
 */
public interface BulletinUpdateListener {

    void updateFromBulletinHandler(Bulletin bulletin);

    void onScreen(boolean onScreen);
}
