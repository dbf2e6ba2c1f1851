package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import scoreserver.ScoreServer;

/**
 * Issue 7: a new best time in time trial is sent to the score server stand-in with a name and code
 * typed on the keypad; the online ranking downloads another player's run, which the next race uses
 * as its ghost; with the server stopped, sending fails to the error screen, whose retry sends the
 * time once the server is back (issue 11), and a ranking falls back to the local view.
 */
public class OnlineTest {

    private static String url;

    private static void press(int... keys) throws InterruptedException {
        for (int i = 0; i < keys.length; i++) {
            GameHarness.press(keys[i]);
        }
    }

    /** Sends a request to the stand-in (a POST when there is a body) and returns its answer. */
    private static byte[] http(String path, byte[] body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
        if (body != null) {
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
        }
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            data.write(b);
        }
        in.close();
        return data.toByteArray();
    }

    @Test
    public void sendsABestTimeThenRacesADownloadedGhostAndFallsBackWhenTheServerIsDown() throws Exception {
        ScoreServer server = new ScoreServer();
        url = "http://127.0.0.1:" + server.start(0) + "/ranking";
        System.setProperty("scoreserver.url", url);
        GameHarness.start();
        GameHarness.toMainMenu(false);
        press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(13, 5000));
        press(GameHarness.DOWN, GameHarness.FIRE);
        assertTrue(GameHarness.waitState(26, 5000));
        press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(16, 30000));
        press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(21, 5000));
        press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitState(17, 5000));
        press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(15, 5000));
        press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(8, 30000));
        assertEquals(20, GameHarness.drive(60000));
        int time = Game.raceTime;
        press(GameHarness.FIRE);

        // Send it: yes, a name typed multi-tap ("22" is B, '#' ends it), a code, OK.
        assertTrue("asks to send", GameHarness.waitState(62, 15000));
        press(GameHarness.FIRE);
        assertTrue("name", GameHarness.waitState(22, 5000));
        press('2', '2', '#', '2', '3');
        press(GameHarness.SOFT_LEFT);
        assertTrue("code", GameHarness.waitState(23, 5000));
        press('6', '0', '0', '1');
        press(GameHarness.SOFT_LEFT);
        assertTrue("sent", GameHarness.waitState(12, 10000));
        assertEquals(Game.texts[295], GameRenderer.messageText);
        assertTrue(new String(http("/top?circuit=0", null), "UTF-8").startsWith("1#1#0#BAD#" + time + "#"));

        // Another player's slower score, whose run starts a tick later than the one just sent.
        byte[] run = http("/run?id=0", null);
        for (int i = 0; i < 500; i++) {
            int frame = (run[2 * i] << 8 | run[2 * i + 1] & 0xff) + 1;
            run[2 * i] = (byte) (frame >> 8);
            run[2 * i + 1] = (byte) frame;
        }
        assertEquals("1#", new String(http("/submit", ("ZED#600999#0#" + (time + 100) + "#1#0#").getBytes("UTF-8")), "UTF-8"));
        http("/run?id=1", run);

        // The ranking's online view lists both; the second one's run becomes the ghost.
        press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(16, 15000));
        press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(21, 5000));
        assertTrue(Game.localView);
        press(GameHarness.RIGHT);
        assertTrue("download?", GameHarness.waitState(60, 5000));
        press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitState(21, 15000));
        assertFalse(Game.localView);
        assertEquals(2, Game.onlineScoreCounts[0]);
        assertEquals("ZED", Game.onlineScores[0][1][1]);
        press(GameHarness.DOWN, GameHarness.FIRE);
        assertTrue("ghost menu", GameHarness.waitState(61, 5000));
        assertEquals(Game.texts[293], GameRenderer.menuItems[GameRenderer.focusIndex]);
        press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(12, 10000));
        assertEquals(Game.texts[296], GameRenderer.messageText);
        assertTrue(Game.onlineGhost);
        assertEquals(1, Game.ghostTyreType);
        assertEquals(0, Game.ghostGearbox);
        assertEquals(time + 100, Game.bestTimes[0]);
        for (int i = 0; i < 500; i++) {
            assertEquals((short) (run[2 * i] << 8 | run[2 * i + 1] & 0xff), Game.replayFrames[i]);
        }
        press(GameHarness.FIRE);
        assertTrue("car", GameHarness.waitState(17, 5000));
        press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(15, 5000));
        press(GameHarness.FIRE);
        assertTrue("race against the downloaded ghost", GameHarness.waitState(11, 30000));
        assertTrue(Game.onlineGhost);
        assertNotNull(Game.replayPlayer);
        assertEquals(20, GameHarness.drive(60000));
        assertTrue(Game.replayIndex > 0);
        int retried = Game.raceTime;
        press(GameHarness.FIRE);

        // Beat it, but the server is gone: the error screen retries and fails; once the server is
        // back, a retry sends it and the message goes on to the circuits.
        assertTrue("asks to send", GameHarness.waitState(62, 15000));
        server.stop();
        press(GameHarness.FIRE);
        assertTrue(GameHarness.waitState(22, 5000));
        press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitState(23, 5000));
        press(GameHarness.SOFT_LEFT);
        assertTrue("send failed", GameHarness.waitState(63, 10000));
        assertEquals(24, Game.previousState);
        press(GameHarness.FIRE);
        Thread.sleep(1000);
        assertEquals("retried and failed again", 63, Game.previousState);
        assertEquals(63, Game.gameState);
        server.start(new URL(url).getPort());
        press(GameHarness.FIRE);
        assertTrue("sent on retry", GameHarness.waitState(12, 10000));
        assertEquals(Game.texts[295], GameRenderer.messageText);
        press('5');
        assertTrue(GameHarness.waitState(16, 15000));
        String top = new String(http("/top?circuit=0", null), "UTF-8");
        assertTrue(top, top.startsWith("3#3#") && top.indexOf("#" + retried + "#") >= 0);
        server.stop();

        // A ranking never downloaded stays local when the download fails.
        press(GameHarness.RIGHT, GameHarness.FIRE);
        assertTrue(GameHarness.waitState(21, 5000));
        assertEquals(1, Game.circuit);
        press(GameHarness.RIGHT);
        assertTrue(GameHarness.waitState(60, 5000));
        press(GameHarness.SOFT_LEFT);
        assertTrue(GameHarness.waitState(21, 15000));
        assertTrue(Game.localView);
        assertTrue(GameHarness.running());
    }
}
