/*
 * Startup splash: the constructor loads an image by screen width, shows the canvas, starts its own
 * thread and may switch to full screen. The thread waits for readyForInput, which this class only
 * reads, then repaints once so "Loading..." becomes "Press any key", and leaves after a key or
 * period ms. Leaving opens the address list when period is 1000000 and otherwise calls
 * navigate(-1), and saves the painted size when full screen was switched on. If the thread could
 * not start, keyPressed does the leaving itself.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas implements Runnable {

		private Image splashImage = null;  // Picture
		private int sx = 0;
		private int ty1, ty2;
		public boolean readyForInput = false;
		public boolean keyWasPressed = false;
		private Thread timer;
		public long startTime = 0;
		public long period = 3000;
		private boolean threadFailed = false;
		private boolean fsChanged = false;
		private int w, h;

  public SplashCanvas() {
    // Counts completed steps, so the logged tag shows how far construction got.
    int phase = 0;
    try {
    	char imageLetter = 's';
		// 'b' image for canvases at least 200 pixels wide, 's' otherwise.
		if (getWidth() >= 200) imageLetter = 'b'; 
	splashImage = Util.loadImage("/r/"+imageLetter+".png");
	main.showDisplayable(this, null);
	phase++;

		try {
			timer = new Thread(this); 
			phase++;
			startTime = System.currentTimeMillis();
			timer.start();
			phase++;
		} catch (Exception e) {
			Util.logError("aa", this,  e);
			threadFailed = true;
		}

	// When the device check is true, full screen waits for the first paint through
	// main.pendingFullScreen.
	if (!main.getInstance().isLegacyMidp()) {
		if (main.getInstance().settings.getInt(main.fsmKey) == 1) {
			if (!DeviceIdentifier.isSonyEricsson())
				setFullScreenMode(true);
			else
				main.pendingFullScreen = true;
			fsChanged = true;
		}
	}
    } catch (Exception ex) {
			Util.logError("a"+phase, this,  ex);
    }
  }

  protected void paint(Graphics g) {
  	  try {
		  if (main.pendingFullScreen) {
			setFullScreenMode(true);
			main.pendingFullScreen = false;
		  }
	    main.updateScreenSize(this);
      w = getWidth();
      h = getHeight();
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, w, h);
    g.setColor(0);

    if (splashImage != null) {
      g.drawImage(splashImage, (w - splashImage.getWidth()) / 2, (h - splashImage.getHeight()) / 2, 0);
    }
    Font fnt = Font.getFont( 0, 0, 0 );
			g.setFont(fnt);

    if (readyForInput) g.drawString("Press any key", w/2, h - fnt.getHeight(), Graphics.TOP|Graphics.HCENTER);
    else g.drawString("Loading...", w/2, h - fnt.getHeight(), Graphics.TOP|Graphics.HCENTER);
    g.setFont( Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL) );
    g.drawString("Ver. "+main.appVersion+"", 2, 2, Graphics.TOP|Graphics.LEFT);
	
        } catch (Exception ex) {
        }
  }

  protected void keyPressed(int keyCode) {
    // Without the thread, keys are the only way off the splash once readyForInput is true;
    // otherwise run reacts to keyWasPressed.
    if (threadFailed && readyForInput) { 
    		if (period == 1000000) main.getInstance().showScreen(main.SCREEN_ADDRESS_LIST);
    		else main.getInstance().navigate(-1);
			if (fsChanged) {
				main.getInstance().settings.setInt("x"+main.fsmKey, w);
				main.getInstance().settings.setInt("y"+main.fsmKey, h);
			}
    }
    keyWasPressed = true;
  }

  public void run() {
   try {
			boolean first = true;
		    // Waits until readyForInput is set, however long that takes; after that, leaves on a
		    // key press or once period ms have passed since startTime.
		    while(!readyForInput || ((!keyWasPressed) && (System.currentTimeMillis() - startTime < period))) {
		    	if (readyForInput && first) {
					first = false;
		    		repaint();
				}
		      // Polls every 50 ms; sleep is static, so this pauses the splash thread itself.
		      timer.sleep(50);
		    }
		if (period == 1000000) main.getInstance().showScreen(main.SCREEN_ADDRESS_LIST);
		else main.getInstance().navigate(-1);
		if (fsChanged) {
			main.getInstance().settings.setInt("x"+main.fsmKey, w);
			main.getInstance().settings.setInt("y"+main.fsmKey, h);
		}
   } catch (Exception ex) {
   }
  }  
  
  protected void pointerPressed(int x, int y) {   
  	// Any touch counts as a key press.
  	keyPressed(Canvas.KEY_NUM1);
  }

}
