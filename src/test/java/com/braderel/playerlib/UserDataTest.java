/*
 * Opens MainPlayer against a live EventsServer and checks the one-off user-data post through the
 * server's record list and the success flag in shared preferences. Records accumulate across
 * tests, so startServer notes how many already exist and newRecords returns only the later ones.
 * Each record is the request path, a space and the body, and the body is parsed as JSON.
 */
package com.braderel.playerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.braderel.eventsserver.EventsServer;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

/** Job 3: the device and form data posted once to the events server. */
@RunWith(RobolectricTestRunner.class)
public class UserDataTest extends PlayerTestKit {
    private HttpServer server;
    private int seen;

    @Before
    public void startServer() throws Exception {
        server = EventsServer.start(0);
        seen = EventsServer.records().size();
        // The post runs at once, so its answer is waiting on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private Intent start(String path, boolean cguHidden) {
        // The base URL uses the address and port the server actually bound, and the path argument
        // is appended to it to pick the endpoint.
        String base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
        return new Intent(context(), MainPlayer.class).putExtra("vogoEventsBaseUrl", base + path)
                .putExtra("CguHidden", cguHidden);
    }

    private List<String> newRecords() {
        List<String> all = EventsServer.records();
        return all.subList(seen, all.size());
    }

    private static String successFlag() {
        return context().getSharedPreferences("VogoTSharedPref", 0).getString("datasuccess", null);
    }

    @Test
    public void formDataPostedOnceAndAnswerStopsLaterPosts() throws Exception {
        openPlayer(start("", false));

        List<String> posted = newRecords();
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).startsWith("/user "));
        // The JSON body follows the "/user " prefix and carries the form answers alongside device
        // fields.
        JSONObject body = new JSONObject(posted.get(0).substring("/user ".length()));
        assertEquals("fan@example.com", body.getString("email"));
        assertEquals("75001", body.getString("zipcode"));
        assertEquals("Android", body.getString("osName"));
        assertTrue(body.has("deviceId"));
        // A successful answer stores the value "datasuccess" under the key of the same name.
        assertEquals("datasuccess", successFlag());

        // A second start, made after the flag is stored, must not post again.
        Robolectric.buildActivity(MainPlayer.class, start("", false)).create();
        idle(1000);
        assertEquals(1, newRecords().size());
    }

    @Test
    public void noPostWhenHiddenAndNoFlagWithoutDataAnswer() {
        answerTerms();
        // With the terms hidden, nothing is posted even though answers are stored.
        Robolectric.buildActivity(MainPlayer.class, start("", true)).create();
        idle(1000);
        assertEquals(0, newRecords().size());

        // With the /missing path the post gets no data answer, so no success flag is stored.
        Robolectric.buildActivity(MainPlayer.class, start("/missing", false)).create();
        idle(1000);
        assertNull(successFlag());
    }
}
