/*
 * Draws a command menu as a popup on the canvas and drives it from keys and touches when
 * menuEnabled is true; otherwise addMenuCommand and removeMenuCommand fall back to Util.addCommand
 * with the given displayable and to Canvas.removeCommand. Entries live in the Vector c in
 * ascending priority, with a separator entry at priority 65536. paint lays out a window of
 * commandsSize rows starting at entry firstToShow, handleMenuKey moves that window and returns the
 * chosen Command, and selectAt turns touches into the same moves. Orientations 1 and 2 turn the
 * menu a quarter turn, so drawing goes through the Oriented helpers and key directions through
 * mapKeyToAction.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class CommandListCanvas extends Canvas {
	public boolean menuEnabled = false;
	public boolean menuOpen = false;
	public boolean menuArmed = false;
	/**
	 * Current entries in ascending priority; the last entry is drawn as a rule instead of a label,
	 * and navigation skips it.
	 */
	private Vector c;
	/**
	 * List stashed by toggleMenu while a separator-only list is shown; handleMenuKey puts it back.
	 */
	private Vector keepc = null;

	/**
	 * -1 marks the layout as stale, so the next open paint recomputes the widest label and
	 * commandsSize and resets the selection.
	 */
	private int commandsLabelWidth;
	private int commandsLabelHeight;
	/**
	 * Width and height in menu coordinates, swapped against the canvas size when orientation is
	 * not 0.
	 */
	private int w, h;
	/**
	 * selected is a row of the visible window and firstToShow the entry in its first row; the
	 * selected entry is firstToShow + selected, wrapped by c.size().
	 */
	private int selected;
	private int commandsSize;
	private int firstToShow;
	private int extraspace = 10;
	private int orientation;
	private Font menuFont;
	public boolean deferredFullScreen = false;
	/**
	 * Popup bounds from the last paint, reused by selectAt for hit testing.
	 */
	private int startx, starty, sizewidth, sizeheight;

	/**
	 * Rotated label images keyed by the label text followed by the decimal color value.
	 */
	private Hashtable labelImages = new Hashtable();

	public CommandListCanvas() {
		menuEnabled = false;
		if (main.aMenuSetting != 0) {
			if (main.getInstance().settings.getInt(main.fsmKey) == 1) {
				menuEnabled = true;
			}
		}
		if (menuEnabled) {
			menuOpen = false;
			commandsLabelWidth = -1;
			// When this device check is true, full-screen mode is not switched here and
			// deferredFullScreen records that.
			if (DeviceIdentifier.isSonyEricsson()) {
				deferredFullScreen = true;
			} else {
				setFullScreenMode(true);
			}

			c = new Vector();
			addMenuCommand( null, "-", Command.ITEM, 65536);

			menuFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
			commandsLabelHeight = menuFont.getHeight() + 1;
		}
		w = getWidth();
		h = getHeight();
	}

	/**
	 * 0 keeps the canvas axes; any other value swaps w and h so the menu is laid out across the
	 * turned screen.
	 */
	public void setOrientation(int o) {
		orientation = o;
		if (orientation == 0) {
			w = getWidth();
			h = getHeight();
		} else {
			w = getHeight();
			h = getWidth();
		}
	}


	/**
	 * Every call flips menuOpen, replaces c with a separator-only list and clears menuArmed; c is
	 * stashed only when nothing is stashed yet. The next menu key then only arms the restore, and
	 * the one after it, or a selection, brings the stashed list back.
	 */
	public void toggleMenu() {
		menuOpen = !menuOpen;
			if (keepc == null) keepc = c;
	    	c = new Vector();
			menuArmed = false;
			commandsLabelWidth = -1;
			addMenuCommand( null, "-", Command.ITEM, 65536);

		repaint();
	}

	/**
	 * Maps a rectangle from menu to canvas coordinates: orientation 1 puts menu x on canvas y and
	 * counts menu y leftward from canvas x = h, orientation 2 puts menu y on canvas x and counts
	 * menu x upward from canvas y = w. Example, orientation 1 with h = 240: (10, 20, 30, 40) fills
	 * canvas (180, 10, 40, 30).
	 */
	public void fillOriented(Graphics g, int a, int b, int c,int d) {

		if (orientation == 0) {
			g.fillRect(a, b, c, d);
		} else 
		if (orientation == 1) {
			g.fillRect(h-b-d, a, d, c);
		} else {
			g.fillRect(b, w-a-c, d, c);
		} 
	}


	public void drawRectOriented(Graphics g, int a, int b, int c,int d) {
		if (orientation == 0) {
			g.drawRect(a, b, c, d);
		} else 
		if (orientation == 1) {
			g.drawRect(h-b-d, a, d, c);
		} else {
			g.drawRect(b, w-a-c, d, c);
		} 
	}

	/**
	 * Places an image by its corner in menu coordinates without turning it; its own width or
	 * height is subtracted the way fillOriented subtracts the rectangle size.
	 */
	public void drawImageOriented(Graphics g, Image im, int x, int y) {
		if (orientation == 0) {
			g.drawImage(im, x, y, 0);
		} else 
		if (orientation == 1) {
			g.drawImage(im, h-y-im.getWidth(), x, 0);
		} else {
			g.drawImage(im, y, w-x-im.getHeight(), 0);
		} 
	}

	/**
	 * Endpoints are single pixels, hence the -1: with orientation 1, menu y = 0 lands on canvas x
	 * = h - 1, the last column fillOriented covers.
	 */
	public void drawLineOriented(Graphics g, int a, int b, int c,int d) {
		if (orientation == 0) {
			g.drawLine(a, b, c, d);
		} else 
		if (orientation == 1) {
			g.drawLine(h-b-1, a, h-d-1, c);
		} else {
			g.drawLine(b, w-a-1, d, w-c-1);
		} 
	}

	public void drawStringOriented(Graphics g, String s, int a, int b) {
		if (orientation == 0) {
			g.drawString(s, a, b, Graphics.TOP|Graphics.HCENTER);
		} else {
			// rotated labels are rendered once per text and color, then cached
			String color = ""+g.getColor();  
			Image im = (Image)labelImages.get(s + color );
			if (im == null) {
				Font font = g.getFont();
				// Side effect: the label's font becomes menuFont.
				menuFont = font;

				int w;
				w = font.stringWidth(s);
				int h;
	
				h = font.getHeight();
				Image im1 = Image.createImage(w, h);
				Graphics g1 = im1.getGraphics();
				// The backdrop matches paint's rows: white behind black text, black behind the
				// white text of the highlighted row.
				if (g.getColor() == 0) 
					g1.setColor(0xffffff);
				else g1.setColor(0x0);
				g1.fillRect(0, 0, w, h);
				g1.setColor(g.getColor());
				g1.setFont(font);
				g1.drawString(s, 0, 0, 0);
				// After rotation the image height equals the text width, so the drawing below
				// subtracts half of it from a to center the label on a.
				if (orientation == 1) im = Image.createImage(im1, 0, 0, w, h, Sprite.TRANS_ROT90);
				else im = Image.createImage(im1, 0, 0, w, h, Sprite.TRANS_ROT270);
				labelImages.put(s + color, im);
			}
			if (orientation == 1) {
				g.drawImage(im, h-b-im.getWidth(), a - im.getHeight()/2, Graphics.TOP|Graphics.LEFT);			
			} else {
				g.drawImage(im, b, w-a-im.getHeight()/2, Graphics.TOP|Graphics.LEFT);			
			} 
		}
	}


	protected void paint( Graphics g)	{
		try {

			if (orientation == 0) {
				w = getWidth();
				h = getHeight();
			} else {
				w = getHeight();
				h = getWidth();
			}
			if (menuEnabled) {
				// While closed the selection is reset and nothing is drawn, so the next opening
				// starts at the top.
				if (!menuOpen) {
					selected = 0; firstToShow = 0;
				}
		 		if (menuEnabled) {
					if (menuOpen) {
					   g.setFont(menuFont);
	
					   // The maximum starts at -1, so any label, even an empty one, sets it.
					   if (commandsLabelWidth == -1) {
					   		selected = firstToShow = 0;
					   		for (int i = 0; i < c.size(); i++) {
					    		Command C = (Command) c.elementAt(i);
								int tw = menuFont.stringWidth(C.getLabel());
								if (tw > commandsLabelWidth) commandsLabelWidth = tw;
							}
							
							// Rows that fit between the margins, capped at one less than the entry
							// count. Example: h = 320, extraspace 10, row height 17 gives 17 rows;
							// with 4 commands plus the separator the cap makes it 4, so one entry
							// stays out of view and scrolling rotates through it.
							commandsSize = (h - extraspace*2) / commandsLabelHeight;
			
							if (commandsSize > c.size() - 1)  commandsSize = c.size() - 1;
					    }
					    int toWidth, toHeight;
						
						toHeight = extraspace*2 + commandsSize*commandsLabelHeight;
						if (toHeight > h)
							toHeight = h;
						toWidth = commandsLabelWidth + extraspace*4;
						boolean narrow = false;
						int touterx = extraspace;
						// Too wide: first halve the side margins, then cut them to extraspace in
						// total, and finally use the full width without side borders. Example: w =
						// 128 and a widest label of 100 give 140, then 120 with the highlight
						// inset by 5.
						if (toWidth > w) {
							if (commandsLabelWidth + extraspace*2 <= w) {
								toWidth = commandsLabelWidth + extraspace*2;
								touterx = extraspace / 2;
							} else
							if (commandsLabelWidth <= w) {
								toWidth = commandsLabelWidth + extraspace;
								touterx = extraspace / 4;
							} else {
								narrow = true;
								toWidth  = w;
							}
						}
						startx = (w - toWidth)/2; starty = (h - toHeight)/2; sizewidth = toWidth; sizeheight = toHeight;
					    g.setColor( 0xFFFFFF);
					    fillOriented(g, startx, starty, toWidth, toHeight);
					    g.setColor( 0x0);
					    int offset = starty+extraspace+1;
					    // Draws commandsSize rows from entry firstToShow, wrapping i to 0 past the
					    // end of c; the selected row is a black bar with white text.
					    for (int i = firstToShow, j = 0;  j < commandsSize; j++) {
					    	if (j == selected) {
								g.setColor( 0x0);
								if (!narrow) 
									fillOriented(g, startx + touterx, offset - 1,  sizewidth - touterx*2,  commandsLabelHeight+1);
								else 
									fillOriented(g, 0,  offset - 1,  sizewidth,  commandsLabelHeight+1);
				
								g.setColor( 0xFFFFFF);
					    	}
					    	if (i != c.size() - 1) {
					   	 		Command C = (Command) c.elementAt(i);
								drawStringOriented(g, C.getLabel(), w/2, offset);
							}
							else {
								drawLineOriented(g, startx+extraspace*2+1,  offset + commandsLabelHeight/2 - 1, startx+sizewidth-extraspace*2-1,  offset + commandsLabelHeight/2 - 1);
								drawLineOriented(g, startx+extraspace*2,  offset + commandsLabelHeight/2, startx+sizewidth-extraspace*2,  offset + commandsLabelHeight/2);
								drawLineOriented(g, startx+extraspace*2+1,  offset + commandsLabelHeight/2 + 1, startx+sizewidth-extraspace*2-1,  offset + commandsLabelHeight/2 + 1);			
							}
							if (j == selected) {
								g.setColor( 0x0);
							}
							offset += commandsLabelHeight;
							i++;
							if (i >= c.size()) i = 0;
							
					    }
						drawLineOriented(g, startx,  starty, startx+toWidth,  starty);
						drawLineOriented(g, startx,  starty+toHeight , startx+toWidth, starty+toHeight);
						drawLineOriented(g, startx+3, starty+3, startx+toWidth-3,  starty+3);
						drawLineOriented(g, startx+3, starty+toHeight-3 , startx+toWidth-3, starty+toHeight-3);
						if (!narrow) {
							drawLineOriented(g, startx, starty, startx,  starty+toHeight);
							drawLineOriented(g, startx+toWidth, starty, startx+toWidth, starty+toHeight);
							drawLineOriented(g, startx+3, starty+3, startx+3,  starty+toHeight-3);
							drawLineOriented(g, startx+toWidth-3, starty+3, startx+toWidth-3, starty+toHeight-3);
						}
						// Scroll marks, top and bottom, when fewer than c.size() - 1 rows fit, or
						// exactly that many fit but the window no longer starts at entry 0.
						if (commandsSize < c.size() - 1 || commandsSize == c.size() - 1 && firstToShow != 0) {
							for (int i = 0; i < 4; i++)
								drawLineOriented(g, w/2-i, starty+5+i, w/2+i, starty+5+i);
							for (int i = 0; i < 4; i++)
								drawLineOriented(g, w/2-i, starty+toHeight-5-i, w/2+i, starty+toHeight-5-i);
		
						}
					}
				}
			}
		} catch (Exception ex) {
			Util.logError("mp", this,  ex);
		}

	} // paint()

	/**
	 * With the menu enabled the displayable is dropped, and the command is inserted before the
	 * first entry of equal or higher priority, so ties go in front. Example: [A(1), -(65536)] plus
	 * B(1) gives [B, A, -].
	 */
	public Command addMenuCommand(Displayable d, String s, int type, int priority) {
		if (menuEnabled) {
			d = null;
		}
		Command cc = Util.addCommand(d, s, type, priority);
		if (menuEnabled) {
	    	int i;
		    for (i = 0; i < c.size(); i++) {
			    	    Command C = (Command) c.elementAt(i);
			    	    if (C.getPriority() >= priority)
			    	    	break;
		    }
		    c.insertElementAt(cc, i);

			commandsLabelWidth = -1;
		}
	    return cc;
	}

	public void removeMenuCommand(Command cc) {
		if (cc != null) {
	 		if (menuEnabled) {
				c.removeElement(cc);
				commandsLabelWidth = -1;
			} else removeCommand(cc);
		}
	}

	/**
	 * Key 27, KEY_NUM5 or the configured menu key toggles the popup and returns null; other keys
	 * are ignored while it is closed. UP and DOWN move the selection; LEFT, RIGHT or the
	 * configured select key close the popup and return the selected command.
	 */
	public Command handleMenuKey(int keyCode) { 
		boolean select = false;
		if (27 == keyCode || KEY_NUM5 == keyCode ||  main.aMenuSetting != 0 && main.aMenuSetting == keyCode) {
			menuFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
			  		menuOpen = !menuOpen;
					repaint();
					if (keepc != null && menuArmed) {
						c = keepc;
						// Resetting commandsLabelWidth makes the next paint lay out the restored
						// list.
						w = 0; commandsLabelWidth = -1;
						keepc = null;
					}
					menuArmed = true;
			  		return null;
		}
		if (!menuOpen)
			return null;
		
		 if (main.aSelectSetting != 0 && main.aSelectSetting == keyCode) {
		 	select = true;
		 }
		 
		 int action;
			// getGameAction throws for key codes that are not valid; such keys are ignored.
			try {
				 action 
					 = mapKeyToAction(keyCode);
			} catch (Exception e) {
				return null;
			}

		// digit keys act as direction keys
		switch (keyCode) {
			case '2': action = Canvas.UP; break;
			case '8': action = Canvas.DOWN; break;
			case '4': action = Canvas.LEFT; break;
			case '6': action = Canvas.RIGHT; break;
		}

		switch (action) {
			// At row 0 the window scrolls back one entry instead, wrapping firstToShow to c.size()
			// - 2; the loop repeats while the selection lands on the last entry, unless it is the
			// only one.
			case Canvas.UP: {
				int i;
				do {
				selected--;
				if (selected < 0) {
			    	selected = 0;
		    	    	if (firstToShow != 0) firstToShow--;
			    	    else firstToShow = c.size() - 2;
				}
				i = firstToShow + selected;
				if (i >= c.size()) i -= c.size();
				} while (i == c.size()-1 && c.size() > 1);
			} break;
			case Canvas.LEFT:
			case Canvas.RIGHT:
				select = true;
				break;
			// At the last row the window scrolls forward. Example: 4 commands plus separator, 4
			// rows, firstToShow 0, selected 3: the first pass lands on index 4, so a second pass
			// leaves firstToShow 2 and selects index 0.
			case Canvas.DOWN: {
				int i;
				do {
				selected++;
				if (selected >= commandsSize) {
				    selected = commandsSize - 1;
				    firstToShow++;
				}
				if (firstToShow >= c.size()) 
				       firstToShow = 0;
				i = firstToShow + selected;
				if (i >= c.size()) i -= c.size();
				} while (i == c.size()-1 && c.size() > 1);
			} break;
		}
		repaint();
		if (select) {
			// The command is read from the shown list before the stashed one is restored.
			int i = firstToShow + selected;
			if (i >= c.size()) i -= c.size();
			menuOpen = false;
    	   	Command cc = (Command) c.elementAt(i);
    	   	if (keepc != null) {
    	   		c = keepc;
				w = 0; commandsLabelWidth = -1;
    	   		keepc = null;
    	   	}
    	   	return cc;
		}
		return null;
	}

	/**
	 * '5' equals KEY_NUM5, so this takes the toggle branch of handleMenuKey.
	 */
	public void fireSelect() {
		handleMenuKey('5');
	}


	/**
	 * A touch in the band one row above the first row scrolls up via '2'; a touch on a row selects
	 * it and returns true; the band below the last row scrolls down via '8'; any other point goes
	 * to fireSelect. Bands span the inner width, from one pixel above their top.
	 */
	public boolean selectAt(int x, int y) {
		int i;

		// map the touch point into the menu's rotated coordinates
		if (orientation != 0) {
			int tx = x;
			// Inverse of fillOriented: orientation 1 takes canvas y as menu x and h minus canvas x
			// as menu y.
			if (orientation == 1) {
				x = y;
				y = h - tx;
			} else {
				x = w - y; y = tx;
			}
		}

		// Example: starty 100, extraspace 10, row height 17 put the scroll-up band at 94 (y 93 to
		// 110) and row 0 at 111.
		i = starty + extraspace + 1 - commandsLabelHeight;
		if (startx + extraspace > x || i - 1> y || startx + sizewidth - extraspace <= x || i + commandsLabelHeight <= y) {
		} else {
			handleMenuKey('2');	
			return false;
		}
		i += commandsLabelHeight;
		int row;
		for (row = 0; row < commandsSize; row++, i += commandsLabelHeight) {
			if (startx + extraspace > x || i - 1> y || startx + sizewidth - extraspace <= x || i + commandsLabelHeight <= y) {
			} else break;
		}

		if (row != commandsSize) {
			selected = row;
			return true;
		}
		
		if (startx + extraspace > x || i - 1> y || startx + sizewidth - extraspace <= x || i + commandsLabelHeight <= y) {
			fireSelect();	
		} else handleMenuKey('8');
		return false;					
	}

	/**
	 * A nonzero code from main.mapCodeForPhone is used as is; otherwise the game action is turned
	 * to match the layout, so with orientation 1 the key reported as RIGHT moves the menu UP.
	 */
	public int mapKeyToAction(int keyCode) {
		int action = main.mapCodeForPhone(keyCode);
		if (action == 0) {
			action = getGameAction(keyCode);
			if (orientation == 1) {
				switch (action) {
					case RIGHT: action = UP; break;
					case DOWN: action = RIGHT; break;
					case LEFT: action = DOWN; break;
					case UP: action = LEFT; break;
				} 
			}
			if (orientation == 2) {
				switch (action) {
					case RIGHT: action = DOWN; break;
					case DOWN: action = LEFT; break;
					case LEFT: action = UP; break;
					case UP: action = RIGHT; break;
				} 
			}
		} 

		return action;
	}
} // CommandListCanvas
