/*
 * Records the scores for one pairing `p`. It does this by creating or updating a Game record for
 * each side and then saving the pairing, and it reports the outcome through a string callback.
 * saveTeamResults and saveResults follow the same chain. Side one's game is handled first: it is
 * created when the pairing has none and updated otherwise. Side two's game follows, and then `p`
 * is marked done, given its game references and saved asynchronously. Each step starts only inside
 * the previous step's callback, so the pairing is saved only after the game writes before it have
 * returned.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;

import java.util.HashMap;

public class ScoreFragment extends DialogFragment {
  
  /**
   * The pairing being scored. It must be set before either save method runs, because both read it
   * without a null check.
   */
  public Pairing p;
  
  public boolean teamScoring;
  
  public ProgressDialog progress;
  
  public OnFragmentInteractionListener mListener;
  
  /**
   * DialogFragment subclasses need a public no-argument constructor so the framework can recreate
   * them.
   */
  public ScoreFragment() {
    // Required empty public constructor
  }
  
  /**
   * Saves team scores: data1 goes to teamPlayer1's game and data2 to teamPlayer2's. The existing
   * games are captured in g1 and g2 on entry, so they alone decide which branch runs. The method
   * acts only when teamPlayer1 is set.
   */
  public void saveTeamResults(HashMap data1, HashMap data2, BCPStringCallback<String> callback) {
    Game g1 = p.player1Game;
    Game g2 = p.player2Game;
    if (p.teamPlayer1 != null) {
      // Side one has no game yet, so one is created. Side two is handled inside the create
      // callback, so it never starts before side one's game exists.
      if (g1 == null) {
        Game.createNewTeamGameWithPairing(p, data1, p.teamPlayer1, new BCPGameCallback<Game>() {
          @Override
          public void done(Game newGame1, Exception e) {
            // A failed create ends the chain here, and `p` is neither marked done nor saved.
            if (e != null) {
              callback.done("status", e);
              return;
            }
            // Side two takes one of three paths: create a game when the second team player has
            // none, update the existing one, or skip side two when there is no second team player.
            if (p.teamPlayer2 != null && g2 == null) {
              Game.createNewTeamGameWithPairing(p, data2, p.teamPlayer2, new BCPGameCallback<Game>() {
                @Override
                public void done(Game newGame2, Exception e) {
                  if (e == null) {
                    // The fields on `p` are set only after both creates succeed, so a failure
                    // leaves its game references as they were.
                    p.isDone = true;
                    p.player1Game = newGame1;
                    p.player2Game = newGame2;
                    // This path forwards the pairing save's own result string, while most other
                    // paths report the fixed string "status".
                    p.saveAsync(new BCPStringCallback<String>() {
                      @Override
                      public void done(String result, Exception error) {
                        callback.done(result, error);
                      }
                    });
                  } else {
                    callback.done("status", e);
                  }
                }
              });
            } else if (p.teamPlayer2 != null) {
              // Side two already has a game, so it is updated with data2 and then saved on its own
              // before the pairing is saved.
              g2.updateWithDataTeam(data2, new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception errorUpdate1) {
                  g2.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(String result, Exception errorSave) {
                      // The pairing is written only when g2's save reports no error; otherwise
                      // that save error is passed to the callback.
                      if (errorSave == null) {
                        p.isDone = true;
                        p.player1Game = newGame1;
                        p.player2Game = g2;
                        p.saveAsync(new BCPStringCallback<String>() {
                          @Override
                          public void done(String result, Exception errorSavePairing) {
                            callback.done("status", errorSavePairing);
                          }
                        });
                      } else {
                        callback.done("status", errorSave);
                      }
                    }
                  });
                }
              });
            } else {
              // There is no second team player, so only player1Game is set, and player2Game keeps
              // whatever `p` already held.
              p.isDone = true;
              p.player1Game = newGame1;
              p.saveAsync(new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception error) {
                  callback.done(result, error);
                }
              });
            }
          }
        });
      } else {
        // Side one already has a game, so it is updated in place with data1, and the same Game
        // object stays referenced by `p`.
        g1.updateWithDataTeam(data1, new BCPStringCallback<String>() {
          @Override
          public void done(String result, Exception errorUpdate1) {
            // A failed update of side one stops before side two is touched.
            if (errorUpdate1 != null) {
              callback.done("status", errorUpdate1);
              return;
            }
            Game newGame1 = g1;
            // The same three-way choice for side two as in the create path above.
            if (p.teamPlayer2 != null && g2 == null) {
              Game.createNewTeamGameWithPairing(p, data2, p.teamPlayer2, new BCPGameCallback<Game>() {
                @Override
                public void done(Game newGame2, Exception e) {
                  if (e == null) {
                    p.isDone = true;
                    p.player1Game = g1;
                    p.player2Game = newGame2;
                    p.saveAsync(new BCPStringCallback<String>() {
                      @Override
                      public void done(String result, Exception errorSavePairing) {
                        callback.done("status", errorSavePairing);
                      }
                    });
                  } else {
                    callback.done("status", e);
                  }
                }
              });
            } else if (p.teamPlayer2 != null) {
              g2.updateWithDataTeam(data2, new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception errorUpdate1) {
                  Game newGame2 = g2;
                  // `p` is marked done and saved only when the update of g2 reports no error.
                  if (errorUpdate1 == null) {
                    p.isDone = true;
                    p.player1Game = g1;
                    p.player2Game = newGame2;
                    p.saveAsync(new BCPStringCallback<String>() {
                      @Override
                      public void done(String result, Exception errorSavePairing) {
                        callback.done("status", errorSavePairing);
                      }
                    });
                  } else {
                    callback.done("status", errorUpdate1);
                  }
                }
              });
            } else {
              // There is no second team player, so only side one's game is assigned before the
              // pairing is saved.
              p.isDone = true;
              p.player1Game = newGame1;
              p.saveAsync(new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception error) {
                  callback.done("status", error);
                }
              });
            }
          }
        });
      }
    }
  }
  
  /**
   * Runs the same chain as saveTeamResults for individual players, using player1 and player2 with
   * the non-team Game calls. It also handles a pairing whose player1 is null but whose player2 is
   * set; in that case only side two is written.
   */
  public void saveResults(HashMap data1, HashMap data2, BCPStringCallback<String> callback) {
    Game g1 = p.player1Game;
    Game g2 = p.player2Game;
    if (p.player1 != null) {
      if (g1 == null) {
        Game.createNewGameWithPairing(p, data1, p.player1, new BCPGameCallback<Game>() {
          @Override
          public void done(Game newGame1, Exception e) {
            // A failed create of side one reports the error, and side two and the pairing are left
            // untouched.
            if (e != null) {
              callback.done("status", e);
              return;
            }
            // Side two is created when player2 has no game, updated when it has one, and skipped
            // when there is no player2.
            if (p.player2 != null && g2 == null) {
              Game.createNewGameWithPairing(p, data2, p.player2, new BCPGameCallback<Game>() {
                @Override
                public void done(Game newGame2, Exception e) {
                  if (e == null) {
                    p.isDone = true;
                    p.player1Game = newGame1;
                    p.player2Game = newGame2;
                    p.saveAsync(new BCPStringCallback<String>() {
                      @Override
                      public void done(String result, Exception error) {
                        callback.done(result, error);
                      }
                    });
                  } else {
                    callback.done("status", e);
                  }
                }
              });
            } else if (p.player2 != null) {
              // The existing game for side two is updated with data2 and saved on its own; the
              // pairing follows only if that save succeeds.
              g2.updateWithData(data2, new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception errorUpdate1) {
                  g2.saveAsync(new BCPStringCallback<String>() {
                    @Override
                    public void done(String result, Exception errorSave) {
                      Game newGame2 = g2;
                      if (errorSave == null) {
                        p.isDone = true;
                        p.player1Game = newGame1;
                        p.player2Game = newGame2;
                        p.saveAsync(new BCPStringCallback<String>() {
                          @Override
                          public void done(String result, Exception errorSavePairing) {
                            callback.done("status", errorSavePairing);
                          }
                        });
                      } else {
                        callback.done("status", errorSave);
                      }
                    }
                  });
                }
              });
            } else {
              // There is no player2, so only player1Game is set before saving.
              p.isDone = true;
              p.player1Game = newGame1;
              p.saveAsync(new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception error) {
                  callback.done(result, error);
                }
              });
            }
          }
        });
      } else {
        // Side one already has a game, so it is updated with data1; an error here ends the chain
        // before side two.
        g1.updateWithData(data1, new BCPStringCallback<String>() {
          @Override
          public void done(String result, Exception errorUpdate1) {
            if (errorUpdate1 != null) {
              callback.done("status", errorUpdate1);
              return;
            }
            Game newGame1 = g1;
            // Side two takes the same three paths as in the create branch above.
            if (p.player2 != null && g2 == null) {
              Game.createNewGameWithPairing(p, data2, p.player2, new BCPGameCallback<Game>() {
                @Override
                public void done(Game newGame2, Exception e) {
                  if (e == null) {
                    p.isDone = true;
                    p.player1Game = g1;
                    p.player2Game = newGame2;
                    p.saveAsync(new BCPStringCallback<String>() {
                      @Override
                      public void done(String result, Exception errorSavePairing) {
                        callback.done("status", errorSavePairing);
                      }
                    });
                  } else {
                    callback.done("status", e);
                  }
                }
              });
            } else if (p.player2 != null) {
              // The existing side-two game is updated, and the pairing is saved only when that
              // update reports no error.
              g2.updateWithData(data2, new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception errorUpdate1) {
                  Game newGame2 = g2;
                  if (errorUpdate1 == null) {
                    p.isDone = true;
                    p.player1Game = g1;
                    p.player2Game = newGame2;
                    p.saveAsync(new BCPStringCallback<String>() {
                      @Override
                      public void done(String result, Exception errorSavePairing) {
                        callback.done("status", errorSavePairing);
                      }
                    });
                  } else {
                    callback.done("status", errorUpdate1);
                  }
                }
              });
            } else {
              p.isDone = true;
              p.player1Game = newGame1;
              p.saveAsync(new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception error) {
                  callback.done("status", error);
                }
              });
            }
          }
        });
      }
    } else if (p.player2 != null) {
      // There is only a second player, so player2Game alone is created or updated, and player1Game
      // on `p` is left as it was.
      if (g2 == null) {
        Game.createNewGameWithPairing(p, data2, p.player2, new BCPGameCallback<Game>() {
          @Override
          public void done(Game newGame2, Exception e) {
            if (e == null) {
              p.isDone = true;
              p.player2Game = newGame2;
              p.saveAsync(new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception error) {
                  callback.done("status", error);
                }
              });
            } else {
              callback.done("status", e);
            }
          }
        });
      } else if (p.player2 != null) {
        // g2 exists, so it is updated with data2, and `p` is marked done and saved only if the
        // update succeeds.
        g2.updateWithData(data2, new BCPStringCallback<String>() {
          @Override
          public void done(String result, Exception errorUpdate2) {
            Game newGame2 = g2;
            if (errorUpdate2 == null) {
              p.isDone = true;
              p.player2Game = newGame2;
              p.saveAsync(new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception error) {
                  callback.done("status", error);
                }
              });
            } else {
              callback.done("status", errorUpdate2);
            }
          }
        });
      }
    }
  }
  
  /**
   * An interface a host can implement to receive a Uri from this fragment; mListener holds such an
   * implementation.
   */
  public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
  }
}
