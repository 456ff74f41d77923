/*
 * Reads unsigned bytes and big-endian 32-bit ints in order from a byte array, with pos moving past
 * each byte it consumes.
 */
package unnamed;

public final class ByteReader {

  public ByteReader(byte[] bytes) {
    data = bytes;
    pos = 0;
  }

  public final int readUnsignedByte() {
    return data[pos++] & 0xFF;
  }

  // big-endian
  public final int readInt() {
    return readUnsignedByte() << 24 | readUnsignedByte() << 16 | readUnsignedByte() << 8 | readUnsignedByte();
  }

  byte data[];
  int pos;
}
