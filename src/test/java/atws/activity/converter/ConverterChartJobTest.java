/*
 * Opens the currency converter from the drawer and follows its chart: the bars first belong to the
 * form's default pair, and after the target currency changes to GBP the chart switches to the
 * GBP.USD model and its bars. Each step waits through ChartSteps.bars until the chart's builder
 * meets the condition.
 */
package atws.activity.converter;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.study.ChartDataSource;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.portfolio.PortfolioSteps;
import atws.app.R;
import atws.chart.ChartSteps;
import stubs.brokerage.BrokerageServer;

/** The converter's chart shows the bars of the currency pair picked. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ConverterChartJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void thePickedPairsChartShowsItsBars() {
        ConverterActivity converter = PortfolioSteps.fromDrawer(NavSteps.mainScreen(), "Convert Currency", ConverterActivity.class);

        // the form's pair (USD to EUR): EUR.USD
        ChartDataSource data = ChartSteps.bars(converter, b -> b.getBuilder().getBarCount() > 0).getBuilder().getData();
        // The default USD-to-EUR form charts the pair the server knows as 2001@IDEALPRO.
        assertEquals("2001@IDEALPRO", data.getTask().getModel().getConidExchange());

        // GBP picked: GBP.USD
        ((TextView) converter.findViewById(R.id.converter_to)).setText("GBP");
        // Setting the text alone switches the chart; the wait ends only once the builder's task
        // uses the 2002@IDEALPRO model.
        data = ChartSteps.bars(converter, b -> "2002@IDEALPRO".equals(b.getBuilder().getData().getTask().getModel().getConidExchange())).getBuilder().getData();
        // The last bar's close is expected as 12700, the message's 1.2700 with its decimal point
        // dropped.
        assertEquals("ends at GBP.USD's last, 1.2700", 12700, data.getBarAt(data.getBarCount() - 1).getClose());
    }
}
