/*
 * Wraps a bad user entry as S_UserEntryErr, naming the offending object and the message text.
 */
package com.lanvebex.com.backbone;

class CATBBexc_ErrorInUserEntry extends CATBackboneException {

  CATBBexc_ErrorInUserEntry (String sMessage, Object objet, Exception Ex) {
    super ("Error on object " + objet + " in user entry :" + sMessage,
	   S_UserEntryErr, Ex); 
  }

}
