package RalteVel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The player card of the lobby: the seated player's name and details, and in line 5 the action
 * offered on that seat (离座 leaves one's own seat, 观棋 watches the table).
 */
public class PopupPanel{
	ChessBoardCanvas owner;
	public String[] lines=new String[6];
	public int selectedLine=-1;
	public int left,top,width,height;
	int lineHeight;
	public PopupPanel(ChessBoardCanvas owner){
		this.owner=owner;
		for(int i=0;i<6;i++) lines[i]="";
	}
	// sizes the card to its text and keeps it on the board band
	public void layout(){
		Font font=Font.getDefaultFont();
		lineHeight=font.getHeight()+2;
		width=0;
		for(int i=0;i<6;i++)
			if(lines[i]!=null && font.stringWidth(lines[i])>width)
				width=font.stringWidth(lines[i]);
		width+=8;
		height=6*lineHeight+4;
		if(left+width>224) left=224-width;
		if(left<1) left=1;
		if(top+height>245) top=245-height;
		if(top<30) top=30;
	}
	public void draw(Graphics g){
		g.setColor(255,255,255);
		g.fillRect(left,top,width,height);
		for(int i=0;i<6;i++){
			int y=top+2+i*lineHeight;
			if(i==selectedLine && i==5){
				g.setColor(0);
				g.fillRect(left,y,width,lineHeight);
				g.setColor(255,255,255);
			}else g.setColor(0);
			if(lines[i]!=null)
				g.drawString(lines[i],left+4,y+1,Graphics.LEFT|Graphics.TOP);
		}
		g.setColor(0);
		g.drawRect(left,top,width-1,height-1);
	}
	public boolean contains(int x,int y){
		return x>=left && x<left+width && y>=top && y<top+height;
	}
	private int lineAt(int y){
		return (y-top-2)/lineHeight;
	}
	public void press(int x,int y){
		selectedLine=lineAt(y);
		owner.repaint();
	}
	// a release on the action line carries it out and closes the card
	public void release(int x,int y){
		boolean action=selectedLine==5 && lineAt(y)==5 && !lines[5].equals("");
		selectedLine=-1;
		if(action){
			if(lines[5].indexOf("离")!=-1)
				owner.client.sendMessage("Leave",owner.pendingIndex+" "+owner.pendingSide);
			else
				owner.client.sendMessage("Look",String.valueOf(owner.pendingIndex));
			owner.popupShown=false;
			owner.pendingIndex=-1;
		}
		owner.repaint();
	}
}
