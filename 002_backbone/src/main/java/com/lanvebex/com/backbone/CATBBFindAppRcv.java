/*
 * Waits for the reply to a FindByTrader query: Reception sets the status and notifies one thread
 * blocked in Wait, which then reads GetAppStatus. Reset puts the status back to -1 before the
 * receiver is reused, and a wait that times out also leaves it at -1.
 */
package com.lanvebex.com.backbone;

/**
 * This class represents the receiver which will get the answer for the
 * message sent by the Application to FindByTrader.
 * 
 */
class CATBBFindAppRcv implements CATIMessageReceiver {

  /**
   * -1 means no reply yet or an unrecognised reply class, 0 means nobody answered, and 1 means the
   * application is declared.
   */
  private int _IsDeclared = -1;  

  CATBBFindAppRcv () {
    _IsDeclared= -1; 
  }

  void Reset () {
    _IsDeclared= -1; 
  }

  public int Reception (CATBBMessage Message) {
    
    if ( CATBackboneEnv.debugLevel >= 5 ) System.out.println("Message recu  : "+Message._MessageClass);

    if(Message._MessageClass.equals("CATBBNoAnswer"))
    {
      _IsDeclared = 0 ;
    }else if(Message._MessageClass.equals("CATBB_IsDeclared"))
    {
      _IsDeclared = 1 ;
    }

    UnlockWait();

    return(0);
  }

  public int GetAppStatus () {
    return(_IsDeclared);
  }
  
  public synchronized void Wait(long timeout) {
    try {
      wait(timeout);
    }
    catch (InterruptedException e) {
      if ( CATBackboneEnv.debugLevel >= 5 ) System.out.println("InterruptedException in Wait");
      Thread.currentThread().interrupt();
    }    
  }
  
  public synchronized void UnlockWait() {
     notify();
  }

}
