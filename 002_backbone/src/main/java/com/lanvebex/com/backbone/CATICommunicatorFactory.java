/*
 * Hands out communicators. The no-argument getConnection reaches the default bus, and a descriptor
 * from generateBusDescriptor reaches a private bus. setBackbonePorts sets the ports looked at, and
 * setBackboneRS sets the command that starts a bus.
 */
package com.lanvebex.com.backbone;

import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Hands out communicators on the default bus or on private buses.
 */
public interface CATICommunicatorFactory {

  CATICommunicator getConnection (Socket param) throws CATBackboneException;

  CATICommunicator getConnection () throws CATBackboneException;

  CATICommunicator getConnection (CATBusDescriptor iDesc) throws CATBackboneException;

  CATBusDescriptor generateBusDescriptor (String param);

  CATBusDescriptor generateBusDescriptor (String param1, String param2) throws UnknownHostException;

  void setBackbonePorts (int Wkp, int Rep);

  void setBackboneRS (String Cmd);

  void GetEnv ();

  int GetServicesBBPort ();
}
