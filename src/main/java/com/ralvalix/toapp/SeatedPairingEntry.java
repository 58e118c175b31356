/*
 * One row of the pairing list: a header row when player is null, or a player row that also refers
 * to its pairing.
 */
package com.ralvalix.toapp;

public class SeatedPairingEntry {
  
  public BCPSeatedPairingListModel pairing;
  
  public BCPSeatedPairingPlayerModel player;
  
  public SeatedPairingEntry(BCPSeatedPairingListModel theP) {
    pairing = theP;
    player = null;
  }
  
  public SeatedPairingEntry(BCPSeatedPairingPlayerModel thePlayer, BCPSeatedPairingListModel theP) {
    pairing = theP;
    player = thePlayer;
  }
}
