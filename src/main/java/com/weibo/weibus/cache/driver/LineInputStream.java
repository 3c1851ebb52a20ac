/*
 * Declares a stream contract for reading text lines, clearing the end of a line, and reading raw
 * bytes into a buffer.
 */
package com.weibo.weibus.cache.driver;

import java.io.IOException;

public interface LineInputStream {
  public String readLine() throws IOException;

  public void clearEOL() throws IOException;

  public int read(byte[] buf) throws IOException;
}
