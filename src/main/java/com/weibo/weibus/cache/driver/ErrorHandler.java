/*
 * Declares callbacks for failures during init, single-key get, multi-key get, set, delete, flush
 * and stats on a MemCachedClient. Each callback receives the client and the thrown error, and key
 * operations also receive the key or keys involved.
 */
package com.weibo.weibus.cache.driver;

public interface ErrorHandler {
  public void handleErrorOnInit(MemCachedClient client, Throwable e);

  public void handleErrorOnGet(MemCachedClient client, Throwable e, String cacheKey);

  public void handleErrorOnGet(MemCachedClient client, Throwable e, String[] cacheKeys);

  public void handleErrorOnSet(MemCachedClient client, Throwable e, String cacheKey);

  public void handleErrorOnDelete(MemCachedClient client, Throwable e, String cacheKey);

  public void handleErrorOnFlush(MemCachedClient client, Throwable e);

  public void handleErrorOnStats(MemCachedClient client, Throwable e);
}
