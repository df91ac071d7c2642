/*
 * Fits key bytes to a length: 20 bytes fitted to 16 keep the first 16.
 */
package kr.co.sysavan.sspatcher;

import java.util.Arrays;

public class KeyDerive {

	/** The key cut to length bytes, or padded with zero bytes up to it. */
	public static byte[] fitLength(byte[] key, int length) {
		return Arrays.copyOf(key, length);
	}
}
