/**
 * Fetches an HTTP resource over a single GET request and delivers the result
 * back to {@link main#postEvent(int, String)} as event 100 (error) or 101 (body).
 */
public class HttpFetcher implements Runnable
{
    /**
     * Opened by readBody and closed, together with inputStream, by closeConnection.
     */
    private javax.microedition.io.HttpConnection connection = null;
    private java.io.InputStream inputStream = null;
    private String url;
    private main owner;
    /**
     * Checked by readBody between steps and by deliverResult; readBody sets it at its end so no
     * second result gets through.
     */
    private boolean aborted;
    public boolean resultDelivered = false;

    /**
     * The fetch starts right away through abort(false).
     */
    public HttpFetcher(String url, main owner)
    {
        this.url = url;
        this.owner = owner;
        abort(false);
    }

    /**
     * Starts a new thread on this object either way; with false it reads the body and a
     * FetchWatchdog is created for this fetcher, with true it only closes the connection. A
     * failure to start the thread is ignored.
     */
    public void abort(boolean abort)
    {
        this.aborted = abort;
        try {
            new Thread(this).start();
        } catch (Exception e) {
        }
        if (!aborted) {
            new FetchWatchdog(this);
        }
    }

    public void run()
    {
        if (!aborted) {
            readBody();
        } else {
            closeConnection();
        }
    }

    /**
     * Opens the URL, sends a GET and reads the body one byte at a time, each byte appended as one
     * char with no charset decoding.
     */
    private void readBody()
    {
        StringBuffer body = new StringBuffer();
        String ioError   = "";
        String statusMsg = "";
        int statusCode = -1;
        try {
            long contentLength = -1L;
            int byteRead;
            int bytesRead = 0;
            connection = (javax.microedition.io.HttpConnection) javax.microedition.io.Connector.open(url);
            connection.setRequestMethod(javax.microedition.io.HttpConnection.GET);
            statusCode = connection.getResponseCode();
            if (aborted) {
                return;
            }
            inputStream = connection.openInputStream();
            if (connection instanceof javax.microedition.io.HttpConnection) {
                contentLength = connection.getLength();
            }
            // With a known length at most that many reads are made, stopping once 5001 bytes are
            // stored; without one it reads to end of stream or 15001 bytes.
            if (contentLength != -1) {
                for (int i = 0; i < contentLength; i++) {
                    if (aborted) {
                        return;
                    }
                    if ((byteRead = inputStream.read()) != -1) {
                        body.append((char) byteRead);
                        bytesRead++;
                        if (bytesRead > 5000) {
                            break;
                        }
                    }
                }
            } else {
                while ((byteRead = inputStream.read()) != -1) {
                    body.append((char) byteRead);
                    bytesRead++;
                    if (bytesRead > 15000)
                    {
                        break;
                    }
                }
            }
        } catch (Exception e) {
            ioError = e.toString();
        }
        try {
            // Any status other than 200, including -1 when the request failed before a response,
            // adds the response code and message when they can still be read.
            if (statusCode != 200 && connection != null) {
                int code = connection.getResponseCode();
                if (code > 0) {
                    statusMsg = statusMsg
                            + main.strings.get("E3") + ": "
                            + code + "\n";
                }
                String msg = connection.getResponseMessage();
                if (msg != null && msg.length() > 0) {
                    statusMsg = statusMsg
                            + main.strings.get("E4") + ": "
                            + msg + "\n";
                }
            }
        } catch (Exception e) {
        }
        if (ioError != null && ioError.length() > 0) {
            statusMsg = statusMsg
                    + main.strings.get(main.exceptionLabel) + ": "
                    + ioError + "\n";
        }
        closeConnection();
        // Event 100 is sent when any status or exception text was collected or the body is empty,
        // so a 200 with no body gives 100 with an empty message; otherwise event 101 carries the
        // body.
        if (!aborted) {
            if (statusMsg.length() > 0 || body.length() == 0)
            {
                deliverResult(100, statusMsg);
            } else {
                deliverResult(101, body.toString());
            }
        }
        aborted = true;
    }

    public boolean isDelivered()
    {
        return resultDelivered;
    }

    /**
     * Synchronized and guarded, so only the first caller reaches postEvent and later results, or
     * any after abort, are dropped.
     */
    public synchronized void deliverResult(int type, String result)
    {
        if (resultDelivered || aborted) {
            return;
        }
        resultDelivered = true;
        main.postEvent(type, result);
    }

    /**
     * Stream and connection are closed in separate try blocks, so a failure on one does not skip
     * the other.
     */
    public void closeConnection()
    {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
        }
        connection = null;
        connection = null;
    }
}
