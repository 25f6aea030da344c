package atws.activity.exercise;

import static org.junit.Assert.assertEquals;

import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.webdrv.WebAppSteps;
import messages.MessageConstants;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.WebAppHandler;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class OptionExerciseJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void exerciseOfOneOptionReachesTheServer() throws Exception {
        // the account holds 3 of an ALPHA call
        server.state().fill(server.state().addOrder("U1000001", "4001@SMART", 'B', 3, 5.0), 5.0);
        QuotesActivity main = NavSteps.mainScreen();
        NavSteps.openDrawer(main);
        NavSteps.select(main, "Option Exercise");
        OptionExerciseActivity<?> exercise = (OptionExerciseActivity<?>) NavSteps.opened(main);
        WebView web = WebAppSteps.webView(exercise);
        JSONObject option = WebAppSteps.received(web, "options").getJSONObject("data").getJSONArray("options").getJSONObject(0);
        assertEquals("ALPHA MAR 20 '26 100 Call", option.getString("description"));

        WebAppSteps.send(web, "{\"action\":\"user_input\",\"data\":{\"action\":\"exercise\",\"data\":{\"conidEx\":\""
                + option.getString("conidEx") + "\",\"quantity\":2,\"lapse\":false}}}");
        assertEquals("Submitted", WebAppSteps.received(web, "exercise_result").getJSONObject("data").getString("status"));
        JSONObject kept = ((WebAppHandler) server.handler(MessageConstants.WEB_APP)).exercises().get(0);
        assertEquals("4001@SMART", kept.getString("conidEx"));
        assertEquals(2, kept.getInt("quantity"));
        assertEquals("U1000001", kept.getString("account"));
    }
}
