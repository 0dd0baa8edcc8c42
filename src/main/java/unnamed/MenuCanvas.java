/*
 * Base for full-screen menu canvases. Paint clears to white, draws an optional centered background
 * image, a top banner, a title bar and the soft-key labels, then shifts the origin below that
 * header. The subclass's drawContent then paints in local coordinates, clipped to the content
 * area, and drawOverlay runs first when getMenuHeight is positive. updateLayout caches all
 * geometry and rebuilds the header only while layoutDirty is set, which the title, full-screen,
 * image-hiding and size-change paths raise. Key presses become commands on the shared CommandBar,
 * whose default and primary commands also label the soft keys.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public abstract class MenuCanvas extends Canvas {
public CommandBar menuManager;
private Image centerImage;
private Image topBanner;
public final Font titleFont;
public int canvasWidth;
public int canvasHeight;
private String title;
private boolean centerImageMissing;
private boolean topImageMissing;
public Graphics graphics;
private boolean layoutDirty;
private int scrollX;
private int scrollY;
private boolean fullScreen;
private int topBannerHeight;
public int viewHeight;
public boolean hasSoftKeys;
private boolean showUpArrow;
private boolean showDownArrow;
private int contentWidth;
private int contentHeight;
private int arrowSize;
private int softKeyHeight;
private int menuHeight;

public MenuCanvas() {
this(null);
}

public MenuCanvas(String title) {
this.centerImage = null;
this.topBanner = null;
// Created before setFullScreenMode below, because that method writes menuManager.disabled.
this.menuManager = new CommandBar(null);
this.menuManager.setDisplayable(this);
this.setFullScreenMode(true);
this.setTitle(title);
this.titleFont = TextLayout.getSmallFont();
}

public final void setTitle(String title) {
this.title = title;
this.layoutDirty = true;
}

public final CommandBar getMenuManager(CommandListener listener) {
this.menuManager.setListener(listener);
return this.menuManager;
}

/**
 * Overrides Canvas.setFullScreenMode. In full screen the CommandBar is disabled, and updateLayout
 * reserves softKeyHeight at the bottom for the labels that drawSoftKeys paints.
 */
public final void setFullScreenMode(boolean fullScreen) {
this.fullScreen = fullScreen;
super.setFullScreenMode(this.fullScreen);
this.menuManager.disabled = this.fullScreen;
this.layoutDirty = true;
}

public final void hideImages() {
this.centerImageMissing = true;
this.topImageMissing = true;
this.layoutDirty = true;
}

public final void hideCenterImage() {
this.centerImageMissing = true;
this.layoutDirty = true;
}

public abstract void drawContent(Graphics g, int w, int h);

public void drawOverlay(Graphics g, int w, int h) {
}

public final void paint(Graphics g) {
this.graphics = g;
this.updateLayout();
this.clearBackground();
this.drawCenterImage();
this.drawTopBanner();
this.drawTitle();
this.drawSoftKeys();
// The origin moves to the top of the overlay strip, below the banner and title. After the overlay
// it steps down menuHeight to the content top, so with or without an overlay the final translate
// returns the origin to 0,0. The content clip is not reset, and the arrows are drawn inside it.
g.translate(this.scrollX, this.scrollY - this.menuHeight);
this.setBlackColor();
if (this.menuHeight > 0) {
this.drawOverlay(g, this.canvasWidth, this.menuHeight);
g.translate(0, this.menuHeight);
}
g.setClip(0, 0, this.contentWidth, this.contentHeight);
// w and h equal contentWidth and contentHeight: the space below the header and above the soft
// keys.
this.drawContent(g, this.canvasWidth - this.scrollX, this.viewHeight - this.scrollY);
g.translate(-this.scrollX, -this.scrollY);
this.drawArrows();
}

/**
 * Subclasses override this to reserve a strip above the content for drawOverlay. The value is read
 * only when the layout is rebuilt.
 */
public int getMenuHeight() {
return 0;
}

/**
 * Calls updateLayout, which clears the arrow flags, so calling this inside drawContent after
 * setArrows hides the arrows.
 */
public final int getContentWidth() {
this.updateLayout();
return this.contentWidth;
}

/**
 * The flags last for one paint only, because updateLayout clears them, so drawContent must set
 * them every time.
 */
public final void setArrows(boolean up, boolean down) {
this.showUpArrow = up;
this.showDownArrow = down;
}

public final void setWhiteColor() {
this.graphics.setColor(255, 255, 255);
}

public final void setBlackColor() {
this.graphics.setColor(0, 0, 0);
}

/**
 * Every key first sends ignoredCommand. FIRE and code 997 select and 994 goes back. 999 fires the
 * command labelled bottom-left and 998 the one bottom-right.
 */
public void keyPressed(int keyCode) {
this.menuManager.commandAction(CommandBar.ignoredCommand, this);
// The switch has no default, so keys that map to none of the listed actions only send
// ignoredCommand.
int action = TextLayout.mapKeyCode(this, keyCode);
switch (action) {
case Canvas.FIRE: 
case 997: 
this.menuManager.commandAction(List.SELECT_COMMAND, this);
break;
case 994: 
this.menuManager.commandAction(CommandBar.backCommand, this);
break;
case 999: 
this.menuManager.commandAction(this.menuManager.getDefaultCommand(), this);
break;
case 998: 
this.menuManager.commandAction(this.menuManager.getPrimaryCommand(), this);
}
}

public final void sizeChanged(int w, int h) {
if (w != this.canvasWidth || h != this.canvasHeight) {
this.layoutDirty = true;
this.repaint();
}
}

public final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
g.fillTriangle(x1, y1, x2, y2, x3, y3);
}

/**
 * Example: a 240x320 canvas with a 30 px banner, a small font 14 px high (title strip 18), no
 * menu, a 16 px label font and full screen gives scrollY = 30+18 = 48, viewHeight 304,
 * contentHeight 256 and contentWidth 240.
 */
public final void updateLayout() {
this.showUpArrow = false;
this.showDownArrow = false;
if (this.layoutDirty) {
this.canvasWidth = this.getWidth();
this.canvasHeight = this.getHeight();
this.scrollX = 0;
this.scrollY = 0;
this.topBannerHeight = 0;
// Each image is looked up once. A failed lookup sets its missing flag, so later rebuilds do not
// retry and drawing skips it.
if (this.centerImage == null && !this.centerImageMissing) {
this.centerImage = Config.getIcon((short) 1280);
if (this.centerImage == null) {
this.centerImageMissing = true;
}
}
if (this.topBanner == null && !this.topImageMissing) {
this.topBanner = Config.getIcon((short) 768);
if (this.topBanner == null) {
this.topImageMissing = true;
}
}
if (this.topBanner != null && !this.topImageMissing) {
int topHeight = this.topBanner.getHeight();
this.topBannerHeight += topHeight;
this.scrollY += topHeight;
}
if (!Config.isEmpty(this.title)) {
int titleHeight = TextLayout.getSmallFont().getHeight() + 4;
this.scrollY += titleHeight;
}
this.softKeyHeight = TextLayout.getLabelFont().getHeight();
this.arrowSize = TextLayout.getSmallFont().charWidth('A');
// OR 1 makes the size odd and +2 keeps it odd, so the triangle apex has a middle pixel. A char
// width of 8 gives 9, then 11.
this.arrowSize |= 1;
this.arrowSize += 2;
this.menuHeight = this.getMenuHeight();
this.scrollY += this.menuHeight;
this.layoutDirty = false;
}
// Runs on every call, outside the dirty check, because it depends on fullScreen.
this.viewHeight = this.canvasHeight;
this.hasSoftKeys = false;
if (this.fullScreen) {
this.hasSoftKeys = true;
this.viewHeight -= this.softKeyHeight;
}
this.contentWidth = this.canvasWidth - this.scrollX;
this.contentHeight = this.viewHeight - this.scrollY;
}

private void clearBackground() {
this.setWhiteColor();
this.graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
}

private void drawCenterImage() {
if (!this.centerImageMissing) {
// Centered on the whole canvas, behind the header and content. Subtraction binds before >>, so x
// is (canvasWidth - imageWidth)/2.
this.graphics.drawImage(this.centerImage, this.canvasWidth - this.centerImage.getWidth() >> 1, this.canvasHeight - this.centerImage.getHeight() >> 1, Graphics.LEFT | Graphics.TOP);
}
}

private void drawTopBanner() {
if (!this.topImageMissing) {
this.graphics.drawImage(this.topBanner, 0, 0, Graphics.LEFT | Graphics.TOP);
}
}

private void drawTitle() {
if (!Config.isEmpty(this.title)) {
// The bar is the font height plus 4, filled light gray (0xE0E0E0), with dark blue (0x000080) text
// 2 px from its top. The previous font is restored afterwards for the content.
int height = this.titleFont.getHeight() + 4;
this.graphics.setColor(14737632);
this.graphics.fillRect(0, this.topBannerHeight, this.canvasWidth, height);
this.graphics.setColor(128);
Font previousFont = this.graphics.getFont();
this.graphics.setFont(this.titleFont);
this.graphics.drawString(this.title, this.canvasWidth >> 1, this.topBannerHeight + 2, Graphics.HCENTER | Graphics.TOP);
this.graphics.setFont(previousFont);
}
}

public final void drawSoftKeys() {
if (this.hasSoftKeys) {
Font previousFont = this.graphics.getFont();
this.graphics.setFont(TextLayout.getLabelFont());
this.setBlackColor();
// The left label comes from getDefaultCommand and the right from getPrimaryCommand, the same
// commands keyPressed fires. A null command leaves its side blank.
Command command = this.menuManager.getDefaultCommand();
if (command != null) {
this.drawSoftKey(command.getLabel(), Graphics.LEFT);
}
if ((command = this.menuManager.getPrimaryCommand()) != null) {
this.drawSoftKey(command.getLabel(), Graphics.RIGHT);
}
this.graphics.setFont(previousFont);
}
}

public final void drawSoftKey(String text, int side) {
// Anchored on the canvas bottom edge, 1 px in from the side.
if (side == Graphics.LEFT) {
int x = 1;
int y = this.canvasHeight;
this.graphics.drawString(text, x, y, Graphics.BOTTOM | side);
} else if (side == Graphics.RIGHT) {
int x = this.canvasWidth - 1;
int y = this.canvasHeight;
this.graphics.drawString(text, x, y, Graphics.BOTTOM | Graphics.RIGHT);
}
}

/**
 * showUpArrow draws an up arrow at the top of the content, and showDownArrow a down arrow at
 * the bottom of the view, both at the right edge.
 */
private void drawArrows() {
int x = this.contentWidth - this.arrowSize - 3;
if (this.showUpArrow) {
this.drawArrow(x, this.scrollY + 3, true);
}
if (this.showDownArrow) {
this.drawArrow(x, this.viewHeight - this.arrowSize - 3, false);
}
}

/**
 * Clears an arrowSize square to white and draws a blue triangle inset 1 px. When ascending, the
 * apex is at the top middle; otherwise it is at the bottom middle.
 */
private void drawArrow(int x, int y, boolean ascending) {
int center = this.arrowSize >> 1;
this.setWhiteColor();
this.graphics.fillRect(x, y, this.arrowSize, this.arrowSize);
this.graphics.setColor(0, 0, 255);
if (ascending) {
this.drawTriangle(this.graphics, x + center, y + 1, x + this.arrowSize - 2, y + this.arrowSize - 2, x + 1, y + this.arrowSize - 2);
} else {
this.drawTriangle(this.graphics, x + center, y + this.arrowSize - 2, x + 1, y + 1, x + this.arrowSize - 2, y + 1);
}
}
}
