package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Client of the online ranking, over HTTP. The server's address is the system property
 * scoreserver.url; without it, or with the server down, each call returns false.
 * Texts are '#'-terminated tokens; a run is the 1500-byte replay layout (500 big-endian frames,
 * then 500 actions).
 */
public class HighScoreClient {

    private String scoreId;
    private HttpConnection ghostConnection;
    private int parsePos;

    public HighScoreClient(GameRenderer renderer, KeyEventQueue input) {
    }

    /**
     * Submits the player's name (playerName) and code (playerCode) with the time just raced, and keeps
     * the new score's id.
     */
    public boolean sendScore() {
        try {
            String data = read(open("/submit", (GameRenderer.playerName + "#" + GameRenderer.playerCode + "#"
                    + Game.circuit + "#" + Game.raceTime + "#" + Game.tyreType + "#" + Game.gearbox + "#")
                    .getBytes("UTF-8")));
            parsePos = 0;
            scoreId = nextToken(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Uploads the recorded run of the score sent by sendScore.
     */
    public boolean sendRun() {
        byte[] data = new byte[1500];
        for (int i = 0; i < Game.recordCount; i++) {
            data[2 * i] = (byte) (Game.recordFrames[i] >>> 8);
            data[2 * i + 1] = (byte) Game.recordFrames[i];
            data[1000 + i] = Game.recordActions[i];
        }
        try {
            open("/run?id=" + scoreId, data).close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Downloads the top scores of the current circuit into Game.onlineScores.
     */
    public boolean fetchScores() {
        int c = Game.circuit;
        try {
            String data = read(open("/top?circuit=" + c, null));
            parsePos = 0;
            int count = Integer.parseInt(nextToken(data));
            int total = Integer.parseInt(nextToken(data));
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 5; j++) {
                    Game.onlineScores[c][i][j] = nextToken(data);
                }
            }
            Game.onlineScoreCounts[c] = count;
            Game.onlineScoreTotals[c] = total;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Asks for the run of Game.selectedScoreId; receiveGhost reads it.
     */
    public boolean requestGhost() {
        try {
            ghostConnection = open("/run?id=" + Game.selectedScoreId, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Reads the requested run into Game.replayFrames and Game.replayActions.
     */
    public boolean receiveGhost() {
        try {
            DataInputStream in = ghostConnection.openDataInputStream();
            byte[] data = new byte[1500];
            in.readFully(data);
            in.close();
            ghostConnection.close();
            for (int i = 0; i < 500; i++) {
                Game.replayFrames[i] = (short) (data[2 * i] << 8 | data[2 * i + 1] & 0xff);
                Game.replayActions[i] = data[1000 + i];
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens base url + path, posting body when there is one; fails unless the answer is 200.
     */
    private static HttpConnection open(String path, byte[] body) throws IOException {
        String url = System.getProperty("scoreserver.url");
        if (url == null) {
            throw new IOException("scoreserver.url is not set");
        }
        HttpConnection conn = (HttpConnection) Connector.open(url + path, Connector.READ_WRITE, true);
        if (body != null) {
            conn.setRequestMethod(HttpConnection.POST);
            OutputStream out = conn.openOutputStream();
            out.write(body);
            out.close();
        }
        int code = conn.getResponseCode();
        if (code != HttpConnection.HTTP_OK) {
            conn.close();
            throw new IOException("HTTP " + code);
        }
        return conn;
    }

    private static String read(HttpConnection conn) throws IOException {
        InputStream in = conn.openInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        in.close();
        conn.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    private String nextToken(String data) {
        int end = data.indexOf('#', parsePos);
        String token = data.substring(parsePos, end);
        parsePos = end + 1;
        return token;
    }
}
