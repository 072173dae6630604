/*
 * Signals an unreachable bus: given only a host, the host name is the message under
 * S_HostNotFound, and given a port, a text message is used under S_BusNotFound.
 */
package com.lanvebex.com.backbone;

class CATBBexc_BusNotFound extends CATBackboneException {
 
  CATBBexc_BusNotFound (String hostname, Exception Ex)  {
    super (hostname, S_HostNotFound, Ex);
  }

  CATBBexc_BusNotFound (String serviceName, int num, Exception Ex)  {
    super ("Unable to find Backbone Bus on  host :"+serviceName+" and port :"+num, S_BusNotFound, Ex);
  }

  CATBBexc_BusNotFound (int num, Exception Ex)  {
    super ("Unable to find Backbone Bus on  local host  on port :"+num, S_BusNotFound, Ex);
  }
}
