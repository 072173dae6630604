/*
 * Sets out what a bus connection offers. An application is declared, a message class is declared
 * event-managed and tied to a receiver with associateHandler, then messages go to application
 * classes singly or in sequence. A question flagged Acknowledge gets its answer from
 * getRequestAnswer.
 */
package com.lanvebex.com.backbone;

import java.io.IOException;

/**
 * A connection to a bus: declares applications, sends messages to application classes and hands
 * the messages received to their receivers.
 */
public interface CATICommunicator {

  void flush () throws IOException;

  void declare (String v5app) throws CATBackboneException;

  void declare (String v5app, int v5appTypes) throws CATBackboneException;

  void declareEventManaged (String fullName) throws CATBackboneException;

  void associateHandler (String V5Applic, String msgClassFullName, CATIMessageReceiver rcv) throws CATBackboneException;

  void sendRequest (CATBBMessage msg) throws CATBackboneException;

  void sendRequest (String appClass, CATBBMessage msg) throws CATBackboneException;

  void sendRequestsSequence (String appClass, int num, CATBBMessage msg[]) throws CATBackboneException;

  CATBBMessage getRequestAnswer (CATBBMessage question) throws CATBackboneException;

  int waitForPort () throws IOException;

  void disconnect () throws CATBackboneException;

  /**
   * Waits at most timeoutMs for the bus; callers treat 1 as declared.
   */
  int isDeclared (String v5Application, long timeoutMs) throws CATBackboneException;
}
