package norsara.wpe;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Utf8 {
    /**
     * Reinterprets the platform-encoded bytes of the text as UTF-8.
     */
    static public String toISO8859(String text){
	try {
	    byte[] arr=text.getBytes();
	    return new String(arr,"UTF-8");
	} catch (UnsupportedEncodingException ex) {
	    Logger.getLogger(Utf8.class.getName()).log(Level.SEVERE, null, ex);
	}
	// This is returned only if an encoding is unsupported, and callers cannot tell it from the
	// text "Error".
	return "Error";
    }

   /**
    * Encodes the text as UTF-8 and decodes the bytes with the platform encoding.
    */
    static public String fromISO8859(String text){
	try {
	    // On an ISO-8859-1 platform "æ" encodes to two UTF-8 bytes and reads back as "Ã¦";
	    // toISO8859 reverses this.
	    byte[] arr=text.getBytes("UTF-8");
	    return new String(arr);
	} catch (UnsupportedEncodingException ex) {
	    Logger.getLogger(Utf8.class.getName()).log(Level.SEVERE, null, ex);
	}
	return "Error";
    }                


    static public void main(String[] args) {
	String test = "<\u00e6\u00f8\u00e5>\u00c6\u00d8\u00c5";

	test = fromISO8859(test);
	System.out.println(test);
	test = toISO8859(test);
	System.out.println(test);
    }

    /**
     * Reports whether the text contains an upper-case Danish letter.
     */
    static boolean invalid(String text) {
	if(!(text.contains("\u00c6")||text.contains("\u00d8")||text.contains("\u00c5"))){
	    return false;
	}
	return true;
    }                

}
