/*
 * Paints a score sheet for the two players of a board: for each, a marker and name, the score, and
 * the remaining time, which is remainingTime minus usedTime formatted by TextUtil.formatTime, so
 * negative values show as zero.
 */
package RalteVel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScoreCanvas extends Canvas{
	GoBoardCanvas data;
	public ScoreCanvas(GoBoardCanvas data){
		this.data=data;
	}
	public void paint(Graphics g){
		int w=getWidth();
		int h=getHeight();
		g.setColor(255,255,255);
		g.fillRect(0,0,w,h);
		Font font=Font.getDefaultFont();
		int lineH=font.getHeight();
		int y=lineH;
		int x1=4;
		g.setColor(0);
		// Values line up just after the time label, the widest of the labels.
		int w1=4+font.stringWidth("剩余时间：");
		for(int i=0;i<2;i++){
			// first player is shown with an empty circle, second with a filled one
			if(i==1)
				g.fillArc(x1,y,lineH,lineH,0,360);
			else
				g.drawArc(x1,y,lineH,lineH,0,360);
			g.drawString(data.playerNames[i],w1,y,
					Graphics.LEFT|Graphics.TOP);
			y+=lineH;
			g.drawString("比分：",x1,y,Graphics.LEFT|Graphics.TOP);
			g.drawString(data.wins[i]+"" ,
					w1,y,Graphics.LEFT|Graphics.TOP);
			y+=lineH;
			g.drawString("剩余时间：",x1,y,Graphics.LEFT|Graphics.TOP);
			g.drawString(TextUtil.formatTime(
			        data.remainingTime[i]-data.usedTime[i]),w1,y,Graphics.LEFT|Graphics.TOP);
			// An empty line separates the players; with lineH 16 the second block starts at y 80.
			y+=2*lineH;
		}
	}
}
