/*
 * Plain holder of six text fields for one player, all empty by default; the constructor takes name
 * before rank.
 */
package RalteVel;

public class PlayerInfo{
	public String rank="";
	public String name="";
	public String region="";
	public String status="";
	public String level="";
	public String note="";
	public PlayerInfo(String name,String rank,String region,
    		String status,String level,String note){
		this.name=name;
		this.rank=rank;
		this.region=region;
		this.status=status;
		this.level=level;
		this.note=note;
	}
}
