/*
 * Holds a game's level, four name slots that start empty, two scores that start at zero, and a
 * count.
 */
package RalteVel;

public class GameInfo{
	public int level=-1;
	public String[] names;
	public int[] scores;
	public int count=0;
	public GameInfo(int level){
		this.level=level;
		names=new String[4];
		scores=new int[2];
		scores[0]=scores[1]=0;
		for(int i=0;i<4;i++) names[i]="";
	}
}
