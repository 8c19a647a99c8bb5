/*
 * Formats a byte as two uppercase hex digits, adding the quoted character when printable: 65 gives
 * "41 ('A')".
 */
package norsara.wpe;

final class Hex {

    public static String toString(byte data) {
			
			char[] nibbles = new char[2];

			nibbles[0] = Nibble((int)data >> 4);
			nibbles[1] = Nibble((int)data);

			if (data >= 32 && data < 127)
				return new String(nibbles) + " (\'" + (char)data + "\')";
			else
				return new String(nibbles);
		}

    private static char Nibble(int n) {
			
			// Masking drops sign extension, so byte -1 yields "FF".
			n &= 0xF;
			if (n >= 10)
				return (char)('A' + n - 10);
			else
				return (char)('0' + n);
		}
	}
