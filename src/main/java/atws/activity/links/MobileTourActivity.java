package atws.activity.links;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import atws.shared.activity.links.MobileTourView;

/**
 * The mobile tour's screen (MobileTourView: the tour's web page under its title and close icon),
 * opened by the login (LoginSubscription.showMobileTour); closing it goes back.
 */
public class MobileTourActivity extends AppCompatActivity {
    private final MobileTourView m_tour = new MobileTourView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_tour.createView(this, this::finish, getLayoutInflater(), savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        m_tour.saveState(outState);
    }
}
