package com.weibo.weibus.cache.driver;

/**
 * A cache client whose failures go to an ErrorHandler when one is set.
 */
public abstract class MemCachedClient {
  /**
   * May be null; failures are then only logged.
   */
  protected ErrorHandler errorHandler;

  public void setErrorHandler(ErrorHandler errorHandler) {
    this.errorHandler = errorHandler;
  }
}
