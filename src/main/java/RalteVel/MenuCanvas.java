/*
 * Shows the start menu on a fixed 240 by 276 area: a background picture with four buttons along
 * the bottom. Everything is drawn into an offscreen buffer on the first paint, and later paints
 * only copy that buffer. A press marks the button under the finger and plays a click; the action
 * runs on release and is chosen by where the finger lifts.
 */
package RalteVel;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MenuCanvas extends BaseCanvas{
	GoClient client;
	Button enterButton,registerButton,exitButton,soundButton;
	Image background;
	Font font;
	int lineHeight;
	public MenuCanvas(GoClient client){
		this.client=client;
		exitButton=new Button(this,"退出",false);
		soundButton=new Button(this,"无声",false);
		registerButton=new Button(this,"注册",false);
		enterButton=new Button(this,"进入",false);
	}
	public void paint(Graphics g){
		g.setClip(0,0,240,276);
		// The font doubles as a first-paint flag, so loading, layout and buffer creation happen
		// once.
		if(font==null){
			font=Font.getDefaultFont();
			lineHeight=font.getHeight();
			try{
				// A missing background is ignored; redraw then draws only the buttons.
				background=Image.createImage("/01.png");
			}catch(Exception e){}
			// Four 54-wide buttons with 5-pixel gaps, starting at x 4, 63, 122 and 181.
			exitButton.setBounds(4,242,54,28);
			soundButton.setBounds(63,242,54,28);
			registerButton.setBounds(122,242,54,28);
			enterButton.setBounds(181,242,54,28);
			buffer=Image.createImage(240,276);
			redraw();
		}
		g.drawImage(buffer,0,0,Graphics.LEFT|Graphics.TOP);
	}
	/**
	 * Only updates the buffer; the screen shows the change on the next paint.
	 */
	public void redraw(){
		Graphics g=buffer.getGraphics();
		if(background!=null)
			g.drawImage(background,0,0,Graphics.LEFT|Graphics.TOP);
		exitButton.draw(g);
		soundButton.draw(g);
		registerButton.draw(g);
		enterButton.draw(g);
	}
	protected void pointerPressed(int x,int y){
		if(enterButton.contains(x,y)){
			enterButton.press(x,y);
			client.maybePlaySound(false);
		}else if(registerButton.contains(x,y))
		{
			registerButton.press(x,y);
			client.maybePlaySound(false);
		}else if(exitButton.contains(x,y))
		{
			exitButton.press(x,y);
			client.maybePlaySound(false);
		}else if(soundButton.contains(x,y)){
			soundButton.press(x,y);
			// The click is played here only while sound is off, and with true as its argument.
			if(!client.soundEnabled)
				client.maybePlaySound(true);
		}
	}
	protected void pointerReleased(int x,int y){
		// The sound button keeps focus until its caption has been toggled below.
		if(focus!=null && focus!=soundButton){
			focus.release(x,y);
			focus=null;
		}
	    // Actions follow the release point, so lifting over a different button than the one
	    // pressed triggers that other button.
	    if(enterButton.contains(x,y))
	    	client.showLogin();
	    else if(registerButton.contains(x,y))
	    	client.showRegister();
	    else if(exitButton.contains(x,y))
	    	client.quitApp();
	    else if(soundButton.contains(x,y)){
	    	// the caption shows the state the next tap switches to
	    	if(client.soundEnabled){
	    		client.soundEnabled=false;
	    		soundButton.label="有声";
	    	}else{
	    		client.soundEnabled=true;
	    		soundButton.label="无声";
	    	}
	    	soundButton.release(x,y);
	    	if(focus==soundButton)
	    		focus=null;
	    }
	    if(focus!=null){
	    	focus.release(x,y);
	    	focus=null;
	    }
	}
}
