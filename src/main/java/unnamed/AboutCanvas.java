/*
 * Shows a full-screen about page: up to three images stacked as one block and centered vertically,
 * then the app version and an optional subtitle in black on white. The constructor loads the
 * images and swallows any load failure, so a missing image stays null and paint skips it. It also
 * caches the canvas size and the width of the version text. When returnOnKey is set, any key
 * leaves the page, either through the listener's back command or by showing the parent's
 * displayable again.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AboutCanvas extends Canvas {
private AbstractScreen parent;
private Image headerImage;
private Image footerImage = null;
private Image operatorIcon;
public int width;
public int height;
public String version;
/**
 * Not set here. A caller that sets subtitle must also set subtitleWidth, because paint centers the
 * subtitle with it.
 */
public String subtitle;
public int versionWidth;
public int subtitleWidth;
public boolean returnOnKey;
public boolean showText;
private CommandListener listener;

public AboutCanvas(AbstractScreen parent) {
this(parent, true, null);
}

public AboutCanvas(AbstractScreen parent, boolean showTextFlag, String iconPath) {
this.parent = parent;
this.returnOnKey = showTextFlag;
this.showText = showTextFlag;
super.setFullScreenMode(true);
try {
if (iconPath == null) {
this.headerImage = Config.getIcon((short) 256);
} else {
this.headerImage = Image.createImage(iconPath);
}
} catch (Exception e) {
}
try {
this.operatorIcon = Image.createImage("/icons/about_operator.png");
} catch (Exception e) {
}
try {
if (Config.isNetworkMode1() || this.showText) {
this.footerImage = Config.getIcon((short) 2560);
}
} catch (Exception ignored) {
}
// The size is cached once here, and paint uses these values, so later size changes are not
// followed.
this.width = getWidth();
this.height = getHeight();
this.version = IM.midlet.getAppProperty("MIDlet-Version");
this.versionWidth = TextLayout.getCaptionFont().stringWidth(this.version);
}

public final void paint(Graphics g) {
int centerX = this.width >> 1;
int operatorHeight = 0;
int headerHeight = 0;
int block = 0;
if (this.operatorIcon != null) {
operatorHeight = this.operatorIcon.getHeight();
block += operatorHeight;
}
if (this.headerImage != null) {
headerHeight = this.headerImage.getHeight();
block += headerHeight;
}
if (this.footerImage != null) {
block += this.footerImage.getHeight();
}
int remaining = this.height - block;
remaining -= 2 * TextLayout.getCaptionFont().getHeight();
// Centers the images plus two caption lines. Example: height 320, images 40+60+20=120 and a 16 px
// caption font give 320-120-32=168, so offset is 84. When the content is taller than the screen,
// max clamps offset to 0 so drawing starts at the top.
int offset = Math.max(0, remaining / 2);
g.setColor(255, 255, 255);
g.setFont(TextLayout.getCaptionFont());
g.fillRect(0, 0, this.width, this.height);
if (this.operatorIcon != null) {
g.drawImage(this.operatorIcon, centerX, offset, Graphics.HCENTER | Graphics.TOP);
}
if (this.headerImage != null) {
g.drawImage(this.headerImage, centerX, offset + operatorHeight, Graphics.HCENTER | Graphics.TOP);
}
if (this.footerImage != null) {
g.drawImage(this.footerImage, centerX, offset + operatorHeight + headerHeight, Graphics.HCENTER | Graphics.TOP);
}
if (this.showText) {
g.setColor(0, 0, 0);
if (this.version != null) {
// Subtraction binds tighter than >>, so x is (width - versionWidth)/2. The version sits 5 px below
// the image block and the subtitle 20 px below it.
g.drawString(this.version, this.width - this.versionWidth >> 1, offset + block + 5, Graphics.LEFT | Graphics.TOP);
}
if (this.subtitle != null) {
g.drawString(this.subtitle, this.width - this.subtitleWidth >> 1, offset + block + 20, Graphics.LEFT | Graphics.TOP);
}
}
}

public final void keyPressed(int keyCode) {
if (this.returnOnKey) {
if (this.listener != null) {
this.listener.commandAction(CommandBar.backCommand, this);
} else {
Display.getDisplay(IM.midlet).setCurrent(this.parent.getDisplay());
}
}
}
}
