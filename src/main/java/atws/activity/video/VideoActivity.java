/*
 * Hosts one VideoFragment that gets the intent's extras, and shows the drawer only when the screen
 * was opened from it. requestPip enters picture-in-picture on API 26 or later and does nothing
 * below that.
 */
package atws.activity.video;

import atws.activity.base.ActivityListener;
import atws.activity.base.BaseSingleFragmentActivity;

/**
 * The media screen.
 */
public class VideoActivity extends BaseSingleFragmentActivity implements VideoHost {
    private VideoFragment m_fragment;

    /** Opened from the drawer, the screen has the drawer. */
    @Override
    protected boolean showNavMenu() {
        return fromNavMenu();
    }

    @Override
    protected ActivityListener createFragment() {
        m_fragment = new VideoFragment();
        m_fragment.setArguments(getIntent().getExtras());
        return m_fragment;
    }

    @Override
    public void requestPip() {
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            enterPictureInPictureMode(new android.app.PictureInPictureParams.Builder().build());
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes to the fragment first; the screen handles back itself only when no fragment
        // exists or the fragment declines it.
        if (m_fragment == null || !m_fragment.onBackPressed()) {
            super.onBackPressed();
        }
    }
}
