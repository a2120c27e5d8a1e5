/*
 * A push button drawn on a BaseCanvas. It keeps its face in an off-screen image the size of its
 * bounds. press, release, reset and setHighlighted each change state and then call refresh, which
 * redraws that image and, when the parent has a buffer, copies the button into it and repaints the
 * parent. Pressing also makes the button the parent's focus.
 */
package RalteVel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Button{
	BaseCanvas parent;
	public String label;
	public boolean enabled=true;
	public boolean pressed=false;
	boolean rectangle;
	public Image image;
	public int x,y,width,height;
	public Button(BaseCanvas parent,String caption,boolean rectangle){
		this.parent=parent;
		this.label=caption;
		this.rectangle=rectangle;
	}
	public void setBounds(int x,int y,int width,int height){
		// The cached image is dropped only when the size changes, because a move alone keeps the
		// same face; draw or refresh makes a new image at the new size.
		if(width!=this.width || height!=this.height)
			image=null;
		this.x=x;
		this.y=y;
		this.width=width;
		this.height=height;
	}
	public boolean contains(int px,int py){
		// Right and bottom edges are exclusive: a button at x 10 with width 20 takes px 10 to 29.
		return px>=x && px<x+width && py>=y && py<y+height;
	}
	public void press(int px,int py){
		pressed=true;
		parent.focus=this;
		refresh();
	}
	public void release(int px,int py){
		pressed=false;
		refresh();
	}
	public void reset(){
		pressed=false;
		refresh();
	}
	public void setHighlighted(boolean onOff){
		// Sets enabled, so false draws the label grey (0x808080) at the next refresh.
		enabled=onOff;
		refresh();
	}
	// redraws the image and, where the parent keeps a buffer, the button in it
	public void refresh(){
		drawIcon();
		if(parent.buffer!=null){
			draw(parent.buffer.getGraphics());
			parent.repaint();
		}
	}
	public void drawIcon(){
		if(image==null)
			image=Image.createImage(width,height);
		Graphics g=image.getGraphics();
		// Pressing inverts the face: a black background with a white label, otherwise white with a
		// black label.
		g.setColor(pressed?0:0xffffff);
		g.fillRect(0,0,width,height);
		if(!enabled)
			g.setColor(0x808080);
		else g.setColor(pressed?0xffffff:0);
		Font font=Font.getDefaultFont();
		// Centres the text vertically: height 30 with a 16-pixel font gives ty 7.
		int ty=(height-font.getHeight())/2;
		if(rectangle)
			g.drawString(label,4,ty,Graphics.LEFT|Graphics.TOP);
		else
			g.drawString(label,width/2,ty,Graphics.HCENTER|Graphics.TOP);
		// The border is drawn black in every state, over the face.
		g.setColor(0);
		if(rectangle)
			g.drawRect(0,0,width-1,height-1);
		else
			g.drawRoundRect(0,0,width-1,height-1,8,8);
	}
	public void draw(Graphics g){
		if(image==null)
			drawIcon();
		g.drawImage(image,x,y,Graphics.LEFT|Graphics.TOP);
	}
}
