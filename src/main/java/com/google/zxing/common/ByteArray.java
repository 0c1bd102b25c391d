/*
 * Growable byte buffer whose reads come back unsigned (0 to 255). appendByte grows the backing
 * array through reserve, doubling it with a minimum of 32. The array constructor and the
 * three-argument set replace the backing array outright.
 */
package com.google.zxing.common;

/**
 * A simple, fast array of bytes.
 */
public final class ByteArray {

  private static final int INITIAL_SIZE = 32;

  private byte[] bytes;
  private int size;

  public ByteArray() {
    this.bytes = null;
    size = 0;
  }

  public ByteArray(int size) {
    bytes = new byte[size];
    this.size = size;
  }

  public ByteArray(byte[] byteArray) {
    // Wraps the given array as is, without copying it, so later writes through set show up in the
    // caller's array.
    bytes = byteArray;
    size = byteArray.length;
  }

  public int at(int index) {
    // Masking with 0xff turns a stored byte of -1 into 255.
    return bytes[index] & 0xff;
  }

  public void set(int index, int value) {
    bytes[index] = (byte) value;
  }

  public int size() {
    return size;
  }

  public boolean isEmpty() {
    return size == 0;
  }

  public void appendByte(int value) {
    if (size == 0 || size >= bytes.length) {
      // Example: after the empty constructor, size is 0 and reserve(32) allocates 32 slots. At
      // size 32 with 32 slots, it reserves 64. When size is 0, reserve keeps any existing array
      // that is already large enough.
      int newSize = Math.max(INITIAL_SIZE, size << 1);
      reserve(newSize);
    }
    bytes[size] = (byte) value;
    size++;
  }

  public void reserve(int capacity) {
    if (bytes == null || bytes.length < capacity) {
      byte[] newArray = new byte[capacity];
      if (bytes != null) {
        System.arraycopy(bytes, 0, newArray, 0, bytes.length);
      }
      bytes = newArray;
    }
  }

  public void set(byte[] source, int offset, int count) {
    bytes = new byte[count];
    size = count;
    for (int x = 0; x < count; x++) {
      bytes[x] = source[offset + x];
    }
  }

}
