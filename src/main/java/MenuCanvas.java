/*
 * Shows itself on construction and draws four centered lines from the strings FST0 to FST3 inside
 * a double frame; a key press stores the size it last painted and opens the settings screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuCanvas extends CommandMenuCanvas {
	
	int w, h;

	public MenuCanvas() {
		main.showDisplayable(this, null);
	}
	
	protected void paint(Graphics g) {
		try {
			// The Sony Ericsson full-screen switch that the splash defers is applied on the
			// first paint, then cleared so it runs once.
			if (main.pendingFullScreen) {
				setFullScreenMode(true);
				main.pendingFullScreen = false;
			}
			main.updateScreenSize(this); 
    
	            w = getWidth();
	            h = getHeight();
			g.setColor(0xFFFFE9);
			g.fillRect(0, 0, w, h);
			g.setColor(0);
			g.drawRect(0, 0, w-1, h-1);
			g.drawRect(2, 2, w-5, h-5);
			String s; 
			Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
			g.setFont(font);
			int dy = font.getHeight();
			int y = (h - dy*4)/2;
			for (int i = 0; i < 4; i++) {
				s = main.getInstance().strings.get("FST"+i);
				g.drawString(s, w / 2, y+dy*i, Graphics.TOP|Graphics.HCENTER);
			}
		} catch (Exception ex) {
		}
				
	}


	/**
	 * A key code of 0 is ignored; w and h come from the last paint and are saved under the x and y
	 * forms of fsmKey, and an existing desktop is replaced by a new RemoteCanvas.
	 */
	protected void keyPressed(int keyCode) {
		if (keyCode == 0)
			return;
		main.getInstance().settings.setInt("x"+main.fsmKey, w);
		main.getInstance().settings.setInt("y"+main.fsmKey, h);
		if (main.getInstance().desktop != null) {
			main.getInstance().desktop = new RemoteCanvas(main.getInstance());
		}

			main.getInstance().settingsItem = -1;
		main.getInstance().showScreen(main.SCREEN_SETTINGS);
	}

}
