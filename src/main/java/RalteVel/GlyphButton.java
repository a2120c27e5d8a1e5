/*
 * Draws a button whose face is two fixed glyphs made of single lines, painted into the button's
 * own image. drawIcon chooses face and ink colours from the enabled and pressed state, then draws
 * both glyphs side by side inside a black border.
 */
package RalteVel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GlyphButton extends Button{
	public GlyphButton(BaseCanvas parent,String caption,
			boolean rectangle){
		super(parent,caption,rectangle);
	}
	public void drawIcon(){
		// The image is created on the first call and reused, so later calls repaint it in place.
		if(image==null)
			image=Image.createImage(width,height);
		Graphics g=image.getGraphics();
		if(!enabled)
			g.setColor(0x404040);
		else if(pressed)
			g.setColor(0);
		else g.setColor(255,255,255);
		g.fillRect(0,0,width,height);
		// Ink is the inverse of the face: white on the dark disabled or pressed face, black on the
		// white face.
		if(!enabled || pressed)
			g.setColor(255,255,255);
		else g.setColor(0);
		// Each glyph spans eleven columns, so offsets 3 and 15 cover columns 3 to 13 and 15 to 25,
		// with one blank column between them.
		drawUpperGlyph(g,3,4);
		drawLowerGlyph(g,15,4);
		g.setColor(0);
		g.drawRect(0,0,width-1,height-1);
	}
	public void drawUpperGlyph(Graphics g,int x,int y){
		g.drawLine(x+1,y+2,x+10,y+2);
		// A line whose two ends coincide plots a single pixel.
		g.drawLine(x+9,y+1,x+9,y+1);
		g.drawLine(x+0,y+6,x+10,y+6);
		g.drawLine(x+3,y+2,x+3,y+9);
		g.drawLine(x+2,y+10,x+2,y+10);
		g.drawLine(x+0,y+11,x+1,y+11);
		g.drawLine(x+7,y+3,x+7,y+11);
	}
    public void drawLowerGlyph(Graphics g,int x,int y){
    	g.drawLine(x+2,y+1,x+2,y+2);
    	g.drawLine(x+0,y+3,x+4,y+3);
      	g.drawLine(x+1,y+4,x+1,y+7);
      	g.drawLine(x+3,y+4,x+3,y+9);
    	g.drawLine(x+0,y+8,x+1,y+8);
    	g.drawLine(x+2,y+9,x+0,y+11);
    	g.drawLine(x+4,y+10,x+4,y+10);
    	g.drawLine(x+7,y+1,x+7,y+2);
    	g.drawLine(x+6,y+3,x+5,y+4);
    	g.drawLine(x+5,y+5,x+10,y+5);
    	g.drawLine(x+10,y+4,x+9,y+3);
    	g.drawLine(x+6,y+7,x+10,y+7);
    	g.drawLine(x+6,y+10,x+10,y+10);
    	g.drawLine(x+6,y+7,x+6,y+11);
    	g.drawLine(x+10,y+7,x+10,y+11);
	}
}
