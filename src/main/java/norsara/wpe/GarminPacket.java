package norsara.wpe;

/**
 * Holds a raw packet payload, read and written little-endian at byte offsets. Nothing is
 * bounds-checked beyond the array itself.
 */
class GarminPacket {

   public static final float resolution = (float)8.381903e-8;
   public static final long dateOffset = 631065600L;	// seconds from 1970 to 31 Dec 1989

	byte[] data;

	GarminPacket(int length) { data = new byte[length]; }

	GarminPacket(byte [] packet) { data = packet; }

	public static int byteLength(byte b) {
		return ((b<0) ? 256+b : b); // Interpret a signed byte as an unsigned value
	}
    	
	/**
	 * Max is an absolute index, not a length. With start 2 and a zero at 5 the result is 3; with
	 * no zero it is max - start.
	 */
	public static int strLength(byte[] data, int start, int max) {
		int l;
		for (l=start; (l<max) && (data[l]!=0); l++);	// Find terminating zero
		return l-start;
	}
	
	public boolean booleanValue(int i) { return ((data[i] != 0) ? true : false); 
		}
	
	public char[] charValue(int i) {
		char[] retval = new char[1];
		retval[0] = (char)data[i];
		return retval;
		}
	
	public int byteValue(int i) { return ((data[i]<0) ? 256+data[i] : data[i]); 
		} // Interpret a signed byte as an unsigned value

	public void byteSet(int i, int value) { data[i] = (byte)(value&0xff); }

	/**
	 * The high byte stays signed, so the result is a signed 16-bit value. FF FF gives 255 +
	 * 256*(-1) = -1, and 34 12 gives 0x1234.
	 */
	public int intValue(int i) { return byteValue(i) + 256*data[i+1]; }

	public void intSet(int i, int value) {
		byteSet(i++, value);
		byteSet(i++, value>>8);
		}
	
	/**
	 * The top half comes from the signed intValue, so the result is correct 32-bit two's
	 * complement.
	 */
	public int longValue(int i) {return byteValue(i) | (byteValue(i+1)<<8) | (intValue(i+2)<<16); }

	public void longSet(int i, int value) {
		byteSet(i++, value);
		byteSet(i++, value>>8);
		byteSet(i++, value>>16);
		byteSet(i++, value>>24);
		}
		
 	public long hugeValue(int i) {
 		return byteValue(i) | ((long)byteValue(i+1)<<8) | ((long)byteValue(i+2)<<16) | ((long)byteValue(i+3)<<24) |
			((long)byteValue(i+4)<<32) | ((long)byteValue(i+5)<<40) | ((long)intValue(i+6)<<48);
 		}
	
	/**
	 * Expects 0 to 15; 10 to 15 map to 'A' to 'F'.
	 */
	static char nibble(int i) { return (char)((i>=10) ? 0x37+i : 0x30+i); }
	static String hex(int v) {	// Return a string containing 2 hex digits, preceded by a space
		return new String(" "+nibble(v/16)+nibble(v&15));
		}
	String hexString(int i, int len) {
		StringBuffer sb = new StringBuffer();
		while (len-->0) sb.append(hex(byteValue(i++)));
		return new String(sb);
		}
	
	public float floatValue(int i) { 
		float retval = Float.intBitsToFloat(longValue(i)); 
		// Only large positive values are replaced. NaN fails the comparison, so it passes through
		// unchanged.
		if (retval > 1e+24) retval = (float)0.0;	// Replace invalid values with 0.0
		return retval;
		}
	
	public void floatSet(int i, float f) { longSet(i, Float.floatToIntBits(f)); }

	public double doubleValue(int i) {
		return Double.longBitsToDouble(hugeValue(i));
		}
	
	public char[] string(int i) {
		// Return a native string at offset i, having determined the length
		int l = 0;
	    while ((l+i<data.length) && (data[l+i] != 0)) l++;
		char [] tmp = new char[l];
		for (int j=0; j<l; j++) tmp[j] = (char)data[j+i];
		return tmp;
	}

	public char[] string(int i, int l) {
		// Return a fixed length native string at offset i. Allow for embedded zeros.
		char [] tmp = new char[l];
		for (int j=0; j<l; j++) tmp[j] = (char)data[j+i];
		return tmp;
	}
	
	/**
	 * Needs b.length + 1 bytes from offset j, because of the terminating zero.
	 */
	public void stringSet(int j, byte[] b) {
		int i;
		for (i=0; i<b.length; i++) data[j+i] = b[i];
		data[j+i] = 0;	// Terminate the string with a zero
		}
	
	public int nextString(int i) {
		// Return the byte offset of the next string in the packet
		// or -1 if there is no terminating 0
	    for (int j=i; j<data.length; j++) {
			if (data[j] == 0) return j+1;
	    	}
	    return -1;
    }
	}
