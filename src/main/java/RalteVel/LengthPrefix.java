package RalteVel;

// The header sent before a request to the list server: the byte count, four bytes big-endian
public class LengthPrefix{
	public static byte[] encode(int length){
		return new byte[]{(byte)(length>>>24),(byte)(length>>>16),
				(byte)(length>>>8),(byte)length};
	}
}
