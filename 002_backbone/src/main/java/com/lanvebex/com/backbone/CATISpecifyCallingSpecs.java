package com.lanvebex.com.backbone;

/**
 * Implemented by a receiver that says on which thread its Reception must run.
 */
public interface CATISpecifyCallingSpecs {

  /**
   * @return true when Reception must run on the main (AWT event) thread
   */
  boolean CallOnlyInMainThread ();
}
