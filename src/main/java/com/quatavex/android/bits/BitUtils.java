/*
 * Packs and unpacks integer fields of any width in a byte array read as one bit stream, with bit
 * position 0 being the 0x80 bit of data[0]. writeBits and the read methods move a one-bit mask
 * down from the field's top bit and pass each bit to setBit or readBit. A value written at a
 * position and width reads back from the same ones. The other helpers convert chars and bytes and
 * log bytes as hex through Logger.
 */
package com.quatavex.android.bits;

public class BitUtils {

  public static int floorLog2(long number) {
    return (int) (Math.log(number) / Math.log(2));
  }

  // copy the low "bitsToCopy" bits from "input" to "data" starting at "position", most significant first
  public static int writeBits(long input, int bitsToCopy, byte[] data, int position) {
    // The mask starts at the field's top bit and walks down; for example, bitsToCopy 3 gives
    // 0b100, then 0b010, then 0b001.
    long loper = 1;
    loper <<= (bitsToCopy - 1);
    for(int i = 0; i < bitsToCopy; i++) {
      long composerTest = input;
      if( (composerTest & loper) != 0) BitUtils.setBit(data, position); // assumes bits are normalized to "0"
      loper >>>= 1;
      position++;
    }
    // Returns the next bit position after the field, so calls can chain one field after another.
    return position;
  }

  public static short readShort(byte[] data, int position, int bitsToCopy) {
    if(bitsToCopy > 16) throw new IllegalArgumentException("Trying to copy " + bitsToCopy + " into a short (16-bit)");
    short returner = 0;
    // A null array reads as zero instead of throwing.
    if(data != null) {
      int loper = 1;
      loper = loper << (bitsToCopy - 1);
      for(int i = 0; i < bitsToCopy; i++) {
        int testBit = BitUtils.readBit(data, position);
        if(testBit > 0) {
          returner |= loper;
        }
        position++;
        loper = (short) (loper >>> 1);
      }
    }
    return returner;
  }

  public static int readInt(byte[] data, int position, int bitsToCopy) {
    if(bitsToCopy > 32) throw new IllegalArgumentException("Trying to copy " + bitsToCopy + " into a int (32-bit)");
    int returner = 0;
    if(data != null) {
      int loper = 1;
      loper = (int) (loper << (bitsToCopy - 1));
      // Example: with data[0] = 0x1A (00011010), readInt(data, 3, 4) reads bits 1, 1, 0, 1 and
      // returns 13.
      for(int i = 0; i < bitsToCopy; i++) {
        int testBit = BitUtils.readBit(data, position);
        if(testBit > 0) {
          returner |= loper;
        }
        position++;
        loper >>>= 1;
      }
    }
    return returner;
  }

  public static long readLong(byte[] data, int position, int bitsToCopy) {
    if(bitsToCopy > 64) throw new IllegalArgumentException("Trying to copy " + bitsToCopy + " into a long (64-bit)");
    long returner = 0;
    if(data != null) {
      long loper = 1;
      loper <<= (bitsToCopy - 1);
      for(int i = 0; i < bitsToCopy; i++) {
        int testBit = BitUtils.readBit(data, position);
        if(testBit > 0) {
          returner |= loper;
        }
        position++;
        loper >>>= 1;
      }
    }
    return returner;
  }

  // returns 0 if the bit is clear, non-zero if it is set
  public static int readBit(byte[] data, int position) {
    int whichBit = position % 8;
    int whichByte = position / 8;
    int shifter = 0x80;
    // The byte cast makes the 0x80 mask negative, so a set bit 0 gives a negative AND result,
    // which the code turns into 1. Other set bits return their positive mask.
    shifter = (byte) (shifter >>> whichBit);
    int returner = data[whichByte] & shifter;
    if(returner < 0) returner = 1;
    return returner;
  }

  public static void setBit(byte[] data, int position) {
    int whichBit = position % 8;
    int whichByte = position / 8;
    int shifter = 0x80;
    shifter = (byte) (shifter >>> whichBit);
    data[whichByte] = (byte) (data[whichByte] | shifter);
  }

  public static byte charToByte(char c) {
    return (byte) (c & 0xFF);
  }

  public static char byteToChar(byte b) {
    return (char) (b & 0xFF);
  }

  public static void dumpBytes(byte[] data) {
    int len = data.length;
    for(int i = 0; i < len; i++) BitUtils.logByte(data, i);
  }

  static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
          '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

  public static String toHex( int b)
  {
     // Masking each nibble means a sign-extended negative byte such as -1 still prints as FF.
     return "" + HEX_DIGITS[(b >> 4) & 0x0F] + HEX_DIGITS[b & 0x0F];
  }

  public static void logByte(byte[] data, int position) {
    char c = byteToChar(data[position]); // ASCII of byte
    String asChar = "";
    if (Character.isLetterOrDigit(c)) { // if mappable
      asChar = " == " + c;
    }
    Logger.getInstance().log("data[" + position + "] = 0x" + toHex((int) data[position]) + asChar);
  }

}
