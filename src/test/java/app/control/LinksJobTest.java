package app.control;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import linkmodel.LinkItem;
import links.LinksCallback;
import messages.MessageConstants;
import messages.fields.FieldKeys;
import stubs.brokerage.BrokerageServer;
import stubs.brokerage.BrokerageState;

/** Links by type are asked for once, kept in LinksCache and then served from it. */
@RunWith(RobolectricTestRunner.class)
public class LinksJobTest {
    private StandInSession s;
    private final List<String> asked = new CopyOnWriteArrayList<>();

    @Before public void setUp() throws Exception {
        s = new StandInSession();
        final BrokerageServer.Handler links = s.server.handler(MessageConstants.LINKS);
        s.server.setHandler(MessageConstants.LINKS, (session, request) -> {
            asked.add(String.join(",", request.getBlock().getAll(FieldKeys.LINK_TYPE.getKey())));
            links.handle(session, request);
        });
        s.login();
    }

    /** How many requests asked for the type. */
    private int asked(String type) {
        int n = 0;
        for (String types : asked) {
            // Padding with commas matches whole types only: "account,help" becomes
            // ",account,help,", which contains ",help,", while a longer type that merely contains
            // help would not match.
            n += ("," + types + ",").contains("," + type + ",") ? 1 : 0;
        }
        return n;
    }

    @After public void tearDown() {
        s.stop();
    }

    /** Asks for the links of the types; returns what the callback got (the links of the first type). */
    private static List<LinkItem> request(String... types) {
        final List<List<LinkItem>> got = new ArrayList<>();
        LinksCallback cb = new LinksCallback() {
            @Override public void onLinks(Map<String, List<LinkItem>> byType) {
                got.add(byType.get(types[0]));
            }

            @Override public void onError(String error) {
                fail(error);
            }
        };
        // One type goes through requestLinks and several through requestLinksForTypes. Either way,
        // only the first callback's list for the first type is returned.
        if (types.length == 1) {
            LinksCache.getInstance().requestLinks(types[0], cb);
        } else {
            LinksCache.getInstance().requestLinksForTypes(types, cb);
        }
        StandInSession.waitFor("the links", () -> !got.isEmpty());
        return got.get(0);
    }

    private static String captions(List<LinkItem> links) {
        StringBuilder sb = new StringBuilder();
        for (LinkItem l : links) {
            sb.append(l.getCaption()).append(';');
        }
        return sb.toString();
    }

    @Test public void askedOnceThenServedFromTheCache() {
        assertEquals("User guide;Contact;", captions(request("help")));
        // A link added on the server after the first fetch does not show up, so the second result
        // came from the cache.
        s.server.state().addLink(new BrokerageState.Link("help", "New", "https://help.example/new", "", 0, "new"));
        assertEquals("User guide;Contact;", captions(request("help")));
        assertEquals(1, asked("help"));
    }

    @Test public void emptyTypesMissingTypesAndANewSession() {
        // A type with no links yields an empty list that is not kept, so the second request goes
        // to the server again.
        assertTrue(request("nothing").isEmpty());
        request("nothing");
        assertEquals("a type without links is asked for again", 2, asked("nothing"));

        request("help");
        assertEquals("Account management;Statements;", captions(request("account", "help")));
        // The mixed request asked for help again, although help had just been fetched, so help
        // went out together with account.
        assertEquals(2, asked("help"));
        request("help", "account", "nothing");
        assertEquals("all types known: from the cache", 1, asked("account"));

        // Logging in again starts a new session, after which help is fetched from the server once
        // more.
        s.login();
        request("help");
        assertEquals("a new session asks again", 3, asked("help"));
    }
}
