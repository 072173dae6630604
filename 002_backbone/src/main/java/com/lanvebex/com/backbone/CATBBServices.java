package com.lanvebex.com.backbone;

class CATBBServices {

  /**
   * @return the jumper that runs Reception on the AWT event thread
   */
  static CATIMainThreadJumper GetJumper () {
    return new CATBBAWTJumper ();
  }
}
