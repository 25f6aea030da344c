package atws.activity.exercise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.control.OptionExerciseRecord;
import atws.activity.login.LoginSteps;
import atws.activity.login.ManagedDialogsShadow;
import atws.activity.menu.NavSteps;
import atws.activity.quotes.QuotesActivity;
import atws.activity.webdrv.WebAppSteps;
import atws.shared.util.ExerciseUtils;
import messages.MessageConstants;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.WebAppHandler;

/** The exercise web app of one option, opened the way the app opens it (ExerciseUtils): the page's exercise reaches the server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ManagedDialogsShadow.class)
public class ExerciseOneOptionJobTest {
    private BrokerageServer server;

    @Before public void setUp() throws Exception {
        server = LoginSteps.startServer();
    }

    @After public void tearDown() {
        LoginSteps.end(server);
    }

    @Test public void exerciseOfOneOptionReachesTheServer() throws Exception {
        QuotesActivity main = NavSteps.mainScreen();
        // alice holds 2 of an ALPHA call
        ExerciseUtils.openOptionExercise(new OptionExerciseRecord("4101@SMART"));
        OptionExerciseActivity<?> exercise = LoginSteps.next(main, OptionExerciseActivity.class);
        WebView web = WebAppSteps.webView(exercise);
        JSONArray options = WebAppSteps.received(web, "options").getJSONObject("data").getJSONArray("options");
        assertEquals(1, options.length());
        assertTrue(options.getJSONObject(0).getString("description"), options.getJSONObject(0).getString("description").endsWith("100 Call"));

        WebAppSteps.send(web, "{\"action\":\"user_input\",\"data\":{\"action\":\"exercise\",\"data\":{\"conidEx\":\"4101@SMART\",\"quantity\":2,\"lapse\":false}}}");
        assertEquals("Submitted", WebAppSteps.received(web, "exercise_result").getJSONObject("data").getString("status"));
        JSONObject kept = ((WebAppHandler) server.handler(MessageConstants.WEB_APP)).exercises().get(0);
        assertEquals("4101@SMART", kept.getString("conidEx"));
        assertEquals(2, kept.getInt("quantity"));
        assertEquals("U1000001", kept.getString("account"));
    }
}
