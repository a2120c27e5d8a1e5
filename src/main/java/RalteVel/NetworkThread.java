/*
 * Runs one server session on its own thread: it connects to the client's room address, sends a
 * type line and a login line, then starts a ServerListener on the same socket and writes queued
 * commands until a Stop command goes out. Connection and streams are static, so a new thread first
 * closes whatever an earlier one left open. Any failure closes the streams and sets
 * client.pendingQuit.
 */
package RalteVel;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public class NetworkThread extends Thread{
	static StreamConnection connection;
	static OutputStream outStream;
	static DataOutputStream dos;
	String line;
	String separator;
	static GoClient client;
	boolean stopped=false;
	boolean autoReconnect=true;
	public  Vector queue=new Vector();
	public NetworkThread(GoClient client){
		NetworkThread.client=client;
		byte[] bytes=new byte[1];
		bytes[0]=1;
		// A one-character field delimiter of code 1, built from a byte the same way TextUtil.split
		// builds its separator.
		separator=new String(bytes);
	}
	private void writeLine(String s)
	    throws java.io.IOException
	{
		try{
			// writeUTF sends a two-byte length followed by modified UTF-8, and throws if the
			// encoded text exceeds 65535 bytes.
			dos.writeUTF(s);
			dos.flush();
		}catch(java.io.IOException ex){
			throw ex;
	    }
	}
	public void run(){
		try{
			try{
				if(connection!=null)
					closeConnections();
			}catch(Exception ex){ 	}
			client.connection=this;
			if(client.roomAddress==null || 
					client.roomAddress.equals(""))
				client.roomAddress=
					client.serverAddress()+":3450";
			String url="socket://"+client.roomAddress;
			connection=(StreamConnection)Connector.open(url);
			outStream=connection.openOutputStream();
			dos=new DataOutputStream(outStream);
				writeLine("Type TM3-Moto-388");
				writeLine("Login "+client.userName+
						separator+client.password+
						separator+client.unusedText+
						separator);
		}catch(Exception ex){
			client.showLogin();
			client.showAlert(
                    "\r\n\r\n\r\n   无法连接服务器！");
			closeConnections();
			client.pendingQuit=true;
			return;
		}
		try{
			client.pendingQuit=false;
			client.gameSession=new ServerListener(client,connection);
			client.gameSession.start();
			// sends queued commands until a "Stop" command is sent
			while(!stopped){
				Command2 cmd=null;
				synchronized(this){
					// Waits on this object's monitor, so producers must add to queue while
					// synchronized on this thread and then call notify.
					while(queue.isEmpty()){
						try{
							this.wait();
						}catch(InterruptedException e){}
					}
					cmd=(Command2)queue.firstElement();
					queue.removeElementAt(0);
				}
				if(cmd!=null){
					writeLine(cmd.type+" "+
							cmd.argument);
					// The Stop command is written before the loop exits.
					if(cmd.type.equals("Stop"))
						break;
				}
			}
		}catch(Exception e){
			if(autoReconnect)
				client.showAlert("\r\n\r\n"+
					"  与服务器失去连接！"+
					"请按\"重连\"按钮重新"+
					"连接或退出重进！");
		}
		closeConnections();
		client.pendingQuit=true;
	}
	public static void closeConnections(){
		// Each close has its own try so that one failure does not skip the rest.
		try{ if(connection!=null) connection.close();
		}catch(Exception ex){}
		try{ if(outStream!=null) outStream.close();
		}catch(Exception ex){}
		try{ if(dos!=null) dos.close();
		}catch(Exception ex){}
		connection=null;
		client.connection=null;
	}
}
