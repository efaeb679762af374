/**
 * Ends a fetch that takes too long: after TIMEOUT ms without a result it delivers error "E23"
 * (event 100) and closes the connection.
 */
public class FetchWatchdog extends Thread
{
    private static final long TIMEOUT = 30000L;
    private HttpFetcher fetcher;

    public FetchWatchdog(HttpFetcher fetcher)
    {
        this.fetcher = fetcher;
        start();
    }

    public void run()
    {
        try {
            sleep(TIMEOUT);
        } catch (InterruptedException e) {
        }
        if (!fetcher.isDelivered()) {
            fetcher.deliverResult(100, "E23");
            fetcher.closeConnection();
        }
    }
}
