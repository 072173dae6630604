package com.lanvebex.com.backbone;

public class CATApplicationClass {
  /** the bus itself, destinator of the messages it serves */
  public static final String CATBBBusClass = "CATBB_Bus";
}
