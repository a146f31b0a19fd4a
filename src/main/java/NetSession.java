/**
 * The score request in flight: when it started and how long HttpFetcher.start waits for it.
 */
public final class NetSession {
    /**
     * Stamped before start, so the timeout is measured from the moment the request begins.
     */
    static long requestStartTime;
    /**
     * Milliseconds, compared with the time since requestStartTime.
     */
    static long requestTimeout = 16000L;
    static final HttpFetcher fetcher = new HttpFetcher();

    /**
     * Sends the score to the server named by the MIDlet's ScoreServer property.
     */
    static void send(String server, int score) {
        requestStartTime = System.currentTimeMillis();
        fetcher.start(server, String.valueOf(score));
    }
}
