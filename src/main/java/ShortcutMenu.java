/*
 * Keeps a user-editable list of named key shortcuts in three parallel vectors (names, key strings,
 * display labels), shows them on LCDUI screens and stores them in a record store. showScreen
 * builds the Displayable for one mode and records that mode in screen, and commandAction later
 * dispatches on that saved mode and on the pressed command's priority, so priorities act as
 * command identifiers. Editing runs from the list to the edit form, and optionally through the
 * pick list and the function-key list, which append "#"-prefixed tokens to editKey before
 * returning to the form. Every insert, edit, delete or move is followed by saveShortcuts, which
 * writes a count plus UTF triples that loadShortcuts reads back, falling back to DEFAULT_SHORTCUTS
 * when no record exists.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class ShortcutMenu implements CommandListener {
	
	/**
	 * Screen modes passed to showScreen; commandAction reads the stored mode to know what each
	 * priority means.
	 */
	public static final int MODE_LIST = 1;
	public static final int MODE_EDIT = 2;
	public static final int MODE_PICK = 3;	
	public static final int MODE_DELETE = 4;
	public static final int MODE_FKEYS = 5;
	
	/**
	 * 0 means new and 1 means edit; while the pick or function-key list is open it holds 2 or 3,
	 * so returning to the form keeps editName and editKey instead of resetting them.
	 */
	public int editAction;
	
	/**
	 * Set only when showScreen actually built and showed a Displayable.
	 */
	public int screen;		// Save our screen state
	/**
	 * Reused by every list screen, so on the pick and function-key lists it holds the picked row
	 * rather than the shortcut's position.
	 */
	public int selectedIndex = 0;	
	/**
	 * Shortcut position saved before the pick list overwrites selectedIndex, restored when
	 * returning to the form.
	 */
	public int returnIndex;
		
	
	/**
	 * Index i of each vector describes the same shortcut; every insert, remove and move touches
	 * all three so their lengths stay equal.
	 */
	public Vector shortcutNames, shortcutKeys, labels;

	
	public String editName, editKey;
	public String draftName, draftKey;
	
	/**
	 * When a picked row equals this text, the function-key list opens instead of the row being
	 * appended.
	 */
	public static final String FKEY_LIST_TITLE = "F 1-12";
	
	/**
	 * Decides whether the list's select command sends or inserts the shortcut (true) or opens it
	 * for editing (false); reset to false after select and back.
	 */
	public boolean appendMode = false;
			
	// Default shortcuts that users can start with
	public static final String [ ] DEFAULT_SHORTCUTS = { 
		"Undo, #Ctrlz", 
		"Copy, #Ctrlc", 
		"Cut, #Ctrlx", 
		"Paste, #Ctrlv",
		"Select all, #Ctrla",
		"Open, #Ctrlo", 
		"Save, #Ctrls", 
		"Find, #Ctrlf", 
		
		"Close window, #Alt#F04",
		"Switch task (Alt+Esc), #Alt#Esc",

		"Start menu (Windows), #LWin",
		"My Computer (Windows+E), #Wine",
		"Search files (Windows+F), #Winf",
		"Search computers (Ctrl+Windows+F), #Ctrl#Winf",

		"Minimize all (Windows+M), #Winm",
		"Restore all (Windows+Shift+M), #Win#Shiftm", 
		"System properties (Windows+Break), #Win#vk13",

		"Run (Windows+R), #Winr", 
		"Task manager (Ctrl+Shift+Esc), #Ctrl#Shift#Esc", 
		"Lock keyboard (Windows+L), #Winl",
		
		"Ctrl+Alt+Del, #CtrlAltDel",
				
	};
	
	/**
	 * Static, so each new instance replaces the reference shared by all instances.
	 */
	private static main app;
	
	private static RemoteCanvas remote = null;
		
	// For all-in-one command routing
	Displayable current = null;
	public Command currentCommand = null;
	
	// Constructor
	public ShortcutMenu(main app, RemoteCanvas remote) {							
		ShortcutMenu.app = app;
		ShortcutMenu.remote = remote;
				
		shortcutNames = new Vector();
		shortcutKeys = new Vector();
		labels = new Vector();
	}	
	
	// Show a screen
	public void showScreen(int action) {   		
		try {		
			// List screen
    		if (action == MODE_LIST) {
    			List list = new List(main.strings.get("SendSC"),List.IMPLICIT);

    			// Add shortcuts to list
            	String row = "";
            	// Bounded by both vectors so a shorter labels vector cannot cause an out-of-range
            	// read.
            	for (int i = 0; i < shortcutNames.size() && i < labels.size(); i++) { 
            		row = (String)shortcutNames.elementAt(i);
            		row += " (" + labels.elementAt(i) + ") ";
            		list.append(row, null);
            	}    			
            	
        		// Restores the previous selection, for example after a move or a return from
        		// editing.
        		if (selectedIndex >= 0 && selectedIndex < shortcutNames.size()) {
        			list.setSelectedIndex(selectedIndex, true);
        		}    			    			
            	
            	current = list;
            	// New
            	Util.addCommand(current, "New", Command.ITEM, 2);
            	
            	// Only if at least 1 thing exists
            	if (shortcutNames.size() > 0) {            	
                	if (appendMode) {
        	            // Select command, inserting into the text in Ctrl mode
                		String borrow = main.sendLabel;
                		// In text-insert mode the select command gets the "InsertSC" label; its
                		// priority stays 1, so commandAction handles it the same way.
                		if (remote.shortcutsFromText)
                			borrow = "InsertSC";
        		        list.setSelectCommand(Util.addCommand(current, borrow, Command.ITEM, 1));
        	        	
                		// Edit
                		Util.addCommand(current, app.editLabel, Command.ITEM, 4);                		
                	} else {    			
                		// Edit as select command
                		list.setSelectCommand(Util.addCommand(current, app.editLabel, Command.ITEM, 4));
                	}
            	}
            			
            	// Moving needs at least two entries; the priorities 6 to 12 are what commandAction
            	// matches on.
            	if (shortcutNames.size() > 1) {
                	// Move up
            		Util.addCommand(current, app.prevLabel, Command.ITEM, 6);
                	
                	// Move down
            		Util.addCommand(current, app.nextLabel, Command.ITEM, 8);
            	
                	// Move top
            		Util.addCommand(current, app.topLabel, Command.ITEM, 10);
            	
                	// Move end
            		Util.addCommand(current, app.bottomLabel, Command.ITEM, 12);    		            		
            	}
            	 
            	if (shortcutNames.size() > 0) {
            		// Delete
            		Util.addCommand(current, app.deleteLabel, Command.ITEM, 14);
            	}
            	
    			// "Back" button
    			Util.addCommand(current, app.backLabel, Command.BACK, 20);	    			
    		} 

    		// Edit screen
    		if (action == MODE_EDIT) {
    			// A new shortcut starts from empty fields.
    			if (editAction == 0) { // New
    				// Init all blank
    				editKey = "";
    				draftKey = "";
    				editName = "";
    				draftName = "";
    			}
    			
    			// Editing loads the selected entry; selectedIndex must be in range here, or
    			// elementAt throws and the error is logged.
    			if (editAction == 1) { // Edit
    				// Init with old
    				editName = (String)shortcutNames.elementAt(selectedIndex); 
    				editKey = (String)shortcutKeys.elementAt(selectedIndex);
    				draftName = editName;
    				draftKey = editKey;
    			}

    			// Coming back from the pick screens: undo the +2 added in MODE_PICK and keep the
    			// text collected so far.
    			if (editAction > 1) {
    				// For returning from adding keys to shortcuts
    				editAction -= 2;
    			}

    			// Show (or return) screen
    			Form edit = new Form(main.strings.get(
    					((editAction == 0) ? "New" : app.editLabel)));

    			// The name field must stay at index 0 and the keys field at index 1, because
    			// commandAction reads them with get(0) and get(1).
    			edit.append(new TextField(main.strings.get("Name") + ":", 
    				editName, 150, TextField.ANY));
    			edit.append(new TextField(main.strings.get(app.keysLabel) + ":", 				
    				editKey, 2048, TextField.ANY));
    			    			
    			current = edit;
    			currentCommand = null;
    			
    			// Save
    			Util.addCommand(current, app.saveLabel, Command.ITEM, 10);

    			// Pick
    			Util.addCommand(current, app.insertKeyLabel, Command.ITEM, 14);    			    			
    			
    			Util.addCommand(current, app.backLabel, Command.BACK, 20);	    			    			
    		} 

    		// Pick screen
    		if (action == MODE_PICK) {    			
    			// The pick list's own selection will overwrite selectedIndex, so the shortcut's
    			// position is kept here.
    			returnIndex = selectedIndex;
    			
				List list = new List(main.strings.get(app.insertKeyLabel),List.IMPLICIT);
				
				// Spec keys
    			for (int i = 0; i < RemoteCanvas.SPECIAL_KEY_NAMES.length; i++) {
    				list.append(RemoteCanvas.SPECIAL_KEY_NAMES[i], null);
    			}
    		    			    			
            	current = list;

            	Util.addCommand(current, app.backLabel, Command.BACK, 2);	    			    			
    		}

    		if (action == MODE_DELETE) {    			
    			Form del = new Form("");
    			del.append(new StringItem("", main.strings.get("DelSC")));
    			
				current = del;

				// Delete
				Util.addCommand(current, app.yesLabel, Command.OK, 10);
		
				// Cancel
            	Util.addCommand(current, app.backLabel, Command.BACK, 20);   
    		}
    		
    		if (action == MODE_FKEYS) {    			
				List list = new List(FKEY_LIST_TITLE, List.IMPLICIT);
				
				// Function keys
    			for (int i = 0; i < 12; i++) {
    				list.append("F " + (i + 1), null);
    			}
    		    			    			
            	current = list;
            	
            	Util.addCommand(current, app.backLabel, Command.BACK, 20);	    			    			
    		}
			    			    		
    		if (current != null) {
    			screen = action;
    			
    			main.getInstance();
   				// The listener is set after showing the screen; commands arrive through
   				// commandAction.
   				main.showDisplayable(current, null);
    			current.setCommandListener(this);    			
    		}
		} catch (Exception e) {
    		Util.logError("xb" + action,this,e);
		}
	}		
	
	// Handle a command
	public void commandAction(Command c, Displayable s) {   		
		// Auto-register hot function keys on all screens
		if (Util.handleHotKey(this, c, s))
			// If handled..
			return;
				
		// Mode of the screen built last, which is the one whose command arrived.
		int action = screen;
		// Left at -2 in the error log if the failure happens before the priority is read.
		int priority = -2;
		
		try {						
			// Save current
			if (s instanceof List && ((List)s).size() > 0)
				selectedIndex = ((List)s).getSelectedIndex();
														
			// Save
			priority = c.getPriority();
				
			// Common commands
			if (app.handleSpecialKey(priority, this))
				return;
			
			// List
			if (action == MODE_LIST) {
				// Inserts the key text at the caret in text mode, otherwise sends the key string
				// and returns to the desktop.
				if (priority == 1) { // Select
					appendMode = false;
					
					// If Ctrl-key mode, insert into the text
					if (remote != null && remote.shortcutsFromText) {						
						// Insert
						if (selectedIndex >= 0 && selectedIndex < shortcutKeys.size()) 
							remote.typedText = remote.typedText.substring(0,remote.caretPos) 
										+ shortcutKeys.elementAt(selectedIndex) 
										+ remote.typedText.substring(remote.caretPos);
						
						// Return
						remote.shortcutsFromText = false;											
						remote.setMode(remote.MODE_TEXT);
					} else {
						// Send shortcut
						if (selectedIndex >= 0 && selectedIndex < shortcutKeys.size()) 
							remote.sendString((String)shortcutKeys.elementAt(selectedIndex), false);
						app.resumeDesktop();
					}
				}
	
				// New
				if (priority == 2) {
					editAction = 0;
					showScreen(MODE_EDIT);
				}
				
				// Edit
				if (priority == 4) {
					editAction = 1;
					showScreen(MODE_EDIT);
				}
				
				// Move up: inserting a copy at i-1 and removing the old entry puts it one place
				// higher.
				if (priority == 6 && selectedIndex > 0) {
					// Move up
					moveShortcut(selectedIndex, selectedIndex - 1);
				}
					
				// Move down uses i+2 because the copy is inserted before the old entry is removed:
				// with A,B,C and i=0, inserting at 2 gives A,B,A,C, removing 0 gives B,A,C, and
				// the selection becomes 2-1=1.
				if (priority == 8 && selectedIndex + 1 < shortcutNames.size()) {
					// Move down
					moveShortcut(selectedIndex, selectedIndex + 2);					
				}

				if (priority == 10) {
					// Move top
					moveShortcut(selectedIndex, 0);					
				}

				// Moving to size appends the copy: A,B,C from 0 gives A,B,C,A, then B,C,A, with
				// the selection at 3-1=2.
				if (priority == 12) {
					// Move end
					moveShortcut(selectedIndex, shortcutNames.size());					
				}
								
				// Delete
				if (priority == 14) {
					showScreen(MODE_DELETE);
				}
				
				// Back
				if (priority == 20) {
					// If the list was opened from text mode, back returns to text entry.
					if (remote != null && remote.shortcutsFromText) {
						// Go back to edit
						remote.shortcutsFromText = false;
						remote.setMode(remote.MODE_TEXT);
					} else {					
						if (appendMode)
							app.resumeDesktop(); 
						else
							// Go back to the desktop
							app.resumeDesktop();
					}
					appendMode = false;
				}
			}
			
			// Edit
			if (action == MODE_EDIT) {
				// Pick
				if (priority == 14) {
					// Field text is kept untrimmed so it survives the trip through the pick
					// screens.
					editName = ((TextField)((Form)s).get(0)).getString();
					editKey = ((TextField)((Form)s).get(1)).getString();

					// Go to select screen
					showScreen(MODE_PICK);
					return;
				} else
				if (priority == 10) {
					// Only saving trims; an empty name or key shows an alert over this form and
					// leaves the vectors unchanged.
					editName = ((TextField)((Form)s).get(0)).getString().trim();
					editKey = ((TextField)((Form)s).get(1)).getString().trim();

					if (editName.length() == 0) {
						currentCommand = null;
						app.showAlert(app.strings.get(app.errorLabel),
							app.strings.get("Name") + " " + app.strings.get("Required"), s);			
						return;
					} else
					if (editKey.length() == 0) {
						currentCommand = null;
						app.showAlert(app.strings.get(app.errorLabel),
							app.strings.get(app.keysLabel) + " " + app.strings.get("Required"), s);						
						return;
					} else {
						// Check range
						if (selectedIndex < 0 || selectedIndex > shortcutNames.size())
							selectedIndex = 0;
						
						// A new shortcut is inserted before the selected row, and its label is
						// computed once and stored.
						if (editAction == 0) {
							// Add to vector
							shortcutNames.insertElementAt(editName, selectedIndex);
							shortcutKeys.insertElementAt(editKey, selectedIndex);
							
							labels.insertElementAt(
									formatLabel(editKey), selectedIndex);
						}
							
					    if (editAction == 1) {
					    	// Edit vector item
					    	shortcutNames.setElementAt(editName, selectedIndex);
					    	shortcutKeys.setElementAt(editKey, selectedIndex);
					    	labels.setElementAt(
									formatLabel(editKey), selectedIndex);
					    }
					    
					    // Save
					    saveShortcuts();					    					    	
					}		
				}
			
				// Show back new updated list! 
				showScreen(MODE_LIST);
			}				
			

			// Pick
			if (action == MODE_PICK) {
				// Marks the form as returning, so showScreen(MODE_EDIT) subtracts 2 and keeps the
				// text; this happens before the function-key branch too.
				editAction += 2;
								
				// The pick list's back command has priority 2, which equals Command.BACK, so this
				// test skips appending on back.
				if (priority != Command.BACK) {
					String label = ((List)s).getString(selectedIndex);
									
					if (label.equals(FKEY_LIST_TITLE)) {
						showScreen(MODE_FKEYS); 
						return;
					}
					
					// For the first row, plus signs are turned into '#' separators to match the
					// key string syntax.
					if (selectedIndex == 0) {
						// Fix up to expected syntax
						label = label.replace('+','#');
					}
						
					// Each pick appends one token, so editKey "#Ctrl" plus a picked "Alt" becomes
					// "#Ctrl#Alt".
					editKey += "#" + label;						
				}
				selectedIndex = returnIndex; // Put back
				showScreen(MODE_EDIT);
			}						
						
			// Delete
			if (action == MODE_DELETE) {
				if (priority == 10
					&& selectedIndex >= 0 && selectedIndex < shortcutNames.size()) {					
					// Delete by remove from collections
					shortcutNames.removeElementAt(selectedIndex);
					shortcutKeys.removeElementAt(selectedIndex);
					labels.removeElementAt(selectedIndex);
					
					// Save
					saveShortcuts();
				}
				
				// Return to list
				showScreen(MODE_LIST);
			}

			// Function keys
			if (action == MODE_FKEYS) {
				// Pick
				if (priority != 20) {
					// Row 0 is F1; the number is padded to two digits, so row 4 gives "#F05" and
					// row 11 gives "#F12", the form formatLabel recognises.
					selectedIndex++;					
					editKey += "#F" + (selectedIndex < 10 ? "0" : "") + selectedIndex;
				}
				selectedIndex = returnIndex; // Put back
				showScreen(MODE_EDIT);
			}
						
			
		} catch (Exception e) {
    		Util.logError("xc" + action + ":" + priority,this,e);
		}
	}	
	
	// Load from RMS or use the default shortcuts
	public void loadShortcuts() {
        try {
            // Cleared first so that loading never adds to the current entries.
            shortcutNames.removeAllElements();
            shortcutKeys.removeAllElements();            
            labels.removeAllElements();        	
            
            // Operation 1 reads record 1; null means no saved data or a failed read.
            byte [ ] bytes = access(10010,
													1,
													null);
            if (bytes == null) {				            	
            	// Default shortcuts   

            	for (int i = 0; i < DEFAULT_SHORTCUTS.length; i++) {
            		// Default entries are "name, keys"; "Copy, #Ctrlc" splits into "Copy" and
            		// "#Ctrlc", and an entry without ", " is skipped.
            		int between = DEFAULT_SHORTCUTS[i].indexOf(", ");
            		
            		if (between == -1)
            			continue;
            		
            		shortcutNames.addElement(DEFAULT_SHORTCUTS[i].substring(0, between));
            		shortcutKeys.addElement(DEFAULT_SHORTCUTS[i].substring(between + 2));
            		labels.addElement(
							formatLabel(DEFAULT_SHORTCUTS[i].substring(between + 2)));            		
            	}            	
            	            	            	
            } else {
            	ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
            	DataInputStream dis = new DataInputStream(bis);
            	
            	// The count comes first, then name, key and label for each shortcut; labels are
            	// read as stored, not recomputed.
            	int count = dis.readInt();
            	
            	String shortcutName = "", shortcutKey = "", label = "";
            	
            	for (int i = 0; i < count; i++) {
            		// Read from RMS
            		shortcutName = dis.readUTF();
                	shortcutKey = dis.readUTF();
            		label = dis.readUTF();

                	shortcutNames.addElement(shortcutName);
            		shortcutKeys.addElement(shortcutKey);
            		labels.addElement(label);
                }
            	
            	dis.close();
            	bis.close();
            }
        } catch (Exception e) {
    		// After a read error, whatever entries were read before it stay in the vectors.
    		Util.logError("xg",this,e);
        }
	}
	
	// Save to RMS
	public void saveShortcuts() {
		try {							
        	String shortcutName = "";
        	String key = "";
        	String label = "";

            // Delete old existing record if present
            access(10010,
        								3,
        								null);
        	
        	ByteArrayOutputStream bos = new ByteArrayOutputStream();
    		DataOutputStream dos = new DataOutputStream(bos);
    		
    		// Only save at smallest length of the three (should always be same)
    		int count = shortcutNames.size();
    		
    		// The count is the smallest of the three sizes, so every triple written is complete.
    		if (count > shortcutKeys.size())
    			count = shortcutKeys.size();
    		
    		if (count > labels.size())
    			count = labels.size();
    					
    		dos.writeInt(count);
    					
    		// Loop and write each shortcut
    		for (int i = 0; i < count; i++) {
				shortcutName = (String)shortcutNames.elementAt(i);
				dos.writeUTF(shortcutName);
				
				key = (String)shortcutKeys.elementAt(i);
				dos.writeUTF(key);
				
				label = (String)labels.elementAt(i);				
				dos.writeUTF(label);
    		}
    			
    		dos.flush();
    		dos.close();
    		
    		// Write these bytes back to the RMS
    		byte[] bytes = bos.toByteArray();

            // Operation 0 creates the store and adds the bytes as its only record.
            access(10010,
        								0,
        								bytes);
    	    	        	    	
    		bos.close();
		} catch (Exception e) {
    		Util.logError("xs",this,e);
		}
	}

	// RMS access to record id, kept alone as record 1 of a record store named by the id: op 1 reads
	// (null if absent), 3 deletes, 0 writes data after a delete.
	static byte[] access(int id, int op, byte[] data) {
		// Any exception, including a missing store on read, gives null, which loadShortcuts treats
		// as no saved data.
		try {
			if (op == 3) {
				RecordStore.deleteRecordStore("" + id);
				return null;
			}
			// The store is created only when writing; reading a store that does not exist throws
			// and gives null.
			RecordStore rs = RecordStore.openRecordStore("" + id, op == 0);
			try {
				if (op == 0) {
					rs.addRecord(data, 0, data.length);
					return null;
				}
				return rs.getRecord(1);
			} finally {
				// Closed on every path, including returns and exceptions.
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	// Format label, using uppercase and adding extra selector
	public String formatLabel(String key) {
		StringBuffer shortcutLabel = new StringBuffer();				
		boolean letterWithModifier = false;

		try {
			// Copy
			String [ ] names = new String [ RemoteCanvas.SPECIAL_KEY_NAMES.length ];
			
			for (int n = 0; n < RemoteCanvas.SPECIAL_KEY_NAMES.length;) {
				names[ n ] = RemoteCanvas.SPECIAL_KEY_NAMES[ n ];
				n++;
			}
			
			boolean keyHit = false;
			int iz = 0;
			
			// A '#' sets keyHit, and the characters after it are matched case-insensitively
			// against the special key names, then against an F-key pattern, else copied as one
			// character.
			for (int ii = 0; ii < key.length(); ii++) {			
				if (keyHit) {				
					// Test for ctrl, etc. using names (ignore case)
					for (iz = 0; iz < names.length
						&& (names[ iz ].length() > key.length() - ii
							|| !names[ iz ].toLowerCase().equals(
								key.substring(ii, ii + names [ iz ].length()).toLowerCase())); iz++);
									
					// A matched name is written with its own casing plus "-", and the index skips
					// over the rest of the name.
					if (iz < names.length) {
						shortcutLabel.append(names[ iz ] + "-");
						letterWithModifier = true;
						
						// Skip length of name
						ii += names[ iz ].length() - 1;						
					} else {
						letterWithModifier = false;
						
						// "#F05" or "#f12" becomes "F05" or "F12"; only a first digit of 0 or 1 is
						// accepted.
						if (ii + 3 <= key.length()
								&& (key.charAt(ii) == 'f' || key.charAt(ii) == 'F')						
									&& (key.charAt(ii + 1) == '0' || key.charAt(ii + 1) == '1')						
									&& key.charAt(ii + 2) >= '0'
									&& key.charAt(ii + 2) <= '9') {
							// F 0-9, 10-19
							shortcutLabel.append("F" + key.substring(ii + 1,ii + 3));
							ii += 2;
						} else
							shortcutLabel.append(key.charAt(ii));
					}									
					keyHit = false;
				} else 
				if (key.charAt(ii) == '#') {
					keyHit = true;
					letterWithModifier = false;
				} else { 
					// A final character right after a modifier is capitalised: if "Ctrl" is a
					// special name, "#Ctrlc" gives "Ctrl-" then "C", so "Ctrl-C".
					if (ii >= key.length() - 1 	// End
							&& letterWithModifier)
						shortcutLabel.append(key.toUpperCase().charAt(ii)); // Capitalise if 1 letter with modifier
					else
						shortcutLabel.append(key.charAt(ii));

					letterWithModifier = false;
				}					
			}
		} catch (Exception et) {}
		
		// An exception while scanning leaves the label built so far.
		String result = shortcutLabel.toString();
		
		// Drop the trailing "-" after a final modifier
	    if (letterWithModifier && result.length() > 0)
	    	result = result.substring(0,result.length() - 1);
	    	    
	    // Labels longer than 15 characters are cut to 15 and marked with "...".
	    if (result.length() > 15) 	    
	    	result = result.substring(0,15) + "...";
	    	    
		return result;
	}
	
	// Move shortcut from index to index
	public void moveShortcut(int from, int to) {    
		// Insert a copy at the new place first
		shortcutNames.insertElementAt(shortcutNames.elementAt(from), to);
		shortcutKeys.insertElementAt(shortcutKeys.elementAt(from), to);
		labels.insertElementAt(labels.elementAt(from), to);
				
		// Delete old place
		if (to < from)
			// The old entry moved down by the insert
			from++;
		
		// If the insert was above the old entry, the old entry has shifted down by one, which is
		// why from was increased.
		shortcutNames.removeElementAt(from);
		shortcutKeys.removeElementAt(from);
		labels.removeElementAt(from);
		
		// Save
		saveShortcuts();			
		
		// Update selection
		selectedIndex = to;
		// When moving down, removing the old entry shifts the copy up by one, so the selection
		// follows it.
		if (to > from)
			selectedIndex--;
		
		// Return to list
		showScreen(MODE_LIST);		
	}

}
