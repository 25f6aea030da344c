/*
 * Ping page that starts and stops pinging through a DebugPingController and shows status text and
 * timing statistics. The controller is looked up under DEBUG_PING when the fragment is created, or
 * made new if none is found. Start turns the interval field, in seconds, into milliseconds with a
 * floor of one second. status and statsUpdated write into views cached in onCreateViewGuarded, so
 * they work only once the view exists.
 */
package atws.activity.debug;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import atws.activity.base.BaseFragment;
import atws.activity.menu.DebugPingController;
import atws.app.R;
import atws.app.SubscriptionKeys;
import atws.shared.activity.base.BaseSubscription;

public class DebugPingFragment<T extends DebugPingController> extends BaseFragment<T> {

    private TextView m_status;
    private TextView m_stats;
    private EditText m_pingInterval;
    /**
     * Set in onCreateGuarded; getSubscription returns null before that.
     */
    private DebugPingController m_subscription;

    public DebugPingFragment() {
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionKeys.DEBUG_PING;
    }

    @Override
    public DebugPingController getSubscription() {
        return m_subscription;
    }

    /**
     * Both branches yield a controller, and this runs before the view is created, so the Start and
     * Stop handlers find one in place.
     */
    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        //noinspection unchecked
        m_subscription = locateSubscription() == null ? new DebugPingController() : (DebugPingController) locateSubscription();
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.debug_ping_fragment, container, false);

        ((Button) rootView.findViewById(R.id.start)).setOnClickListener(new View.OnClickListener() {
                                                        public void onClick(View v) {
                                                            // The interval is worked out in milliseconds. "3"
                                                            // gives 3000, and "0.5" gives 500, which the floor
                                                            // below raises to 1000. Empty or non-numeric text
                                                            // keeps the 2000 default, and "-1" gives -1000,
                                                            // which also ends up as 1000.
                                                            long pingInterval = 2000;
                                                            try {
                                                                String s = m_pingInterval.getText().toString();
                                                                pingInterval = (long) (Double.parseDouble(s) * 1000);
                                                            } catch (NumberFormatException ignored) {
                                                            }
                                                            getSubscription().startPinging(Math.max(pingInterval, 1000));
                                                        }
                                                    }
        );


        ((Button) rootView.findViewById(R.id.stop)).setOnClickListener(new View.OnClickListener() {
                                                       public void onClick(View v) {
                                                           m_subscription.stopPinging();
                                                       }
                                                   }
        );

        // These views stay null until this runs; status and statsUpdated depend on them.
        m_status = rootView.findViewById(R.id.status);
        m_stats = rootView.findViewById(R.id.stats_data);
        m_pingInterval = rootView.findViewById(R.id.ping_interval_text);

        return rootView;
    }


    public void status(String s) {
        m_status.setText(s);
    }


    public void statsUpdated(DebugPingController.PingStats s) {
        m_stats.setText(formatStats(s));
    }

    /**
     * Writes the message count, a blank line, then the average, fastest, slowest and last times in
     * ms, one per line.
     */
    private String formatStats(DebugPingController.PingStats s) {
        StringBuilder result = new StringBuilder()
                .append("Msg processed: ")
                .append(s.getCount());
        result.append("\n\n")
                .append("Average time: ")
                .append(s.getAverage())
                .append(" ms")
                .append("\n");
        result.append("Fastest time: ")
                .append(s.getMinMillis())
                .append(" ms")
                .append("\n");
        result.append("Slowest time: ")
                .append(s.getMaxMillis())
                .append(" ms ")
                .append("\n");
        result.append("Last time: ")
                .append(s.getElapsedMillis())
                .append(" ms ")
                .append("\n");
        return result.toString();
    }

    @Override
    public String toString() {
        // Tab title read by DebugActivity's adapter.
        return "Ping";
    }
}
