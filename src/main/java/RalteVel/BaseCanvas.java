/*
 * Common base for screens: a focused button, an offscreen buffer and an empty setActive hook.
 */
package RalteVel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas{
	public Button focus;
	public Image buffer;
	public void setActive(boolean onOff){}
}
