/*
 * Paints a scrollable list of labelled rows with optional icons and handles its keys. Labels and
 * icons live in parallel vectors whose length is tracked by count. selectedIndex marks the focused
 * row, and deselected hides it without clearing it. drawContent moves topIndex so the selection is
 * fully visible and paints that window; a highlighted label too wide for the screen is shown
 * through a substring window that a background thread slides back and forth. Arrow keys move the
 * selection with wrap-around, while letter keys and digit keys 2 to 9 jump to a row by its first
 * letter, with digits typed multi-tap style.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollableMenu extends MenuCanvas implements Runnable {

	private static final Font font = TextLayout.getTitleFont();
	private static final int fontHeight = font.getHeight();
	private static final int halfLineHeight = fontHeight >> 1;
	private static final int baseRowHeight = fontHeight + 2;
	
    private Vector labels;
    private Vector icons;

	public int count = 0;

	private int selectedIndex = -1;
	private int topIndex = 0;
    private static long lastKeyTime = 0;
    private final char[] keyChars = new char[]{'a', 'b', 'c', 'd','e', 'f', 'g', 'h', 'i','j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r','s', 't', 'u', 'v', 'w', 'x', 'y', 'z',};
    /**
     * Taps of lastKey within the multi-tap window, choosing which letter of that key is meant.
     */
    private int keyPressCount = 0;
    private char lastKey = '-';
    private Thread scrollThread = null;
    /**
     * Static, so every ScrollableMenu shares one scroll state; "default" means no label is
     * scrolling.
     */
    private static String scrollText = "default";
    private int scrollStart;
    private int scrollEnd;
    private int scrollTextX;
    private boolean scrolling = false;
    public boolean deselected;
    
    /**
     * Starts at font height plus 2 and only grows, when setItem gets a taller icon.
     */
    private int rowHeight;
	
    public ScrollableMenu(String title) {
    	labels = new Vector(24);
    	icons = new Vector(24);
    	rowHeight = baseRowHeight;
    	setTitle(title);
    }

    public final int addItem(String item, Image icon) {
        int index = appendItem(item, icon);
        this.repaint();
        return index;
    }
    
    /**
     * Does not repaint, unlike addItem; the first row added to an empty menu becomes selected.
     */
    public final synchronized int appendItem(String item, Image icon) {
        labels.addElement(item);
        icons.addElement(icon);
        count++;

        if (selectedIndex == -1) {
            selectedIndex = 0;
        }
        return count - 1;
    }    


    public final synchronized void insertItem(int index, String item, Image icon)  {
    	labels.insertElementAt(item, index);
    	icons.insertElementAt(icon, index);
    	// Inserting at or above the selection shifts it, so the same item stays selected.
    	if (index <= selectedIndex) {
    		++selectedIndex;
    	}
        ++count;
    }    


    public final synchronized void removeItem(int index) {
    	labels.removeElementAt(index);
    	icons.removeElementAt(index);

        // Example: with three rows and row 2 selected, removing row 2 selects row 1; removing the
        // only row leaves -1.
        if (index < selectedIndex
                || (index == selectedIndex && index == count - 1)) {
            selectedIndex--;
        }

        count--;
    }    


	public final int getSelectedIndex() {
		if (deselected) {
			return -1;
		} else {
			return selectedIndex;
		}
	}

	
	/**
	 * -1 applies even when doSet is false. Any other index is checked and applied only when doSet
	 * is true and the menu is not deselected.
	 */
	public final void setSelectedIndex(int index, boolean doSet) throws IndexOutOfBoundsException {
		synchronized(this) {
			if (index == -1) {
				selectedIndex = index;
			}

			if (doSet && !deselected ) {
				checkIndex(index);
				selectedIndex = index;
				deselected = false;
				if (menuManager != null) {
					menuManager.refresh();
				}
			}
		}
		this.repaint();
	}
	
	
	public final synchronized void setItem(int index, String label, Image icon) throws IndexOutOfBoundsException {
		labels.setElementAt(label, index);
		icons.setElementAt(icon, index);
		if (icon != null) {
			rowHeight = Math.max(icon.getHeight(), rowHeight);
		}
	}
	
	
	public final String getLabel(int index) throws IndexOutOfBoundsException {
		return (String) labels.elementAt(index);
	}

	public final Image getIcon(int index) throws IndexOutOfBoundsException {
		return (Image) icons.elementAt(index);
	}

	
	public final void checkIndex(int index) throws IndexOutOfBoundsException {
		if (index < 0 || index >= count) {
			throw new IndexOutOfBoundsException();
		}
	}
	

	public final void drawContent(Graphics g, int w, int h) {
		try {
			int row = 0;
			int top, center;			

			boolean edgeVisible = false;
			// A partly visible row counts when more than 8 pixels remain. Example: h 110 with
			// rowHeight 14 gives 7 rows and 12 pixels left, so 8 rows and edgeVisible; h 100
			// leaves 2 pixels and stays at 7.
			int visibleRows = h / rowHeight;
			if (h - (visibleRows * rowHeight) > 8) {
				edgeVisible = true;
				visibleRows++;
			}

			ensureVisible(selectedIndex, visibleRows, edgeVisible);
			if (count == 0) {
				center = (h >> 1) + 1;
				top = center - halfLineHeight;
				g.setFont(font);
				g.drawString(StringTable.getString(116), w >> 1, top, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			
			int start = topIndex;
			int end = topIndex + visibleRows;

			if (end > count) {
				end = count;
			}

			for (int i = topIndex; i < end; i++) {
				top = 0 + ((i - start) * rowHeight);
				paintItem(g, i, 0, top, rowHeight, (String)labels.elementAt(i), (Image)icons.elementAt(i), i == selectedIndex && !deselected);
			}

			setArrows(start > 0, end < count);

		} catch (Exception e) {
		}
	}
	

	public int getIconX(int index, int x) {
		return x;
	}

	
	private void paintItem(Graphics g, int index, int x, int y, int h, String label, Image icon, boolean highlight) {
		int center = (h >> 1) + 1;
		int lineY = y + center - halfLineHeight;

		int iconOffset = getIconX(index, x);
		if (icon != null) {
			g.drawImage(icon, iconOffset, y + center, Graphics.VCENTER | Graphics.LEFT);
			iconOffset += icon.getWidth();
		}	

		iconOffset += 2;
		
		g.setFont(font);

		if (highlight) {

			int w = font.stringWidth(label);
			
			// On first seeing a wide label, the window starts at character 0 and scrollEnd grows
			// from 5 while the substring fits, then steps back one, so it ends on the longest
			// prefix that fits.
			scrolling = w > IM.screenWidth - iconOffset;
			if (scrolling) {
				if (scrollText.compareTo(label) != 0) {
					scrollText = label;
					scrollStart = 0;
					scrollEnd = 5;					
					scrollTextX = iconOffset;
					while (font.stringWidth(scrollText.substring(scrollStart, scrollEnd)) <= IM.screenWidth - iconOffset) {
						scrollEnd++;
					}
					scrollEnd--;
					startScroll();
				}
			}
			else {
				scrollText = "default";
			}

			int ww = 0;
			{
				Vector stuff = TextLayout.measureEmoticons(label, font);
				ww = (Integer) stuff.elementAt(1);
			}

	        // A grey box offset by 2 and 1 pixels is drawn first as a shadow, then the blue box
	        // over it.
	        g.setColor(128, 128, 128);
	        g.fillRect(iconOffset + 2, lineY + 1, w + ww + 4, fontHeight);

			g.setColor(32,32,255);
	        g.fillRect(iconOffset, lineY, w + ww + 4, fontHeight);

	        g.setColor(255, 255, 255);
		}
		else {
            g.setColor(0,0,0);
		}
		
        TextLayout.drawText(getDisplayText(label, highlight, iconOffset), g, iconOffset + 2, lineY, font);
    }


	/**
	 * At most one thread runs per menu; run clears scrollThread on exit, so a later call can start
	 * another.
	 */
	public final void startScroll() {
		if (scrollThread == null) {
			scrollThread = new Thread(this);
			scrollThread.start();
		}				
	}
	

	public final void run() {
        // 0 scrolls the label forward, 1 scrolls it back
        int scrollDirection = 0;
        // Runs while the selected label is wider than the space from scrollTextX and the canvas is
        // shown. It shifts the window one character every 400 ms: forward until scrollEnd reaches
        // the end, then back until scrollStart is 0. Example: 20 characters with a 12-character
        // window go 8 steps to 8..20, then return.
        while (getSelectedIndex() != -1 && font.stringWidth(getLabel(getSelectedIndex())) > IM.screenWidth - scrollTextX && isShown()) {
            repaint();
            serviceRepaints();

            if (scrollDirection == 0 && scrollEnd < scrollText.length()) {
                    scrollStart++;
                    scrollEnd++;
            } else if (scrollDirection != 0 && scrollStart > 0) {
                scrollStart--;
                scrollEnd--;
            }

            if (scrollStart == 0) {
                scrollDirection = 0;
            } else if (scrollEnd == scrollText.length()) {
                scrollDirection = 1;
            }
            try {
            	Thread.sleep(400);
            } catch (InterruptedException ie) {
            }            
        }
        scrollThread = null;
	}
	
	
	/**
	 * A wide label shows the scroll window when highlighted and is truncated to the space
	 * otherwise.
	 */
	private String getDisplayText(String label, boolean highlight, int iconOffset) {
		if (font.stringWidth(label) > IM.screenWidth - iconOffset) {
            if (highlight) {
                return scrollText.substring(scrollStart, scrollEnd);
            } else {
            	return DialogScreen.truncate(label, IM.screenWidth - iconOffset, 0);
            }
		} else {
            return label;
		}
	}
	
	
	/**
	 * Searches forward from the selection for a label starting with key in either case, wrapping
	 * to 0. In the contact list, rows up to bounds[1] and row bounds[2] are skipped; other menus
	 * skip none. The search stops on returning to the start.
	 */
	private void selectByChar(char key) {
		int start = getSelectedIndex();
		
		int bounds[] = this instanceof MenuGroupList ? MainController.instance.contactList.getGroupStarts() : new int[] {-1, -1, -1};
		
		if (start == -1) {
			++start;
		}
		
		int i;
        if (start <= bounds[1]) {
			i = bounds[1] + 1; 
        }
		else {
			// The start row is never tested, so pressing the same letter again moves on to the
			// next match.
			i = start + 1;
		}
        			
		// An empty menu wraps to the start at once, so nothing is searched.
		if (i >= count) {
			i = 0;
		}
		
		while (i != start) {
			
			String s = getLabel(i);
			
			if (i > bounds[1]
			                 && i != bounds[2]
			                                && (s.charAt(0) == key || s.charAt(0) == Character.toUpperCase(key))) {
				setSelectedIndex(i, true);
				break;
			}
			
			++i;
			
			if (i == count) {
				i = 0;
			}
		}
	}

	
	public void keyPressed(int keyCode) {

		int gameAction = TextLayout.mapKeyCode(this, keyCode);
		
		char key = (char) keyCode;

		if (key > '1' && key <= '9' || key >= 'a' && key <= 'z') {
			// A different key or a pause over 450 ms restarts at the first letter. Repeats cycle
			// through 4 letters on 7 and 9 and through 3 on keys 2 to 8. Each press searches at
			// once from the current selection.
			if (System.currentTimeMillis() - lastKeyTime <= 450 && key == lastKey) {
				lastKeyTime = System.currentTimeMillis();
				if (key == '7' || key == '9') {
					keyPressCount = ++keyPressCount % 4;
				} else if (key > '1' && key < '9') {
					keyPressCount = ++keyPressCount % 3;
				}
			} else {
				lastKey = key;
				lastKeyTime = System.currentTimeMillis();
				keyPressCount = 0;
			}

			// Examples: '2' pressed once gives index 0 ('a'). '7' pressed four times gives 5*3+3 =
			// 18 ('s'). '9' pressed four times gives 7*3+3+1 = 25 ('z'); the +1 skips past the
			// extra letter on 7. A letter key searches for its own letter.
			selectByChar(key >= 'a' ? key : keyChars[((key - '0' - 2) * 3) + keyPressCount + (key > '7' ? 1 : 0)]);
			return;
		} else {
			switch (gameAction) {
	    		case Canvas.UP:	
	    		case Canvas.LEFT: {
	    			// With positive getMenuHeight, UP on row 0 sets deselected. UP while
	    			// deselected, or on row 0 when getMenuHeight is 0, wraps to the last row.
	    			if (!deselected && (getMenuHeight() != 0 || selectedIndex != 0)) {
	            		if (getMenuHeight() > 0 && selectedIndex == 0 && !deselected) {
	                        deselected = true;
	            		}
	            		else if (selectedIndex > 0) {
	                        selectedIndex--;
	            		}
	    			} else { // wrap
	                    deselected = false;
	            		selectedIndex = count - 1;
	            		startScroll();
	    		    }
	    			repaint();                 
	    			break;
	    		}
	            case Canvas.DOWN:
	            case Canvas.RIGHT: {
	        		// With positive getMenuHeight, DOWN while deselected lands on row 0. On the
	        		// last row DOWN wraps to 0, or to -1 when empty, and deselects when
	        		// getMenuHeight is positive.
	        		if (getMenuHeight() > 0 && deselected) {
	                    selectedIndex = 0;
	                    deselected = false;
	        		} else if (selectedIndex >= count - 1) {
	        			selectedIndex = count == 0 ? -1 : 0;
	        			// wrap
	                    if (getMenuHeight() > 0) {
	                        deselected = true;
	                    }
	        		} else if (selectedIndex < count - 1) {
	                    selectedIndex++;
	        		}
	                repaint();
	                break;
	            }
	        }
		}		
		// Letter and digit keys returned above, so only other keys reach the superclass.
		super.keyPressed(keyCode);     
	}	

	
	/**
	 * Scrolls topIndex only as far as needed. With edgeVisible the selection counts one row lower,
	 * so it never sits in the partial row. Example: topIndex 0, 8 rows, row 7 selected gives 8 >=
	 * 8, so topIndex becomes 1.
	 */
	private void ensureVisible(int selectedIndex, int visibleRows, boolean edgeVisible) {
		if (selectedIndex != -1) {		
			if (selectedIndex < topIndex) {
				topIndex = selectedIndex;
			} else {
				
				if (edgeVisible) {
					selectedIndex++;
				}
				
				if (selectedIndex >= topIndex + visibleRows) {
					topIndex = selectedIndex - visibleRows + 1;
				}
			}
		}
	}	
}
