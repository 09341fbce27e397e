package com.sellalin.common.codec;

/**
 * A Base64 encoder.
 *
 * <p>
 * Encodes byte arrays into BASE64 characters, optionally broken into lines
 * of 76 characters.
 */
public class Base64 {
	
	/** Line separator inserted when line breaks are requested */
	static final byte[] lineBreak = "\r\n".getBytes();
	
	//Maps characters to their 6-bit values
	private static byte[] decodeTable = new byte[255];
	//Maps 6-bit values to their characters
	private static byte[] encodeTable = new byte[64];

	//initializes the array of decoding and encoding
	static {
		// Every byte value starts as -1, marking it as outside the Base64 alphabet; only the
		// letters, digits, '+' and '/' get 6-bit values.
		int i, j;
		for (i = 0; i < 255; i++) {
			decodeTable[i] = -1;
		}
		for (i = 'Z'; i >= 'A'; i--) {
			decodeTable[i] = (byte) (i - 'A');
		}
		for (i = 'z'; i >= 'a'; i--) {
			decodeTable[i] = (byte) (i - 'a' + 26);
		}
		for (i = '9'; i >= '0'; i--) {
			decodeTable[i] = (byte) (i - '0' + 52);
		}

		decodeTable['+'] = 62;
		decodeTable['/'] = 63;

		for (i = 0; i <= 25; i++) {
			encodeTable[i] = (byte) ('A' + i);
		}
		for (i = 26, j = 0; i <= 51; i++, j++) {
			encodeTable[i] = (byte) ('a' + j);
		}
		for (i = 52, j = 0; i <= 61; i++, j++) {
			encodeTable[i] = (byte) ('0' + j);
		}
		encodeTable[62] = '+';
		encodeTable[63] = '/';
	}

	/**
	 * The static method to the encoded string.
	 * 
	 * @param plain
	 *            The string to be encoded string plaintext
	 * @return The string has been encoded string
	 */
	public static byte[] encode(byte[] plain) {
		return encode(plain, false);
	}
	
	/**
	 * A static method to the encoded string.
	 * 
	 * @param plain
	 *            The string to be encoded string plaintext
	 * @param lineBreaks
	 *            True to add \r \n at every 76 characters, and each line length
	 *            of 76
	 * @return The string has been encoded string
	 */
	public static byte[] encode(byte[] plain, boolean lineBreaks) {
		int len = plain.length * 8;
		int mod = len % 24;
		int val = len / 24;
		int start = 0;
		// Each started 3-byte group yields 4 characters. For example, 5 bytes gives len 40, val 1
		// and mod 16, so nums is 8.
		int nums = mod != 0 ? (val + 1) * 4 : val * 4;
		int lines = 0;
		int charCount = 76;
		int lineCount = 0;
		if (lineBreaks) {
			// One separator per started 76-character line. For example, 60 bytes gives 80
			// characters, so lines is 2 and the array is 84 bytes.
			lines = lineBreak.length == 0 ? 0 : (int) Math
					.ceil(nums / 76F);
			nums += (lineBreak.length * lines);
		}
		byte[] b = new byte[nums];
		/*
		 * Every group of 3 bytes is split into four 6-bit values, each of
		 * which is written as one character
		 */
		for (int i = 0, index = 0; i < val; i++, index += 3) {
			byte first = plain[index];
			byte second = plain[index + 1];
			byte third = plain[index + 2];
			byte low4 = (byte) (second & 0xF);
			byte low2 = (byte) (first & 3);
			// the XOR clears the sign bits shifted in from negative bytes
			byte high6 = (byte) ((first & ~0x7F) == 0 ? first >> 2 : (first >> 2) ^ 0xC0);
			byte high4 = (byte) ((second & ~0x7F) == 0 ? second >> 4 : (second >> 4) ^ 0xF0);
			byte high2 = (byte) ((third & ~0x7F) == 0 ? third >> 6 : (third >> 6) ^ 0xFC);
			b[start] = encodeTable[high6];
			// The 2 low bits of the first byte are joined to the 4 high bits of the second byte.
			b[start + 1] = encodeTable[low2 << 4 | high4];
			b[start + 2] = encodeTable[low4 << 2 | high2];
			b[start + 3] = encodeTable[third & 0x3F];
			start += 4;
			if (lineBreaks && start == charCount) {
				System.arraycopy(lineBreak, 0, b, start, lineBreak.length);
				// The next break position also counts the separators already written. After the
				// first break it is 76 * 2 + 2 = 154.
				charCount = 76 * (++lineCount + 1) + lineBreak.length * lineCount;
				start += lineBreak.length;
			}
		}
		int i = val * 3;
		//COMIENZA A ENCODEAR EL TAIL
		if (mod == 8) {
			byte first = plain[i];
			byte low2 = (byte) (first & 3);
			byte high6 = (byte) ((first & ~0x7F) == 0 ? first >> 2 : (first >> 2) ^ 0xC0);
			b[start] = encodeTable[high6];
			b[start + 1] = encodeTable[low2 << 4];
			b[start + 2] = '=';
			b[start + 3] = '=';
		} else if (mod == 16) {
			byte first = plain[i];
			byte second = plain[i + 1];
			byte low4 = (byte) (second & 0xF);
			byte low2 = (byte) (first & 3);
			byte high6 = (byte) ((first & ~0x7F) == 0 ? first >> 2 : (first >> 2) ^ 0xC0);
			byte high4 = (byte) ((second & ~0x7F) == 0 ? second >> 4 : (second >> 4) ^ 0xF0);
			b[start] = encodeTable[high6];
			b[start + 1] = encodeTable[high4 | low2 << 4];
			b[start + 2] = encodeTable[low4 << 2];
			b[start + 3] = '=';
		}
		// The last line gets its separator at the end of the buffer only if the loop did not
		// already write one. With 57 bytes the loop writes it at 76.
		if (lineBreaks && lineCount < lines) {
			System.arraycopy(lineBreak, 0, b, nums - lineBreak.length,
					lineBreak.length);
		}
		return b;
	}
}
