import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A class to open a canvas with "Loading..." 
public class LoadingCanvas extends Canvas implements Runnable {
	private Image splashImage = null;	
	
	/**
	 * step counts constructor progress (1 after show, 2 after the thread is created, 3 after it
	 * starts) and tags the error log "a0" to "a3".
	 */
	private int step = 0, spare = 0;
	
	public volatile boolean ready = false;					// Ready to load?      
	public volatile boolean anyKeyPressed = false;			// Pressed a key?     	
		
	private Thread t;								// Thread that waits for a key or the timeout	
	
	public long startTime = 0;
		
	/**
	 * A timeout of 0 keeps the "Loading..." text and lets run() go on as soon as ready is set;
	 * 1000000 opens the address list instead of navigate(-1).
	 */
	public long timeout = 3000;						// Timeout in ms. if 1000000 then open the address list
	
	private boolean threadFailed = false;
	
	private boolean saveScreenSize = false;
	
	private int w,h;
	
	// Constructor
	public LoadingCanvas() {
		try {
			// The char picks the image file: "/r/s.png" normally, "/r/b.png" for screens at least
			// 200 pixels wide.
			int imageLetter = 's';
			
			// Wide screens use a different image
	    	if (getWidth() >= 200)
	    		imageLetter = 'b';
	    	
			// Load main image
			splashImage = Util.loadImage("/r/" + (char)imageLetter + ".png");
			
			// Show this canvas
			main.showDisplayable(this,null);			
			step++;
					
			try {
				// Create thread
				t = new Thread(this);
				step++;
									
				// Start a timer
	            startTime = System.currentTimeMillis();
	        	
	        	// Run thread
	        	t.start();
	        	step++;
			} catch (Exception ee) {
				Util.logError("aa",this,ee);
				// With no wait thread, keyPressed() carries on the start-up instead of run().
				threadFailed = true; 
			}
	
			// Maximize if set in the settings 
	       	if (!main.getInstance().isLegacyMidp()) {
	       		if (main.settings.getInt(main.fsmKey) == 1) {
	       			// If devices that need an extra repaint to set mode
	       			if (!DeviceIdentifier.isSonyEricsson())
	       				setFullScreenMode(true);
	       			else
	       				main.pendingFullScreen = true;							
	    			// Only in full screen mode is the painted size stored under "x" and "y" plus
	    			// fsmKey once start-up goes on.
	    			saveScreenSize = true;
	       		}
	       	}
		} catch (Exception ee) {
			Util.logError("a" + step,this,ee);
		}
	}


	// Draw screen
	protected void paint(Graphics g) {		
		try {
			// Apply a deferred full screen mode
			if (main.pendingFullScreen) {
				// Cleared here so the deferred switch happens on the first paint only.
				setFullScreenMode(true);
				main.pendingFullScreen = false;
			}
				
			// Take over the canvas
			main.updateScreenSize(this);					
			
			// Save
			w = getWidth();
			// Kept for the settings write after start-up; both stay 0 if no paint came first.
			h = getHeight();
		
			// Clear background
			g.setColor(16777215);
			g.fillRect(0,0,w,h);
				
	    	// Draw image
	    	g.setColor(0);	    			    	
	    	// A failed image load leaves only the white background and the text.
	    	if (splashImage != null)	    		    		
	    		g.drawImage(splashImage,(w - splashImage.getWidth())/2,(h - splashImage.getHeight())/2,0);

	    	// Default font
			Font font = Font.getFont(0,0,0); 	
	   	 	g.setFont(font);
			// "Press any key" or "Loading..." text...	   	 		
			if (ready && timeout != 0)
				g.drawString("Press any key",w/2,h-font.getHeight(),Graphics.HCENTER|Graphics.TOP);
			else	
				g.drawString("Loading...",w/2,h-font.getHeight(),Graphics.HCENTER|Graphics.TOP);
			
			// Small bold system font
	    	font = Font.getFont(0,1,Font.SIZE_SMALL);
	    	
	    	// Draw version text
	    	g.setFont(font);
	    	g.drawString("Ver. " + main.appVersion + "",2,2,Graphics.TOP|Graphics.LEFT);    
		} catch (Exception ee) {}
    }
    

	 // If pointer is pressed, simulate key action
	 protected void pointerPressed(int x,int y) {
	   // Simulate key action	 	 
	   keyPressed(Canvas.KEY_NUM1);
	 }		
	
	// If pressed
	protected void keyPressed(int keyCode) {
		// Without a running thread, continue from here
		if (threadFailed && ready) {
			// Alternate mode?
			if (timeout == 1000000)
				main.getInstance().showScreen(main.SCREEN_ADDRESS_LIST);
			else
				main.getInstance().navigate(-1);
			if (saveScreenSize) {
				main.settings.setInt("x" + main.fsmKey, w);
				main.settings.setInt("y" + main.fsmKey, h);
			}
		}
		// Read by run() to stop waiting.
		anyKeyPressed = true;
	}	
	
	// Wait until ready and a key or the timeout, then continue
	public void run() {
		// Polls every 50 ms. Until ready is set it waits without limit. After that it stops on a
		// key, or once timeout has passed since startTime, which is set in the constructor rather
		// than when ready. With timeout 3000 and ready after 2000 ms, a key has about 1000 ms
		// left.
		try {			   
			// Repaint only once when ready
			boolean needsRepaint = true;
			
			// While not ready, or is ready but still waiting and nothing entered and a timeout hasn't occurred..
			while (!ready 
					|| (ready && !anyKeyPressed 
							&& System.currentTimeMillis() - startTime < timeout)) {
				
				// Show the "Press any key" text
				if (ready && needsRepaint) {
					// Cleared first so the "Press any key" repaint is requested once.
					needsRepaint = false;
					repaint();
				}
	    		
				// Pause
    			t.sleep(50);
			}
			
			// Alternate mode?
			if (timeout == 1000000)
				main.getInstance().showScreen(main.SCREEN_ADDRESS_LIST);
			else
				main.getInstance().navigate(-1);
			
			if (saveScreenSize) {
				main.settings.setInt("x" + main.fsmKey, w);
				main.settings.setInt("y" + main.fsmKey, h);
			}
		} catch (Exception ee) {
		}
	}
	
	
}
