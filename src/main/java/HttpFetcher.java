/*
 * Runs one HTTP GET at a time on a worker thread and keeps the response text in result. start
 * waits while a request is busy, closing it once NetSession's timeout has passed, then builds the
 * URL and launches run. run reads the body, sets failed on a non-200 status or an exception,
 * closes the connection and calls RaceMidlet.instance.onNetworkDone. The caller and the worker
 * share the busy flag, and result and failed are set before that callback.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher implements Runnable
{

    public HttpFetcher()
    {
        timeout = 16;

        worker = null;
        connection = null;
        input = null;
        output = null;
        busy = false;
        failed = false;
    }

    public boolean isBusy()
    {
        return busy;
    }

    public void close()
    {
        if(connection != null)
        {
            // Each close has its own try, so a failing or still-null stream does not stop the
            // connection from being closed.
            try
            {
                // Locks the same object as run's block around openInputStream, so a close from
                // start's timeout path cannot interleave with opening the stream.
                synchronized(connection)
                {
                    input.close();
                }
            }
            catch(Exception _ex) { }
            try
            {
                synchronized(connection)
                {
                    connection.close();
                }
            }
            catch(Exception _ex) { }
        }
        input = null;
        connection = null;
        System.gc();
        busy = false;
    }

    public void reset()
    {
        close();
        // result is cleared only here; close on its own keeps the last response.
        result = null;
    }

    public void start(String server, String score)
    {
        System.gc();
        while(busy)
        {
            try
            {
                // Polls every 50 ms, and wait needs this object's monitor. A timed-out request is
                // closed, which clears busy and ends the loop.
                if(System.currentTimeMillis() - NetSession.requestStartTime > NetSession.requestTimeout)
                {
                    close();
                }
                synchronized(this)
                {
                    wait(50L);
                }
            }
            catch(Exception _ex) { }
        }

        // The score is appended without encoding; server S and score 42 give S?b=42&v=1.
        url = server + "?b=" + score + "&v=1";
        if(worker != null)
        {
            try
            {
                // Joining the previous worker makes sure it has finished its cleanup before the
                // shared fields are reused.
                worker.join();
            }
            catch(Exception _ex) { }
        }
        // busy is set before the thread starts, so a second start called right away waits.
        busy = true;
        failed = false;
        worker = new Thread(this);
        worker.start();
    }

    public void run()
    {
        try
        {
            failed = false;
            connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "close");
            if(userAgent != null)
            {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if(carrierDeviceId != null)
            {
                connection.setRequestProperty("CarrierDeviceId", carrierDeviceId);
            }
            if(connection.getResponseCode() != 200)
            {
                close();
                failed = true;
                busy = false;
                RaceMidlet.instance.onNetworkDone();
                return;
            }

            synchronized(connection)
            {
                input = connection.openInputStream();
            }
            Thread.yield();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[16];
            int bytesRead = 0;
            while(bytesRead != -1)
            {
                // Zeroing first leaves the bytes past a short read at zero, so they are trimmed
                // below. The loop ends only when read returns -1, because bytesRead is never
                // negative.
                for(int j = 0; j < 16; j++)
                {
                    buf[j] = 0;
                }

                if(input.read(buf, 0, 16) == -1)
                {
                    break;
                }
                // Trailing zero bytes of the chunk are dropped.
                int k;
                // A read of 5 bytes leaves buf[5..15] at zero, so k stops at 4 and 5 bytes are
                // written.
                for(k = 15; k >= 0 && buf[k] == 0; k--) { }
                bytesRead = k + 1;
                body.write(buf, 0, bytesRead);
            }
            result = body.toString();
        }
        catch(Exception _ex)
        {
            failed = true;
            busy = false;
        }
        close();
        // Clearing worker lets the next start skip the join.
        worker = null;
        busy = false;
        RaceMidlet.instance.onNetworkDone();
    }

    private final int timeout;
    private Thread worker;
    private String url;
    private HttpConnection connection;
    private InputStream input;
    private OutputStream output;
    public String result;
    private boolean busy;
    public boolean failed;
    public static String userAgent = "ExampleClient/1.0";
    public static String carrierDeviceId = null;
}
