package com.lanvebex.com.backbone;

/**
 * Hands a message to its receiver on the main thread.
 */
interface CATIMainThreadJumper {

  void Jump (CATBBMessage m, CATIMessageReceiver rec);
}
