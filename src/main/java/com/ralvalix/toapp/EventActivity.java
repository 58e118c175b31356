/*
 * Hosts the screens of one tournament event: it reads an event id from the launching intent, loads
 * the event, and puts a roster, placings or pairings fragment into R.id.flContent depending on
 * whether the event has not started, has ended or is running. The public static eventId and
 * currentEvent are what the handlers read; each instance keeps its own copy and writes it back in
 * onResume, because opening another event replaces the statics. Most drawer actions first call
 * currentEvent.reloadData and only build their fragment inside the callback, so they use refreshed
 * round and state fields. Tapping a pairing loads the full Pairing and either opens a swap dialog
 * or goes through checkPairingsForScoreCard to a web scoring form. launchPairingScoreForm picks a
 * result dialog by game system code and hands it the pairing through sticky EventBus posts.
 */
package com.ralvalix.toapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * Implements the interaction listeners of the fragments it hosts, so each fragment can call back
 * into this activity. Many of the callbacks below have empty bodies; the ones that act open a new
 * event, a player detail, a placing's profile, the team roster, or a pairing's swap or scoring
 * flow.
 */
public class EventActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, RosterFragment.OnListFragmentInteractionListener, PlayerDetailFragment.OnFragmentInteractionListener, FactionFragment.OnListFragmentInteractionListener, TeamFragment.OnListFragmentInteractionListener, PairingFragment.OnListFragmentInteractionListener, ITCGameResults.OnFragmentInteractionListener, WHResultsFragment.OnFragmentInteractionListener, XWingResultsFragment.OnFragmentInteractionListener, InfinityResultsFragment.OnFragmentInteractionListener, KillTeamResultsFragment.OnFragmentInteractionListener, L5RGameResultsFragment.OnFragmentInteractionListener, BoltActionResultsFragment.OnFragmentInteractionListener, TimerOptionsFragment.OnFragmentInteractionListener, SwapPlayersFragment.OnFragmentInteractionListener, PlacingsFragment.OnListFragmentInteractionListener, LeagueSubmitFragment.OnListFragmentInteractionListener, PodFragment.OnListFragmentInteractionListener, ScoreFragment.OnFragmentInteractionListener, PlayerProfile.OnListFragmentInteractionListener, TeamPairingsAssignmentFragment.OnListFragmentInteractionListener, TeamRosterFragment.OnListFragmentInteractionListener, TeamScoreSubmissionFragment.OnListFragmentInteractionListener, SwapTeamPlayersFragment.OnFragmentInteractionListener, HtmlListFragment.OnFragmentInteractionListener, ShadespireResultsFragment.OnFragmentInteractionListener, AdepticonResultsFragment.OnFragmentInteractionListener, SoftScoreEntryFragment.OnListFragmentInteractionListener, SeatedPairingFragment.OnListFragmentInteractionListener, SeatedPairingScoringFragment.OnListFragmentInteractionListener, TopCutSettingsFragment.OnFragmentInteractionListener, ScoringFormWebFragment.OnFragmentInteractionListener {
    // Static, so it is shared by every EventActivity instance. Opening another event through
    // onListFragmentInteraction(FullEvent) overwrites it until the older activity resumes and
    // restores its own values.
    public static String eventId;
    // Static and assigned only after the asynchronous load succeeds. It stays null until then, so
    // the drawer handlers ignore event selections until the load has finished.
    public static FullEvent currentEvent;
    // This instance's own event, restored into the static fields in onResume.
    private String ownEventId;
    private FullEvent ownEvent;
    // Kept so the sub-event callback in onCreate can reveal the Pods item later. It is assigned
    // near the end of onCreate, after the event load has been started, which is why that callback
    // checks it for null.
    Menu nav_Menu;
    // Created and shown when a reset round is chosen, and dismissed in the innermost reload
    // callback once the reset has finished.
    public ProgressDialog pDialog;
    // Set only when loadAllSubEvents succeeds with at least one entry. Otherwise it stays null,
    // and the Pods drawer item then does nothing.
    private ArrayList<FullEvent> subEvents;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without extras or without an "eventId" key, no load starts and ownEventId stays null.
        // onResume then leaves the static fields as another instance last set them.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null){
            if(bundle.containsKey("eventId")){
                // The static id is written before the load, so it is already set while the event
                // itself is still null.
                eventId = bundle.getString("eventId");
                ownEventId = eventId;
                // Everything that depends on the event happens in this callback. The content
                // container and nav_Menu are only set up by the layout code further down in
                // onCreate.
                FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
                    @Override
                    public void done(FullEvent fullEvent, Exception e) {
                        // On error nothing is shown and currentEvent is not assigned, so the
                        // drawer stays limited to Events and Pods.
                        if (e == null) {
                            currentEvent = fullEvent;
                            ownEvent = fullEvent;
                            setTitle(currentEvent.eventName);
                            //show the roster, placings or pairings depending on the event state
                            if (!currentEvent.started) {
                                try {
                                    RosterFragment roster = RosterFragment.newInstance(1, currentEvent.eventId);
                                    getSupportFragmentManager().beginTransaction().replace(R.id.flContent, roster).commit();
                                } catch (Exception ex) {
                                }
                            } else {
                                // Has the event started? If not, the roster is shown. If it has
                                // ended, the placings are shown. Otherwise the pairings of
                                // currentRound are shown.
                                if (currentEvent.ended) {
                                    try {
                                        boolean eventHasLikesAndDislikes = false;
                                        boolean eventHasWHCustomScore = false;
                                        BCPGameSystem gSys = currentEvent.gameSystem;
                                        if (gSys != null) {
                                            // Only game system code 5 sets the likes and dislikes
                                            // flag. The custom score flag also needs a non-empty
                                            // wer_header. Example: code 5 with wer_header "" gives
                                            // true and false, and any other code gives false and
                                            // false.
                                            if (currentEvent.gameSystem.code == 5) {
                                                eventHasLikesAndDislikes = true;
                                                if (currentEvent.wer_header != null && !(currentEvent.wer_header.equals(""))) {
                                                    eventHasWHCustomScore = true;
                                                }
                                            }
                                        }
                                        // EventActivity.eventId matches currentEvent here, because
                                        // both came from the same id just above.
                                        PlacingsFragment placings =  PlacingsFragment.newInstance(1, EventActivity.eventId, eventHasLikesAndDislikes, eventHasWHCustomScore);
                                        getSupportFragmentManager().beginTransaction().replace(R.id.flContent, placings).commit();
                                    } catch (Exception ex) {
                                    }
                                } else {
                                    try {
                                        // boardGameEvent chooses between the seated and the
                                        // standard pairings fragment. The round goes in as text,
                                        // so currentRound 3 becomes "3".
                                        if (currentEvent.boardGameEvent) {
                                            SeatedPairingFragment pairings =  SeatedPairingFragment.newInstance(1, EventActivity.eventId, String.valueOf(currentEvent.currentRound));
                                            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, pairings).commit();
                                        } else {
                                            PairingFragment pairings =  PairingFragment.newInstance(1, EventActivity.eventId, String.valueOf(currentEvent.currentRound));
                                            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, pairings).commit();
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            // Sub-events are requested only after the main event has loaded. An
                            // error or an empty list leaves subEvents null and the Pods item
                            // hidden.
                            currentEvent.loadAllSubEvents(new BCPArrayCallback<ArrayList>(){
                                @Override
                                public void done(ArrayList object, Exception e) {
                                    if(e == null){
                                        if(object.size() > 0){
                                            subEvents = object;
                                            // Guards the case where this callback fires before
                                            // nav_Menu has been taken from the navigation view.
                                            if(nav_Menu != null){
                                                nav_Menu.findItem(R.id.nav_Pods).setVisible(true);
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }

        setContentView(R.layout.activity_event);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer's open and closed state.
        // syncState makes the icon match the drawer as it is now.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        nav_Menu = navigationView.getMenu();
        // Pods is hidden by default and shown only once sub-events are found.
        nav_Menu.findItem(R.id.nav_Pods).setVisible(false);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // An instance started without an event id never writes the statics. An instance resumed
        // before its load finished writes a null currentEvent, so the drawer stays inert until the
        // load callback assigns it.
        if (ownEventId != null) {
            eventId = ownEventId;
            currentEvent = ownEvent;
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The first back press closes an open drawer. Only the next one pops the fragment back
        // stack or leaves the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action. onCreateOptionsMenu adds no items,
            // so this branch only runs if some other code adds that item.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Until the event has loaded, every item except Events and Pods just closes the drawer.
        // Pods needs no event because it checks subEvents itself.
        if (currentEvent == null && id != R.id.nav_Events && id != R.id.nav_Pods) {
            ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            return true;
        }

        if (id == R.id.nav_SoftScores) {
            // A null or empty softScores list shows a toast instead of the entry screen.
            if (currentEvent.softScores != null && currentEvent.softScores.size() != 0) {
                try {
                    SoftScoreEntryFragment entry = SoftScoreEntryFragment.newInstance(1, currentEvent.eventId);
                    // Drawer-opened screens go on the back stack, so back returns to the previous
                    // screen. The first fragment from onCreate is not added to the back stack.
                    getSupportFragmentManager().beginTransaction().replace(R.id.flContent, entry).addToBackStack("EventActivity").commit();
                } catch (Exception ex) {
                }
            } else {
                Toast.makeText(this, "You do not have soft scores set up for this event.", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_Pods) {
            if (subEvents != null && subEvents.size() != 0) {
                // The list is handed over as a sticky EventBus event. A sticky event stays
                // available to subscribers that register after the post, such as the dialog
                // created just below.
                EventBus.getDefault().postSticky(subEvents);
                FragmentManager fm = getSupportFragmentManager();
                PodFragment podFragment = new PodFragment();
                podFragment.show(fm, "fragment_pod");
            }
        }  else if (id == R.id.nav_Roster) {
            try {
                RosterFragment roster = RosterFragment.newInstance(1, currentEvent.eventId);
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, roster).addToBackStack("EventActivity").commit();
            } catch (Exception ex) {
            }
        } else if (id == R.id.nav_Pairings) {
            launchPairings(true);
        } else if (id == R.id.nav_Placings) {
            //reload the event before showing the placings
            currentEvent.reloadData(new BCPStringCallback<String>() {
                @Override
                public void done(String result, Exception error) {
                    try {
                        boolean eventHasLikesAndDislikes = false;
                        boolean eventHasWHCustomScore = false;
                        BCPGameSystem gSys = currentEvent.gameSystem;
                        if (gSys != null) {
                            if (currentEvent.gameSystem.code == 5) {
                                eventHasLikesAndDislikes = true;
                                if (currentEvent.wer_header != null && !(currentEvent.wer_header.equals(""))) {
                                    eventHasWHCustomScore = true;
                                }
                            }
                        }
                        PlacingsFragment placings =  PlacingsFragment.newInstance(1, EventActivity.eventId, eventHasLikesAndDislikes, eventHasWHCustomScore);
                        getSupportFragmentManager().beginTransaction().replace(R.id.flContent, placings).addToBackStack(null).commit();
                    }
                    catch(Exception error2){

                    }
                }
            });
        } else if (id == R.id.nav_Reset) {
            // The reload comes first so currentRound is up to date before the list of rounds is
            // built.
            currentEvent.reloadData(new BCPStringCallback<String>() {
                @Override
                public void done(String s, Exception e) {
                    //allow one to reset
                    if (currentEvent.currentRound == 0) {
                        Toast.makeText(EventActivity.this, "You cannot reset an event that has not yet started.", Toast.LENGTH_SHORT).show();
                    } else {
                        // One entry per round plus a starting entry. Example: currentRound 3 gives
                        // "Beginning", "Round1", "Round2", "Round3". The tapped index, 0 to 3, is
                        // passed straight to resetTournamentToRound, so 0 picks the beginning.
                        CharSequence rounds[] = new CharSequence[currentEvent.currentRound+1];
                        for (int i = 0; i < currentEvent.currentRound + 1; i++){
                            if (i == 0){
                                rounds[i] = "Beginning";
                            } else {
                                rounds[i] = "Round" + String.valueOf(i);
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(EventActivity.this);
                        builder.setTitle("Reset to which round?");
                        builder.setItems(rounds, new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The dialog cannot be cancelled, so it blocks the screen until
                                // both the reset and the reload that follows have called back.
                                pDialog = new ProgressDialog(EventActivity.this);
                                pDialog.setTitle("Processing");
                                pDialog.setMessage("Resetting Round...");
                                pDialog.setCancelable(false);
                                pDialog.show();
                                // After the reset the event is reloaded, so currentRound reflects
                                // the round that was reset to. The pairings for that round are
                                // shown next.
                                currentEvent.resetTournamentToRound(EventActivity.this, which, new BCPStringCallback<String>() {
                                    @Override
                                    public void done(String s, Exception e) {
                                        currentEvent.reloadData(new BCPStringCallback<String>() {
                                            @Override
                                            public void done(String s, Exception e) {
                                                pDialog.dismiss();
                                                Toast.makeText(EventActivity.this, "Round reset.", Toast.LENGTH_SHORT).show();
                                                // This is the same seated-or-standard choice as in
                                                // launchPairings. Building the fragment and
                                                // committing it are in separate try blocks.
                                                if (currentEvent.boardGameEvent) {
                                                    Fragment fragment = null;
                                                    try {
                                                        fragment = SeatedPairingFragment.newInstance(1, EventActivity.eventId, String.valueOf(currentEvent.currentRound));
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                    try {
                                                        FragmentManager fm = getSupportFragmentManager();
                                                        fm.beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit();
                                                    } catch (Exception ex) {

                                                    }
                                                } else {
                                                    Fragment fragment = null;
                                                    try {
                                                        fragment = PairingFragment.newInstance(1, EventActivity.eventId, String.valueOf(currentEvent.currentRound));
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }
                                                    try {
                                                        FragmentManager fm = getSupportFragmentManager();
                                                        fm.beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit();
                                                    } catch (Exception ex) {

                                                    }
                                                }
                                            }
                                        });
                                    }
                                });

                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
            });
        } else if (id == R.id.nav_Share) {
            // Sharing needs a non-empty url. The shared text is a fixed site prefix followed by
            // that url.
            if (currentEvent.url != null && !currentEvent.url.equals("")) {
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, "https://www.tournament-host.example/event/" + currentEvent.url );
                    sendIntent.setType("text/plain");
                    // If some app can handle the send intent, the user gets a chooser. Otherwise
                    // the intent is started directly, and any exception it throws is caught and
                    // printed.
                    if (sendIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(sendIntent, "Share"));
                    } else {
                        startActivity(sendIntent);
                    }
                }
                catch(Exception exception){
                    exception.printStackTrace();
                }
            }
            else {
                Toast.makeText(this, "Your event does not include a link to share.", Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.nav_Edit) {
            // The id is passed under the same "eventId" key that onCreate reads.
            Intent intent = new Intent(this, EventCreationActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("eventId", currentEvent.eventId);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (id == R.id.nav_MyRegistration) {
            // EventList hosts the user's own registration form, which takes the event id as a
            // sticky String.
            EventBus.getDefault().postSticky(currentEvent.eventId);
            startActivity(new Intent(this, EventList.class).putExtra("playerEdit", true));
        } else if (id == R.id.nav_Events) {
            // EventList starts on top of this activity, which stays on the back stack.
            Intent intent = new Intent(this, EventList.class);
            startActivity(intent);
        }

        // Every branch that does not return early ends here, so the drawer closes even while a
        // reload callback is still pending.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    // Reloads the event and then shows the pairings of its current round. withBackStack decides
    // whether back returns to the previous screen. The drawer passes true. The try covers
    // exceptions raised while starting the reload, such as one from a null currentEvent.
    public void launchPairings(final boolean withBackStack){

        try {
            currentEvent.reloadData(new BCPStringCallback<String>() {
                @Override
                public void done(String s, Exception e) {
                    if (currentEvent.boardGameEvent) {
                        // Uses the static eventId, which matches currentEvent as long as onResume
                        // has restored this instance's values.
                        SeatedPairingFragment fragment = SeatedPairingFragment.newInstance(1, eventId, String.valueOf(currentEvent.currentRound));
                        FragmentManager fm = getSupportFragmentManager();
                        if (withBackStack) {
                            fm.beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit();
                        } else {
                            fm.beginTransaction().replace(R.id.flContent, fragment).commit();
                        }
                    } else {
                        PairingFragment fragment = PairingFragment.newInstance(1, eventId, String.valueOf(currentEvent.currentRound));
                        FragmentManager fm = getSupportFragmentManager();
                        if (withBackStack) {
                            fm.beginTransaction().replace(R.id.flContent, fragment).addToBackStack(null).commit();
                        } else {
                            fm.beginTransaction().replace(R.id.flContent, fragment).commit();
                        }
                    }
                }
            });
        }
        catch(Exception exception){

        }

    }

    @Override
    public void onListFragmentInteraction(FullEvent item) {
        // Opens the tapped event in a new EventActivity. This activity stays underneath and gets
        // its own event back in onResume.
        Intent intent = new Intent(this, EventActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("eventId", item.eventId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onListFragmentInteraction(Player player) {
        // Both branches show the same dialog under the tag "Dialog". A null player passes a null
        // id to newInstance.
        if(player != null) {
            FragmentManager fm = getSupportFragmentManager();
            PlayerDetailFragment playerDetailFragment = PlayerDetailFragment.newInstance(player.playerId);
            playerDetailFragment.show(fm, "Dialog");
        }
        else {
            FragmentManager fm = getSupportFragmentManager();
            PlayerDetailFragment playerDetailFragment = PlayerDetailFragment.newInstance(null);
            playerDetailFragment.show(fm, "Dialog");
        }

    }

    @Override
    public void onListFragmentInteraction(String item) {

    }

    @Override
    public void onListFragmentInteraction(SeatedPairingEntry item) {

    }

    @Override
    public void onListFragmentInteraction(BCPPairingListModel item, final boolean showAction) {
        // act is used for the toasts, because inside the anonymous callback "this" is the
        // callback.
        final EventActivity act = this;
        // The list row holds only an id, so the full Pairing is loaded first. An empty result
        // shows the "not supported" toast, and an error shows the access error toast.
        Pairing.loadPairingWithPairingId(item.pairingId, new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(ArrayList pairingObjects, Exception e) {
                if(e == null){
                    if(pairingObjects.size() > 0) {
                        final Pairing pairing = (Pairing) pairingObjects.get(0);
                        // Always true on this path, so the scorecard flow gets showPlayerA as
                        // true.
                        final Boolean showPlayerA = true;
                        if (showAction) {
                            //swap pairings
                            Intent intent = new Intent(act, SwapPlayersFragment.class);
                            // The pairing is posted sticky before the dialog is created, so the
                            // swap dialog can pick it up when it subscribes.
                            EventBus.getDefault().postSticky(pairing);
                            FragmentManager fm = getSupportFragmentManager();
                            SwapPlayersFragment swapPlayersFragment = new SwapPlayersFragment();
                            swapPlayersFragment.show(fm, "fragment_swap_players");
                        } else {
                            // Taps on a pairing row take the singles path, so isDoubles is false.
                            checkPairingsForScoreCard(item, showPlayerA, pairing, false);
                        }
                    }
                    else{
                        Toast.makeText(act, "This game system is not currently supported.", Toast.LENGTH_LONG).show();
                    }
                }
                else{
                    Toast.makeText(act, "An error has occured accessing this pairing.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onListFragmentInteraction(BCPPairingListModel item) {

    }

    @Override
    public void onListFragmentInteraction(BCPLeagueToken item) {

    }

    @Override
    public void onListFragmentInteraction(BCPSeatedPairingPlayerModel item) {

    }

    @Override
    public void onListFragmentInteraction(Placing item) {
        // The Roster or Placings content event acts only as a gate: when both are null nothing
        // opens. When one is set, the profile uses this activity's currentEvent id instead.
        String thisEventId = null;
        if(RosterContent.currentEvent != null){
            thisEventId = RosterContent.currentEvent.eventId;
        }
        else if(PlacingsContent.currentEvent != null){
            thisEventId = PlacingsContent.currentEvent.eventId;
        }
        else{
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        PlayerProfile playerProfile = PlayerProfile.newInstance(item.playerId, currentEvent.eventId);
        playerProfile.show(fm, "tag");
    }

    @Override
    public void onListFragmentInteraction(Player item, boolean showChecks) {
        //launch the team roster page
        TeamRosterFragment roster = TeamRosterFragment.newInstance(1, RosterContent.currentEvent.eventId, null);
        // The team roster takes its event id from RosterContent.currentEvent, not from this
        // activity, and goes on the back stack.
        getSupportFragmentManager().beginTransaction().replace(R.id.flContent, roster).addToBackStack(null).commit();
    }

    @Override
    public void onListFragmentInteraction(FactionEntry item) {

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar shows no option items.
        return true;
    }

    @Override
    public void onListFragmentInteraction(TeamScoreEntry item) {

    }

    @Override
    public void onListFragmentInteraction(PairingAssignment item) {

    }

    @Override
    public void onListFragmentInteraction(PlayerProfileMetricsItem item) {

    }

    @Override
    public void onListFragmentInteraction(BCPSoftScoreEntryModel item) {

    }

    // Three cases, each of which calls getWebToken and shows the returned string in
    // ScoringFormWebFragment. A scorecard that is set and required passes false. A null scorecard
    // passes true. A scorecard that is set but not required asks the user first. A null
    // pairing.event would throw here.
    public void checkPairingsForScoreCard(final BCPPairingListModel pairingModel, final boolean showPlayerA, final Pairing pairing, final boolean isDoubles){
        if(pairing.event.scorecard != null && pairing.event.scorecardRequired) {
            pairingModel.getWebToken(this, false, isDoubles, new BCPStringCallback<String>(){
                @Override
                public void done(String object, Exception e) {
                    // The error argument is not checked, so the fragment is built from whatever
                    // string the callback returns.
                    ScoringFormWebFragment score = ScoringFormWebFragment.newInstance(object);
                    // Scoring forms go on the back stack under the name "eventList".
                    getSupportFragmentManager().beginTransaction().replace(R.id.flContent, score).addToBackStack("eventList").commit();
                }
            });
        }
        else if(pairing.event.scorecard == null){
            pairingModel.getWebToken(this, true, isDoubles, new BCPStringCallback<String>(){
                @Override
                public void done(String object, Exception e) {
                    ScoringFormWebFragment score = ScoringFormWebFragment.newInstance(object);
                    getSupportFragmentManager().beginTransaction().replace(R.id.flContent, score).addToBackStack("eventList").commit();
                }
            });
        }
        else{
            // Example: the scorecard is set but not required and the user taps "No", index 1.
            // getWebToken then gets true, the same as the null-scorecard case. "Yes", index 0,
            // gets false.
            CharSequence[] choices = new CharSequence[2];
            choices[0] = "Yes";
            choices[1] = "No";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Do you want to view the detailed scorecard?");
            builder.setItems(choices, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == 0){
                        pairingModel.getWebToken(EventActivity.this, false, isDoubles, new BCPStringCallback<String>(){
                            @Override
                            public void done(String object, Exception e) {
                                ScoringFormWebFragment score = ScoringFormWebFragment.newInstance(object);
                                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, score).addToBackStack("eventList").commit();
                            }
                        });
                    }
                    else if(which == 1){
                        pairingModel.getWebToken(EventActivity.this, true, isDoubles, new BCPStringCallback<String>(){
                            @Override
                            public void done(String object, Exception e) {
                                ScoringFormWebFragment score = ScoringFormWebFragment.newInstance(object);
                                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, score).addToBackStack("eventList").commit();
                            }
                        });
                    }
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }


    // Picks a result dialog by pairing.event.gameSystem.code, and gameSystem must not be null.
    // Each branch posts the pairing and showPlayerA as sticky events before showing its dialog.
    // Codes 1, 4, 8 and 42 and the fallback also pass showSubmitLeagueButton through newInstance.
    public void launchPairingScoreForm(boolean showPlayerA, Pairing pairing, boolean showSubmitLeagueButton){
        if (pairing.event.gameSystem.code == 1) {
            //launch GWGameResultsFragment
            Intent intent = new Intent(this, ITCGameResults.class);
            EventBus.getDefault().postSticky(pairing);
            // greenrobot EventBus keeps one sticky event per class. This Boolean therefore
            // replaces any Boolean posted sticky before it, and the Pairing post above replaces
            // the previous pairing.
            EventBus.getDefault().postSticky(showPlayerA);
            FragmentManager fm = getSupportFragmentManager();
            GWGameResultsFragment gameResults = GWGameResultsFragment.newInstance(showSubmitLeagueButton);
            gameResults.show(fm, "fragment_gwgame_results");
        } else if (pairing.event.gameSystem.code == 12) {
            //launch InfinityResultsFragment
            Intent intent = new Intent(this, InfinityResultsFragment.class);
            EventBus.getDefault().postSticky(pairing);
            EventBus.getDefault().postSticky(showPlayerA);
            FragmentManager fm = getSupportFragmentManager();
            InfinityResultsFragment infinityResults = new InfinityResultsFragment();
            infinityResults.show(fm, "fragment_infinity_results");
        } else if (pairing.event.gameSystem.code == 11) {
            //launch BoltActionResultsFragment
            Intent intent = new Intent(this, InfinityResultsFragment.class);
            EventBus.getDefault().postSticky(pairing);
            EventBus.getDefault().postSticky(showPlayerA);
            FragmentManager fm = getSupportFragmentManager();
            BoltActionResultsFragment bolt_action_results = new BoltActionResultsFragment();
            bolt_action_results.show(fm, "fragment_bolt_action_results");
        } else if (pairing.event.gameSystem.code == 2) {
            //launch WHResultsFragment
            Intent intent = new Intent(this, WHResultsFragment.class);
            EventBus.getDefault().postSticky(pairing);
            EventBus.getDefault().postSticky(showPlayerA);
            FragmentManager fm = getSupportFragmentManager();
            WHResultsFragment whresults = new WHResultsFragment();
            whresults.show(fm, "fragment_whresults");
        } else if (pairing.event.gameSystem.code == 4 && pairing.event.aosMissions != null) {
            //launch GWGameResultsFragment
            EventBus.getDefault().postSticky(pairing);
            EventBus.getDefault().postSticky(showPlayerA);
            FragmentManager fm = getSupportFragmentManager();
            GWGameResultsFragment gameResults = GWGameResultsFragment.newInstance(showSubmitLeagueButton);
            gameResults.show(fm, "fragment_gwgame_results");
        } else if (pairing.event.gameSystem.code == 0) {
            //launch GenericResultsFragment
            Intent intent = new Intent(this, GenericResultsFragment.class);
            EventBus.getDefault().postSticky(pairing);
            EventBus.getDefault().postSticky(showPlayerA);
            FragmentManager fm = getSupportFragmentManager();
            // This code 0 branch uses the no-argument constructor, so showSubmitLeagueButton is
            // not given to it, unlike the fallback below.
            GenericResultsFragment genericResults = new GenericResultsFragment();
            genericResults.show(fm, "fragment_generic_results");
        } else if (pairing.event.gameSystem.code == 3) {
            //launch XWingResultsFragment
            Intent intent = new Intent(this, XWingResultsFragment.class);
            EventBus.getDefault().postSticky(pairing);
            EventBus.getDefault().postSticky(showPlayerA);
            FragmentManager fm = getSupportFragmentManager();
            XWingResultsFragment xwingResults = new XWingResultsFragment();
            xwingResults.show(fm, "fragment_xwing_results");
        } else if (pairing.event.gameSystem.code == 6) {
            //launch MalifauxSecondResultsFragment
            EventBus.getDefault().postSticky(pairing);
            EventBus.getDefault().postSticky(showPlayerA);
            FragmentManager fm = getSupportFragmentManager();
            // This dialog gets the pairing id as an argument as well as through the sticky
            // pairing.
            MalifauxSecondResultsFragment malifauxResults = MalifauxSecondResultsFragment.newInstance(pairing.pairingId);
            malifauxResults.show(fm, "fragment_malifiux_results_new_2.xml");
        } else if (pairing.event.gameSystem.code == 8) {
            //launch BloodBowlResultsFragment
            Intent intent = new Intent(this, BloodBowlResultsFragment.class);
            EventBus.getDefault().postSticky(pairing);
            EventBus.getDefault().postSticky(showPlayerA);
            FragmentManager fm = getSupportFragmentManager();
            // Both branches use the same tag and differ only in the flag they pass, which always
            // equals showSubmitLeagueButton.
            if (showSubmitLeagueButton) {
                BloodBowlResultsFragment bloodbowlResults = BloodBowlResultsFragment.newInstance(true);
                bloodbowlResults.show(fm, "fragment_bloodbowl_results");
            } else {
                BloodBowlResultsFragment bloodbowlResults = BloodBowlResultsFragment.newInstance(false);
                bloodbowlResults.show(fm, "fragment_bloodbowl_results");
            }
        } else if (pairing.event.gameSystem.code == 9){
            //launch ShadespireResultsFragment
            Intent intent = new Intent(this, ShadespireResultsFragment.class);
            EventBus.getDefault().postSticky(pairing);
            EventBus.getDefault().postSticky(showPlayerA);
            FragmentManager fm = getSupportFragmentManager();
            ShadespireResultsFragment shadespireResults = new ShadespireResultsFragment();
            shadespireResults.show(fm, "fragment_shadespire_results");
        } else if (pairing.event.gameSystem.code == 26){
            //launch KillTeamResultsFragment
            Intent intent = new Intent(this, KillTeamResultsFragment.class);
            EventBus.getDefault().postSticky(pairing);
            EventBus.getDefault().postSticky(showPlayerA);
            FragmentManager fm = getSupportFragmentManager();
            KillTeamResultsFragment killTeamResults = new KillTeamResultsFragment();
            killTeamResults.show(fm, "fragment_kill_team_results");
        }else if (pairing.event.gameSystem.code == 10 ) {
            //launch L5R fragment
            Intent intent = new Intent(this, L5RGameResultsFragment.class);
            EventBus.getDefault().postSticky(pairing);
            EventBus.getDefault().postSticky(showPlayerA);
            FragmentManager fm = getSupportFragmentManager();
            L5RGameResultsFragment l5rResults = new L5RGameResultsFragment();
            l5rResults.show(fm, "fragment_l5r_game_results");
        }
        else if (pairing.event.gameSystem.code == 42 ) {
            //launch ArmadaResultsFragment
            EventBus.getDefault().postSticky(pairing);
            EventBus.getDefault().postSticky(showPlayerA);
            FragmentManager fm = getSupportFragmentManager();
            if (showSubmitLeagueButton) {
                // Same pattern as the code 8 branch: the flag goes into newInstance and the
                // pairing comes from the sticky post above.
                ArmadaResultsFragment armadaResults = ArmadaResultsFragment.newInstance(true);
                armadaResults.show(fm, "fragment_armada_results");
            } else {
                ArmadaResultsFragment armadaResults = ArmadaResultsFragment.newInstance(false);
                armadaResults.show(fm, "fragment_armada_results");
            }
        }
        else {
            //launch GenericResultsFragment
            // Fallback for every code not matched above, including code 4 without aosMissions.
            EventBus.getDefault().postSticky(pairing);
            EventBus.getDefault().postSticky(showPlayerA);
            FragmentManager fm = getSupportFragmentManager();
            // Example: code 4 with null aosMissions, or an unlisted code such as 7, lands here. It
            // gets the generic dialog with showSubmitLeagueButton passed through.
            GenericResultsFragment genericResults = GenericResultsFragment.newInstance(showSubmitLeagueButton);
            genericResults.show(fm, "fragment_generic_results");
        }
    }
}
