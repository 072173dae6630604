package com.lanvebex.com.backbone;

/**
 * Handler of the messages of a class sent to an application.
 */
public interface CATIMessageReceiver {

  int Reception (CATBBMessage Message);
}
