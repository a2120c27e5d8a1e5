/*
 * Helpers for splitting text on a one-byte delimiter and for showing millisecond times as hours,
 * minutes and seconds.
 */
package RalteVel;

import java.util.Vector;

public class TextUtil{
	// text after the last separator is not returned
	public static String[] split(String text,int c){
		Vector result=new Vector(10);
		if(text==null) return new String[0];
		if(text.length()==0) return new String[0];
		// The separator is a one-character string made from the byte c; empty fields are kept, so
		// splitting "a,,b," on a comma gives a, an empty string and b.
		String tmp=new String(new byte[]{(byte)c});
		int p1=-1;
		int p2=text.indexOf(tmp,p1+1);
		String s=null;
		while(p2!=-1){
			s=text.substring(p1+1,p2);
			result.addElement(s);
			p1=p2;
			p2=text.indexOf(tmp,p1+1);
		}
		String[] ss=new String[result.size()];
		for(int i=0;i<result.size();i++)
			ss[i]=(String)result.elementAt(i);
		return ss;
	}
	public static String formatTime(long time){
		if(time<0) time=0;
		// Hours do not wrap: 3723500 ms gives 01:02:03, and 100 hours or more print with three
		// digits.
		time=time/1000;
		long mins=time/60;
		long hors=mins/60;
		long secs=time-mins*60;
		mins=mins-hors*60;
		String secStr="";
		if(secs<10)
			secStr="0"+secs;
		else
			secStr=""+secs;
		String minStr="";
		if(mins<10)
			minStr="0"+mins;
		else
			minStr=""+mins;
		String horStr="";
		if(hors<10)
			horStr="0"+hors;
		else horStr=""+hors;
		return horStr+":"+minStr+":"+secStr;
	}
}
