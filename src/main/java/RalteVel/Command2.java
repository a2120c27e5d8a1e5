/*
 * One outgoing message, which NetworkThread writes as type, a space, then argument.
 */
package RalteVel;

public class Command2{
	public String type;
	public String argument;
	public Command2(String type,String argument){
		this.type=type;
		this.argument=argument;
	}
}
