package com.lanvebex.com.backbone;

class CATBBexc_InvalidMsgClass extends CATBackboneException {

  CATBBexc_InvalidMsgClass (String aMsgCalss, int aMsgError, Exception Ex) {
    super ("Invalid message class  - " + aMsgCalss, aMsgError, Ex);
  }

  CATBBexc_InvalidMsgClass (String aMsgCalss, int aMsgError, Object objet) {
    // objet must not be null, since getClass is called on it.
    super ("Invalid message class - " + aMsgCalss + objet.getClass ().getName (), aMsgError, null);
  }

}
