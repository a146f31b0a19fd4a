/*
 * Exercises the choice popup through real key presses that pass through the game loop, and the
 * score upload through NetSession against a local JDK HttpServer. press holds a key bit for one
 * step and then releases it. await polls every 25 ms until the popup state (menuState 3) appears,
 * then puts menuState back to 0 so the next request can be awaited. The upload tests construct a
 * RaceMidlet before sending, and read the popup's private text to see what the answer or the
 * failure put on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;

/**
 * The choice popup through the loop's key handling, and the score request through HttpFetcher.
 */
public class NetworkTest {
    @Before
    public void race() {
        Emulator.race(0);
        DrivingTest.run(5);
    }

    private static void press(int bits) {
        Game.keyDown(bits);
        DrivingTest.run(1);
        Game.keyUp(bits);
    }

    private static String popupText() throws Exception {
        return (String) DrivingTest.field(ChoicePopup.class, Game.popup, "text");
    }

    @Test
    public void thePausePopupResumesOrLeavesTheRace() {
        // KEY_SOFT during the race opens the pause popup: menuState becomes 3 and paused becomes
        // true.
        press(Game.KEY_SOFT);
        assertEquals(3, Game.menuState);
        assertTrue(Game.paused);
        int segment = Game.player.segment;
        int progress = Game.player.trackProgress;
        // Five steps while paused must leave the player's segment and progress unchanged.
        DrivingTest.run(5);
        assertEquals(progress, Game.player.trackProgress);
        assertEquals(segment, Game.player.segment);
        // FIRE on the preselected choice resumes.
        press(Game.KEY_FIRE);
        assertEquals(0, Game.menuState);
        assertFalse(Game.paused);
        assertEquals(Game.STATE_RACE, Game.gameState);
        // Either direction moves the selection; 5 confirms the other choice: leave.
        press(Game.KEY_SOFT);
        press(Game.KEY_UP);
        assertTrue(Game.popup.isNotDefaultSelected());
        // Key bit 0x100 brings the selection back to the default, so the two directions toggle
        // between the two choices.
        press(0x100);
        assertFalse(Game.popup.isNotDefaultSelected());
        press(0x4);
        press(0x20);
        assertEquals(Game.STATE_MENU, Game.gameState);
    }

    @Test
    public void theSingleChoiceKeepsItsChoice() {
        // A popup shown with these arguments counts as single choice. A down press still marks it
        // as moved off the default, and KEY_SOFT closes it to menuState 0.
        Game.popup.show("RANK 1", 0, 60, true, true);
        press(Game.KEY_DOWN);
        assertTrue(Game.popup.isSingleChoice());
        assertTrue(Game.popup.isNotDefaultSelected());
        press(Game.KEY_SOFT);
        assertEquals(0, Game.menuState);
    }

    private static void await() throws Exception {
        // 200 polls of 25 ms wait for at most about 5 seconds.
        for (int i = 0; i < 200 && Game.menuState != 3; i++) {
            Thread.sleep(25);
        }
        assertEquals(3, Game.menuState);
        // Reset so that the next await waits for a new popup instead of finding this one.
        Game.menuState = 0;
    }

    @Test
    public void theScoreIsSentAndTheAnswerOrTheFailureShows() throws Exception {
        new RaceMidlet();
        // Port 0 lets the system choose a free port. The handler answers /score with 200 and "RANK
        // 2" and every other path with 500 and "BROKEN".
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A one-element array lets the handler lambda record the query string it received.
        final String[] query = new String[1];
        server.createContext("/", exchange -> {
            query[0] = exchange.getRequestURI().getQuery();
            boolean ok = exchange.getRequestURI().getPath().equals("/score");
            byte[] body = (ok ? "RANK 2" : "BROKEN").getBytes("US-ASCII");
            exchange.sendResponseHeaders(ok ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            NetSession.send(base + "/score", 4200);
            await();
            // The score 4200 is expected in the query as b=4200, followed by v=1.
            assertEquals("b=4200&v=1", query[0]);
            assertEquals("RANK 2", NetSession.fetcher.result);
            assertEquals("RANK 2", popupText());
            // /broken gets a 500, which must set failed and show the send-failed string instead of
            // the body.
            NetSession.send(base + "/broken", 10);
            await();
            assertTrue(NetSession.fetcher.failed);
            assertEquals(Game.getString(Game.STR_SEND_FAILED), popupText());
        } finally {
            server.stop(0);
        }
        // After server.stop(0) nothing answers on that port, a second kind of failure that must
        // show the same string.
        NetSession.send(base + "/score", 10);
        await();
        assertTrue(NetSession.fetcher.failed);
        assertEquals(Game.getString(Game.STR_SEND_FAILED), popupText());
    }

    @Test
    public void aTimedOutRequestEndsBeforeTheNextOneStarts() throws Exception {
        new RaceMidlet();
        // A listener whose queue is full drops the first request's connect, which no close can
        // break off; a second later the queue is drained and that request gets a 500.
        final ServerSocket stuck = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Two sockets are connected at the start and are not accepted until the drain thread runs.
        Socket[] fill = new Socket[2];
        for (int i = 0; i < fill.length; i++) {
            fill[i] = new Socket();
            fill[i].connect(stuck.getLocalSocketAddress(), 200);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // The reply is held back 2 s, longer than the 300 ms requestTimeout set below.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
            }
            byte[] body = "RANK 2".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // After 500 ms this thread accepts each queued connection and writes a bare 500 status
        // line. It ends when closing stuck makes accept throw.
        Thread drain = new Thread(() -> {
            try {
                Thread.sleep(500);
                while (true) {
                    try (Socket s = stuck.accept()) {
                        s.getOutputStream().write("HTTP/1.0 500 X\r\n\r\n".getBytes("US-ASCII"));
                    }
                }
            } catch (Exception e) {
            }
        });
        drain.start();
        NetSession.requestTimeout = 300;
        try {
            NetSession.send("http://127.0.0.1:" + stuck.getLocalPort() + "/score", 1);
            // The second send starts 50 ms later, while the first request is still waiting to
            // connect.
            Thread.sleep(50);
            NetSession.send("http://127.0.0.1:" + server.getAddress().getPort() + "/score", 2);
            // Cleared after both sends, so the popup that await finds is the one shown when the
            // requests end. It must carry the second request's "RANK 2".
            Game.menuState = 0;
            await();
            assertEquals("RANK 2", popupText());
        } finally {
            // Put back to 16000 so later tests run with the longer timeout.
            NetSession.requestTimeout = 16000L;
            for (Socket f : fill) {
                f.close();
            }
            stuck.close();
            server.stop(0);
        }
    }
}
