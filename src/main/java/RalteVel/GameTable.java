package RalteVel;

// An entry of the site list or of a site's room list
public class GameTable{
	public String name="";
	public int online=0;
	public int capacity=0;
	public String address="";
	public GameTable[] children=new GameTable[0];
	public void setFields(String name,String online,String capacity,String address){
		this.name=name;
		this.online=Integer.parseInt(online);
		this.capacity=Integer.parseInt(capacity);
		this.address=address;
	}
	public void setChildren(GameTable[] children){
		this.children=children;
	}
}
