/*
 * Stores and fetches values on one server that speaks the memcached text protocol, given as
 * "host:port". init must run after the setters and before any call, because it builds the pool;
 * before that the pool is null and each call fails into its catch branch. Every request borrows a
 * connection, gives it back after a complete reply, and invalidates it on any failure. A value's
 * type index and gzip bit travel in the item's flags. Failures are logged, passed to errorHandler
 * when one is set, and turned into null or false.
 */
package com.weibo.weibus.cache.driver;

import com.weibo.weibus.utils.WeibusLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.pool.BasePoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

/**
 * Client of one server that speaks the memcached text protocol, over a pool of connections.
 */
public class VikaCacheClient extends MemCachedClient {
  private static final int SOCKET_TIMEOUT = 3000;
  private static final byte[] CRLF = "\r\n".getBytes(StandardCharsets.UTF_8);

  /**
   * The lowest flag bit marks gzipped bytes; the bits above it hold the value's index here.
   */
  private static final int F_COMPRESSED = 1;
  /**
   * The index in this array is stored in the flags, so reordering it changes how items already on
   * the server decode; for example a Long is index 4, giving flags 8, or 9 when gzipped.
   */
  private static final Class<?>[] VALUE_TYPES = { String.class, byte[].class, Object.class,
      Integer.class, Long.class, Short.class, Byte.class, Float.class, Double.class,
      Boolean.class, Character.class };
  private static final int TYPE_STRING = 0;
  private static final int TYPE_BYTES = 1;
  private static final int TYPE_SERIALIZED = 2;
  private static final int TYPE_CHARACTER = 10;

  private int minSpareConnections;
  private int maxSpareConnections;
  private boolean compressEnable;
  private boolean primitiveAsString;
  private String serverPort;
  private GenericObjectPool pool;

  /**
   * Builds the pool and opens minSpareConnections connections at once.
   */
  public void init() {
    // lastIndexOf keeps colons inside the host. A value with no colon makes substring(0, -1) throw
    // here, outside the try, so init itself fails.
    final String host = serverPort.substring(0, serverPort.lastIndexOf(':'));
    final int port = Integer.parseInt(serverPort.substring(serverPort.lastIndexOf(':') + 1));
    GenericObjectPool.Config config = new GenericObjectPool.Config();
    config.maxActive = -1;
    config.minIdle = minSpareConnections;
    config.maxIdle = maxSpareConnections;
    pool = new GenericObjectPool(new BasePoolableObjectFactory() {
      @Override
      public Object makeObject() throws Exception {
        return new Connection(host, port);
      }

      @Override
      public void destroyObject(Object obj) throws Exception {
        ((Connection) obj).socket.close();
      }
    }, config);
    // A failed prefill is only logged and reported; the pool already exists, so later borrows try
    // to connect again.
    try {
      for (int i = 0; i < minSpareConnections; i++) {
        pool.addObject();
      }
    } catch (Exception e) {
      WeibusLogger.error("[weibus cache] init connections failed, server=" + serverPort, e);
      if (errorHandler != null) {
        errorHandler.handleErrorOnInit(this, e);
      }
    }
  }

  /**
   * Null means either no value under the key or a failure, and the caller cannot tell the two
   * apart.
   */
  public Object get(String key) {
    Map.Entry<String, Object> entry = retrieve("get", key);
    return entry == null ? null : entry.getValue();
  }

  /**
   * The entry's key is the one the server sent back, which may carry more than the key asked
   * for.
   */
  public Map.Entry<String, Object> iget(String key) {
    return retrieve("iget", key);
  }

  /**
   * Sends "<command> <key>" and accepts either END alone, which is a miss, or one VALUE block
   * followed by END. For "VALUE k 8 2" two bytes such as "12" are read, flags 8 give type 4, and
   * the value is Long.valueOf("12"). A second VALUE block counts as an unexpected reply.
   */
  private Map.Entry<String, Object> retrieve(String command, String key) {
    Connection conn = null;
    try {
      conn = (Connection) pool.borrowObject();
      conn.write(command + " " + key + "\r\n", null);
      Map.Entry<String, Object> entry = null;
      String line = conn.readLine();
      if (line.startsWith("VALUE ")) {
        // VALUE <key> <flags> <bytes>
        String[] parts = line.split(" ");
        // The byte count decides how much to read, because the payload itself may contain CR or
        // LF.
        byte[] data = new byte[Integer.parseInt(parts[3])];
        conn.read(data);
        // Drops the CRLF after the payload so that the next readLine sees END.
        conn.clearEOL();
        entry = new AbstractMap.SimpleEntry<String, Object>(parts[1],
            decode(data, Integer.parseInt(parts[2])));
        line = conn.readLine();
      }
      if (!line.equals("END")) {
        throw new IOException("unexpected reply: " + line);
      }
      pool.returnObject(conn);
      return entry;
    } catch (Exception e) {
      // The stream may still hold unread bytes of this reply, so the connection is destroyed
      // rather than returned; conn is null when borrowing itself failed.
      invalidate(conn);
      WeibusLogger.error("[weibus cache] " + command + " failed, key=" + key + ", server=" + serverPort, e);
      if (errorHandler != null) {
        errorHandler.handleErrorOnGet(this, e, key);
      }
      return null;
    }
  }

  /**
   * Encodes before borrowing, so an encoding failure leaves conn null. set("k", 5) is serialized
   * with flags 4 by default, or stored as "5" with flags 6 when primitiveAsString is on. Any reply
   * other than STORED gives false but keeps the connection.
   */
  public boolean set(String key, Object value) {
    Connection conn = null;
    try {
      int type = typeOf(value);
      byte[] data = encode(value, type);
      int flags = type << 1;
      if (compressEnable) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(data);
        // close writes the gzip trailer; taking the bytes before it would give a truncated stream.
        gzip.close();
        data = bytes.toByteArray();
        flags |= F_COMPRESSED;
      }
      conn = (Connection) pool.borrowObject();
      conn.write("set " + key + " " + flags + " 0 " + data.length + "\r\n", data);
      boolean isStored = conn.readLine().equals("STORED");
      pool.returnObject(conn);
      return isStored;
    } catch (Exception e) {
      invalidate(conn);
      WeibusLogger.error("[weibus cache] set failed, key=" + key + ", server=" + serverPort, e);
      if (errorHandler != null) {
        errorHandler.handleErrorOnSet(this, e, key);
      }
      return false;
    }
  }

  private void invalidate(Connection conn) {
    if (conn != null) {
      try {
        pool.invalidateObject(conn);
      } catch (Exception e) {
        WeibusLogger.warn("[weibus cache] drop connection failed, server=" + serverPort, e);
      }
    }
  }

  /**
   * Returns the first matching index and skips Object, which every value matches. String and
   * byte[] always keep their own index, and boxed primitives do so only when primitiveAsString is
   * on. Everything else, null included, is serialized.
   */
  private int typeOf(Object value) {
    for (int i = 0; i < VALUE_TYPES.length; i++) {
      if (i != TYPE_SERIALIZED && VALUE_TYPES[i].isInstance(value)
          && (i <= TYPE_BYTES || primitiveAsString)) {
        return i;
      }
    }
    return TYPE_SERIALIZED;
  }

  private static byte[] encode(Object value, int type) throws IOException {
    if (type == TYPE_BYTES) {
      return (byte[]) value;
    } else if (type == TYPE_SERIALIZED) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bytes);
      out.writeObject(value);
      out.close();
      return bytes.toByteArray();
    }
    return String.valueOf(value).getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Gunzips first when bit 0 is set, then takes the type from the remaining bits; flags 21 mean a
   * gzipped Character. Character has no valueOf(String), hence charAt(0). An empty text or an
   * index beyond VALUE_TYPES throws, and retrieve turns that into null.
   */
  private static Object decode(byte[] data, int flags) throws Exception {
    if ((flags & F_COMPRESSED) != 0) {
      data = readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
    }
    int type = flags >> 1;
    if (type == TYPE_BYTES) {
      return data;
    } else if (type == TYPE_SERIALIZED) {
      return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
    }
    String text = new String(data, StandardCharsets.UTF_8);
    if (type == TYPE_STRING) {
      return text;
    } else if (type == TYPE_CHARACTER) {
      return text.charAt(0);
    }
    return VALUE_TYPES[type].getMethod("valueOf", String.class).invoke(null, text);
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n = in.read(buf); n > 0; n = in.read(buf)) {
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  public void setMinSpareConnections(int minSpareConnections) {
    this.minSpareConnections = minSpareConnections;
  }

  public void setMaxSpareConnections(int maxSpareConnections) {
    this.maxSpareConnections = maxSpareConnections;
  }

  /**
   * Only set looks at this; decode follows each item's own flag bit, so gzipped items still read
   * back when it is off.
   */
  public void setCompressEnable(boolean compressEnable) {
    this.compressEnable = compressEnable;
  }

  public void setPrimitiveAsString(boolean primitiveAsString) {
    this.primitiveAsString = primitiveAsString;
  }

  /**
   * The server as "host:port".
   */
  public void setServerPort(String serverPort) {
    this.serverPort = serverPort;
  }

  /**
   * One pooled connection to the server.
   */
  private static class Connection implements LineInputStream {
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    /**
     * The same 3-second limit applies to connecting and to each read. A timed-out read ends in the
     * request's catch branch, which drops the connection.
     */
    Connection(String host, int port) throws IOException {
      socket = new Socket();
      socket.connect(new InetSocketAddress(host, port), SOCKET_TIMEOUT);
      socket.setSoTimeout(SOCKET_TIMEOUT);
      in = new BufferedInputStream(socket.getInputStream());
      out = new BufferedOutputStream(socket.getOutputStream());
    }

    /**
     * A payload goes out in the same flush as its command line, followed by CRLF; retrieve passes
     * null because its commands carry no block.
     */
    void write(String line, byte[] data) throws IOException {
      out.write(line.getBytes(StandardCharsets.UTF_8));
      if (data != null) {
        out.write(data);
        out.write(CRLF);
      }
      out.flush();
    }

    @Override
    public String readLine() throws IOException {
      ByteArrayOutputStream line = new ByteArrayOutputStream();
      for (int b = in.read(); b != '\n'; b = in.read()) {
        if (b < 0) {
          throw new EOFException("connection closed by server");
        }
        if (b != '\r') {
          line.write(b);
        }
      }
      return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    @Override
    public void clearEOL() throws IOException {
      readLine();
    }

    @Override
    public int read(byte[] buf) throws IOException {
      int count = 0;
      while (count < buf.length) {
        int n = in.read(buf, count, buf.length - count);
        if (n < 0) {
          throw new EOFException("connection closed by server");
        }
        count += n;
      }
      return count;
    }
  }
}
