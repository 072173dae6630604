/*
 * An internal-error backbone exception with a fixed message and no cause.
 */
package com.lanvebex.com.backbone;

class CATBBexc_NotYetImplemented extends CATBackboneException {

  CATBBexc_NotYetImplemented () {
    super ("Not yet implemented", S_InternalError, null);
  }
}
