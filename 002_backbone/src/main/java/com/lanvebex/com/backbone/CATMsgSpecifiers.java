package com.lanvebex.com.backbone;

/**
 * Flags of a message, carried in its header; a message keeps every flag set on it.
 */
public class CATMsgSpecifiers {
  /** a question: the answer comes back through getRequestAnswer */
  public static final int Acknowledge        = 1;
  /** answered by the bus itself */
  public static final int Reflexive          = 2;
  public static final int MultipleFirstPart  = 4;
  public static final int MultipleMiddlePart = 8;
  public static final int MultipleEndingPart = 16;
}
