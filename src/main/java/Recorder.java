import javax.microedition.rms.RecordStore;

/**
 * Started by RemoteCanvas.transferOutput(true) when it queues the first received message. Its
 * thread takes the queued copies in arrival order and keeps each as a record of the record store
 * "Recorder", for as long as the canvas is the desktop.
 */
public class Recorder implements Runnable {
    private RemoteCanvas canvas;

    public Recorder(RemoteCanvas canvas) {
        this.canvas = canvas;
        new Thread(this).start();
    }

    public void run() {
        try {
            RecordStore store = RecordStore.openRecordStore("Recorder", true);
            while (main.desktop == this.canvas) {
                byte[] message = this.canvas.transferOutput(false);
                if (message == null) {
                    Thread.sleep(250L);
                } else {
                    store.addRecord(message, 0, message.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            Util.logError("rr", this, e);
        }
    }
}
