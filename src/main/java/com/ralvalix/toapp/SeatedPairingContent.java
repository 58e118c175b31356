/*
 * Keeps static state shared by a seated-pairings screen. ALL_PAIRINGS holds every loaded pairing,
 * and PAIRINGS holds the flattened header and player rows that a RecyclerView adapter shows.
 * loadFirebasePairings loads the event for eventId and then observes its pairings. Each delivery
 * rebuilds ALL_PAIRINGS, recomputes the highest round and whether every pairing is done, reapplies
 * the filter and updates the fragment. PAIRINGS is filled only by filterPairings, which uses the
 * current round, the text filter and the done-pairings toggle, and refreshes the adapter each
 * time. Call setEventId, setCaller and setFragment before loading, because the callbacks use
 * eventId, caller and frag.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SeatedPairingContent {
  /**
   * The rows the adapter shows: for each visible pairing, one header entry followed by one entry
   * per player.
   */
  public static final List<SeatedPairingEntry> PAIRINGS = new ArrayList<SeatedPairingEntry>();
  
  /**
   * Every pairing from the latest delivery, across all rounds; filterPairings draws from this
   * list.
   */
  public static final List<BCPSeatedPairingListModel> ALL_PAIRINGS = new ArrayList<BCPSeatedPairingListModel>();
  
  /**
   * When true, filterPairings leaves out pairings that are already done.
   */
  public static boolean filteringDonePairings = false;
  
  /**
   * The last text filter applied, reused when the round or the done toggle changes.
   */
  public static String filterString;
  
  public static SeatedPairingFragment frag;
  
  public static FullEvent currentEvent;
  
  public static BCPSeatedPairingListModel toScore;
  
  /**
   * The latest timer map received for the observed round.
   */
  public static HashMap<String, Object> currentTimer;
  
  public static Boolean currentTimerPaused = false;
  
  /**
   * The largest roundNumber in the latest delivery; it is reset to 0 each time.
   */
  public static int highestRound;
  
  private static RecyclerView caller;
  
  private static String eventId;
  
  private static int roundNo;
  
  /**
   * Starts a fresh load for roundNumber. It resets the text filter, shows a dialog, drops the
   * existing pairing observers and empties both lists before requesting the event, so no rows from
   * an earlier load remain.
   */
  public static void loadFirebasePairings(int roundNumber) {
    roundNo = roundNumber;
    filterString = "";
    startLoadingDialog("Loading pairings...");
    BCPSeatedPairingListModel.unobserveAllPairings();
    clearTempPairings();
    clearAllPairings();
    BCPFullEventCallback fullCallback = new BCPFullEventCallback<FullEvent>() {
      @Override
      public void done(FullEvent fullEvent, Exception e) {
        if (fullEvent != null) {
          currentEvent = fullEvent;
          // This observer can be called many times, and each call rebuilds both lists from
          // scratch.
          BCPSeatedPairingListModel.observeForPairings(eventId, new BCPHashMapCallback<HashMap>() {
            @Override
            public void done(HashMap pairings, Exception e) {
              hideLoadingDialog();
              if (e == null) {
                boolean roundDone = true;
                clearAllPairings();
                clearTempPairings();
                highestRound = 0;
                // Each map value is a list of pairings, and all of them are merged into
                // ALL_PAIRINGS. For example, lists holding rounds [1, 2] and [3] leave
                // highestRound at 3.
                Iterator it = pairings.entrySet().iterator();
                while (it.hasNext()) {
                  Map.Entry pair = (Map.Entry) it.next();
                  ArrayList<BCPSeatedPairingListModel> pairingList = (ArrayList) pair.getValue();
                  if (pairingList.size() > 0) {
                    for (int i = 0; i < pairingList.size(); i++) {
                      if (pairingList.get(i).roundNumber > highestRound) {
                        highestRound = pairingList.get(i).roundNumber;
                      }
                      ALL_PAIRINGS.add(pairingList.get(i));
                    }
                  }
                  it.remove(); // avoids a ConcurrentModificationException
                }
                // With no pairings, roundDone stays true and the adapter is told the list is empty.
                if (ALL_PAIRINGS.size() > 0) {
                  roundDone = populatePairingsArray();
                  filterPairings(filterString);
                  caller.getAdapter().notifyDataSetChanged();
                } else {
                  caller.getAdapter().notifyDataSetChanged();
                }
                frag.setupPairingsButton(roundDone, currentEvent.currentRound);
                frag.updateHeader();
              }
            }
          });
          // Timer observation starts right after the pairing observer is set up, without waiting
          // for the first pairing delivery.
          observeTimer(roundNo);
        } else {
          hideLoadingDialog();
        }
      }
    };
    FullEvent.loadEventWithEventId(eventId, fullCallback);
  }
  
  /**
   * Returns true only when every pairing in ALL_PAIRINGS is done, and false for an empty list; for
   * example, done, done and not done gives false. It only reads ALL_PAIRINGS and fills no list.
   */
  public static boolean populatePairingsArray() {
    if (ALL_PAIRINGS.size() == 0) {
      return false;
    }
    boolean allDone = true;
    for (int i = 0; i < ALL_PAIRINGS.size(); i++) {
      
      // Once allDone turns false it stays false for the rest of the loop.
      if (allDone && ALL_PAIRINGS.get(i).isDone) {
        allDone = true;
      } else {
        allDone = false;
      }
    }
    return allDone;
  }
  
  /**
   * Removes all timer observers first, so only this round's timer feeds the fragment; nothing is
   * observed before currentEvent is loaded.
   */
  public static void observeTimer(int roundNumber) {
    FullEvent.unobserveAllTimers();
    if (currentEvent != null) {
      currentEvent.observeTimerForRound(roundNumber, new BCPHashMapCallback<HashMap>() {
        @Override
        public void done(HashMap timer, Exception error) {
          if (error == null) {
            currentTimer = timer;
            // A timer map without "timerPaused" counts as running.
            if (currentTimer.containsKey("timerPaused")) {
              currentTimerPaused = (Boolean) currentTimer.get("timerPaused");
            } else {
              currentTimerPaused = false;
            }
            
            frag.updateTimer(currentTimer);
          }
        }
      });
    }
  }
  
  public static void setFragment(SeatedPairingFragment pairingFrag) {
    frag = pairingFrag;
  }
  
  /**
   * Creates a new ProgressDialog on frag on each call; nothing is shown when no fragment is set.
   */
  public static void startLoadingDialog(String message) {
    if (frag != null) {
      frag.progress = new ProgressDialog(frag.getActivity());
      frag.progress.setTitle("Loading");
      frag.progress.setMessage(message);
      frag.progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
      frag.progress.show();
    }
  }
  
  public static void hideLoadingDialog() {
    if (frag != null && frag.progress != null && frag.progress.isShowing()) {
      frag.progress.dismiss();
    }
  }
  
  public static void setCaller(RecyclerView r) {
    caller = r;
  }
  
  public static int getRoundNo() {
    return roundNo;
  }
  
  public static void setEventId(String toSet) {
    eventId = toSet;
  }
  
  private static void clearTempPairings() {
    PAIRINGS.clear();
  }
  
  private static void clearAllPairings() {
    ALL_PAIRINGS.clear();
  }
  
  /**
   * Moves pairing.player to the seat given as text such as "Seat 3" and then renumbers every seat.
   * For players A, B and C with B moved to "Seat 3", B is removed from index 1, giving A and C,
   * and inserted at index 2, giving A, C and B, named Seat 1 to Seat 3. Any exception, such as a
   * non-numeric seat or an index out of range, goes to the callback with a null result.
   */
  public static void changeSeatNum(Context context, SeatedPairingEntry pairing, String seat, BCPStringCallback callback) {
    try {
      int seatNum = Integer.parseInt(seat.replace("Seat ", ""));
      int removeIndex = 0;
      int c = 0;
      for (BCPSeatedPairingPlayerModel player : pairing.pairing.players) {
        if (player.playerId.equals(pairing.player.playerId)) {
          removeIndex = c;
        }
        c++;
      }
      pairing.pairing.players.remove(removeIndex);
      // seatNum is 1-based, so the list index is seatNum minus 1.
      pairing.pairing.players.add(seatNum - 1, pairing.player);
      c = 1;
      // Seat names are rewritten from list order, so they always run from 1 to the player count
      // without gaps.
      for (BCPSeatedPairingPlayerModel player : pairing.pairing.players) {
        player.seatName = "Seat " + c;
        c++;
      }
      // The list is refreshed before savePlayers runs, so the new order shows while the save is
      // pending.
      filterPairings(filterString);
      caller.getAdapter().notifyDataSetChanged();
      pairing.pairing.savePlayers(context, callback);
    } catch (Exception e) {
      callback.done(null, e);
    }
  }
  
  /**
   * Switching round keeps the current text filter.
   */
  public static void changeRound(int round) {
    roundNo = round;
    filterPairings(filterString);
  }
  
  /**
   * Sets the done toggle and rebuilds the rows with the current text filter.
   */
  public static void filterPairings(boolean filterDone) {
    filteringDonePairings = filterDone;
    filterPairings(filterString);
  }
  
  
  /**
   * Rebuilds PAIRINGS from ALL_PAIRINGS, keeping only pairings of roundNo and leaving out done
   * ones when filteringDonePairings is set. A null or empty filter keeps every such pairing.
   */
  public static void filterPairings(String filter) {
    filterString = filter;
    clearTempPairings();
    if (filter == null || filter.isEmpty()) {
      for (int i = 0; i < ALL_PAIRINGS.size(); i++) {
        if (ALL_PAIRINGS.get(i).roundNumber == roundNo) {
          if (filteringDonePairings) {
            if (!ALL_PAIRINGS.get(i).isDone) {
              PAIRINGS.add(new SeatedPairingEntry(ALL_PAIRINGS.get(i))); // Add the header for the pairing
              for (BCPSeatedPairingPlayerModel p : ALL_PAIRINGS.get(i).players) {
                PAIRINGS.add(new SeatedPairingEntry(p, ALL_PAIRINGS.get(i))); // Add the rows of the pairing
              }
            }
          } else {
            PAIRINGS.add(new SeatedPairingEntry(ALL_PAIRINGS.get(i))); // Add the header for the pairing
            for (BCPSeatedPairingPlayerModel p : ALL_PAIRINGS.get(i).players) {
              PAIRINGS.add(new SeatedPairingEntry(p, ALL_PAIRINGS.get(i))); // Add the rows of the pairing
            }
          }
        }
      }
      
      caller.getAdapter().notifyDataSetChanged();
      
    } else {
      
      // With a text filter, a pairing is kept when any player's searchString contains the
      // lowercased filter. All of that pairing's players are then added, not just the matching
      // one, and null pairings and players are skipped.
      for (int i = 0; i < ALL_PAIRINGS.size(); i++) {
        if (ALL_PAIRINGS.get(i) != null) {
          boolean playerFound = false;
          for (BCPSeatedPairingPlayerModel p : ALL_PAIRINGS.get(i).players) {
            if (p != null) {
              if (p.searchString != null) {
                if (p.searchString.contains(filter.toLowerCase())) {
                  playerFound = true;
                }
              }
            }
          }
          if (playerFound) {
            if (ALL_PAIRINGS.get(i).roundNumber == roundNo) {
              if (filteringDonePairings) {
                if (!ALL_PAIRINGS.get(i).isDone) {
                  PAIRINGS.add(new SeatedPairingEntry(ALL_PAIRINGS.get(i))); // Add the header for the pairing
                  for (BCPSeatedPairingPlayerModel p : ALL_PAIRINGS.get(i).players) {
                    PAIRINGS.add(new SeatedPairingEntry(p, ALL_PAIRINGS.get(i))); // Add the rows of the pairing
                  }
                }
              } else {
                PAIRINGS.add(new SeatedPairingEntry(ALL_PAIRINGS.get(i))); // Add the header for the pairing
                for (BCPSeatedPairingPlayerModel p : ALL_PAIRINGS.get(i).players) {
                  PAIRINGS.add(new SeatedPairingEntry(p, ALL_PAIRINGS.get(i))); // Add the rows of the pairing
                }
              }
            }
          }
        }
      }
      caller.getAdapter().notifyDataSetChanged();
    }
  }
}
