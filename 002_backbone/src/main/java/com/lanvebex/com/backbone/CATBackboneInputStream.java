package com.lanvebex.com.backbone;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts what is read through it, so that the reader can skip what a message left of its record.
 */
class CATBackboneInputStream extends FilterInputStream {

  private int _ReadSize = 0;
  private int _ReadLimit = 0;

  CATBackboneInputStream (InputStream in) {
    super (in);
  }

  public int read () throws IOException {
    int c = super.read ();
    if (c >= 0) _ReadSize++;
    return c;
  }

  public int read (byte[] b, int off, int len) throws IOException {
    int n = super.read (b, off, len);
    if (n > 0) _ReadSize += n;
    return n;
  }

  public long skip (long n) throws IOException {
    long skipped = super.skip (n);
    _ReadSize += (int) skipped;
    return skipped;
  }

  /**
   * Sets the length of the record being read, counted from its start. A record whose limit was
   * never reset ended at that limit: what was read beyond it belongs to this one.
   */
  void SetReadLimit (int Limit) {
    if (_ReadLimit > 0) _ReadSize -= _ReadLimit;
    _ReadLimit = Limit;
  }

  int GetUnreadDataLength () {
    return _ReadLimit - _ReadSize;
  }

  void ResetReadLimit () {
    _ReadLimit = 0;
    _ReadSize = 0;
  }
}
