package com.lanvebex.com.backbone;

public class CATMessageClass {
  /** the class of the message that declares an application to the bus */
  public static final String InitialisationMsg = "CATBB_Initialisation";
}
