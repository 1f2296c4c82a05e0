/*
 * An OutputStream that throws away all written data and only adds up the byte count, which
 * getCount returns.
 */
package stream;

import java.io.OutputStream;

final class ByteCounter extends OutputStream {
  private long count = 0;

  long getCount() {
    return count;
  }

  @Override
  public void write(int b) {
    count++;
  }

  @Override
  public void write(byte b [ ]) {
    count += b.length;
  }

  @Override
  public void write(byte b[], int off, int len) {
    // Same bounds rules as OutputStream.write; the off + len < 0 test catches int overflow.
    if ((off < 0) || (off > b.length) || (len < 0) ||
        ((off + len) > b.length) || ((off + len) < 0)) {
      throw new IndexOutOfBoundsException();
    }
    count += len;
  }
}
