package com.lanvebex.com.backbone;

/**
 * Raised by the backbone; it carries an error code and the exception that caused it, if any.
 */
public class CATBackboneException extends Exception {

  static final int S_InternalError  = 1;
  static final int S_BusNotFound    = 2;
  static final int S_HostNotFound   = 3;
  static final int S_UserEntryErr   = 4;
  static final int S_TimeoutNoReply = 5;

  private final int _ErrorCode;
  private final Exception _OriginalException;

  CATBackboneException (String message, int errorCode, Exception originalException) {
    super (message, originalException);
    _ErrorCode = errorCode;
    _OriginalException = originalException;
  }

  public Exception getOriginalException () {
    return _OriginalException;
  }
}
