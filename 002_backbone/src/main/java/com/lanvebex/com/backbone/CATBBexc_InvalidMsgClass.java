/*
 * Reports an invalid message class with a code chosen by the caller; the object form appends the
 * object's class name, has no cause, and needs a non-null object.
 */
package com.lanvebex.com.backbone;

class CATBBexc_InvalidMsgClass extends CATBackboneException {

  CATBBexc_InvalidMsgClass (String aMsgClass, int aMsgError, Exception Ex) {
    super ("Invalid message class  - " + aMsgClass, aMsgError, Ex);
  }

  CATBBexc_InvalidMsgClass (String aMsgClass, int aMsgError, Object objet) {
    super ("Invalid message class - " + aMsgClass + objet.getClass ().getName (), aMsgError, null);
  }

}
