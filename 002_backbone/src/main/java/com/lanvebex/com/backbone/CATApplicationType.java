package com.lanvebex.com.backbone;

public class CATApplicationType {
  /** an application of the first version: its messages carry version 1 */
  public static final int CATV1App = 1;
}
