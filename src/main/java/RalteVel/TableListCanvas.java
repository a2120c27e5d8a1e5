/*
 * Lets the user pick a room in two steps: stage 0 lists the entries of client.tableList, and stage
 * 1 lists the children of the entry at tableIndex. drawScreen renders a header with the total
 * online count and a prompt, then up to six entries as buttons, into the offscreen buffer that
 * paint copies. A press stores pressedIndex for the matching release, and the release point
 * decides the action: go back, alert on closed or full entries, descend a stage, or set
 * client.roomAddress and start login.
 */
package RalteVel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TableListCanvas extends BaseCanvas{
	GoClient client;
	Font font;
	int lineHeight;
	int stage=0;
	int pressedIndex=-1;
	int hoverIndex=-1;
	Button[] buttons=new Button[7];
	int visibleCount=0;
	GameTable currentTable=null;
	int  tableIndex=0;
	String[] labels=new String[2];
	public TableListCanvas(GoClient client){
		this.client=client;
		labels[0]="站点";
		labels[1]="棋室";
	}
	public void paint(Graphics g){
		g.setClip(0,0,240,276);
		// Layout waits for the first paint because the row spacing depends on the font height.
		if(font==null){
			font=Font.getDefaultFont();
			lineHeight=font.getHeight();
			buffer=Image.createImage(240,276);
			// six list entries plus the back button in slot 6
			for(int i=0;i<7;i++){
				buttons[i]=new Button(this,"",true);
				if(i<6){
					// Rows step by lineHeight plus 8: with lineHeight 20, row 0 sits at y 48 and
					// row 5 at y 188.
					buttons[i].setBounds(0,(2+i)*lineHeight+8*(i+1),240,lineHeight+2);}
				else{
					buttons[i].setBounds(0,248,240,lineHeight+4);
					buttons[i].label="返回";
					}
				}
			drawScreen();
			}
		g.drawImage(buffer,0,0,Graphics.LEFT|Graphics.TOP);
	   }
	public void drawScreen(){
		Graphics g=buffer.getGraphics();
		g.setColor(0x404040);
		g.fillRect(0,0,240,2*lineHeight);
		g.setColor(255,255,255);
		g.fillRect(0,2*lineHeight,240,276-2*lineHeight);
		int x=0,y=0;
		String tmp="";
		// Stage 1 relies on client.tableList being set and tableIndex being within its children.
		if(stage==0)
			currentTable=client.tableList;
		else{
			currentTable=client.tableList.children[tableIndex];
			}
		if(currentTable!=null){
			g.drawString("围棋总在线："+
				client.tableList.online,x,y,Graphics.LEFT|Graphics.TOP);
			y+=lineHeight;
			g.drawString("请选择"+labels[stage]+"：",x,y,Graphics.LEFT|Graphics.TOP);
			y+=2*lineHeight;
			g.setColor(0);
			// visibleCount limits which slots the pointer handlers test; it is zero when there is
			// no list.
			int visibleRows=currentTable.children.length;
			if(visibleRows>6)
				visibleRows=6;
			visibleCount=visibleRows;
			int limit=currentTable.children.length;
			if(limit>6) limit=6;
			for(int i=0;i<limit;i++){
				// -1 marks an entry that is not open yet
				tmp="[";
				if(currentTable.children[i].online==-1)
					tmp+="未";
				else if(currentTable.children[i].online>=
						currentTable.children[i].capacity)
					tmp+="满";
				else
					tmp+=currentTable.children[i].online;
				tmp+="]"+currentTable.children[i].name;
				buttons[i].label=tmp;
				buttons[i].drawIcon();
				buttons[i].draw(g);
				}
			}
		else visibleCount=0;
		buttons[6].draw(g);
	    }
	protected void pointerPressed(int x,int y){
		// Touches inside the two-line header are ignored.
		if(y>2*lineHeight){
			for(int i=0;i<visibleCount;i++){
				if(buttons[i].contains(x,y)){
					buttons[i].press(x,y);
					pressedIndex=i;
					client.maybePlaySound(false);
					break;
					}
				}
			// The back button is tested only when no entry was hit.
			if(pressedIndex==-1){
				if(buttons[6].contains(x,y)){
					buttons[6].press(x,y);
					pressedIndex=6;
					client.maybePlaySound(false);
					}
				}
			}
	    }
	protected void pointerReleased(int x,int y){
		if(pressedIndex!=-1){
			buttons[pressedIndex].release(x,y);
			pressedIndex=-1;
			}
		if(buttons[6].contains(x,y)){
			// Back from stage 0 leaves the list for the lobby when viewState is 1 and for the main
			// menu otherwise; back from stage 1 only returns to the first list.
			if(stage==0){
				if(client.viewState==1)
					client.showLobby(true);
				else
					client.showMainMenu();
				}
			else{
				stage=0;
				drawScreen();
				repaint();
				}
			client.selectedIndex=0;
			return;
			}
		else{
			for(int i=0;i<visibleCount;i++){
				if(buttons[i].contains(x,y)){
					if(currentTable!=null && i<currentTable.children.length){
						if(currentTable.children[i].online==-1){
							client.showAlert("\r\n\r\n\r\n    此"+labels[stage]+"暂未开通！");
							return;
							}
						else if(currentTable.children[i].online>=
							currentTable.children[i].capacity){
							client.showAlert("\r\n\r\n\r\n    此"+labels[stage]+"人数已满！");
							return;
							}
						else if(stage==0){
							tableIndex=i;
							// An entry without children makes the client load board info instead
							// of entering stage 1.
							if(currentTable.children[i].children.length<1)
								client.loadBoardInfo();
							else{
								stage=1;
								drawScreen();
								repaint();
								}
							return;
							}
						else{
							// The chosen room's address goes into client.roomAddress, which
							// NetworkThread uses to build its socket URL.
							client.roomAddress=currentTable.children[i].address;
							client.startLogin(false);
							}
						}
					return;
					}
				}
			}
		}
}
