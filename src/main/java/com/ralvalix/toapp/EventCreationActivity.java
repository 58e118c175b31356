/*
 * Runs a multi-step flow for creating or editing an event, keeping the values in the string-keyed
 * map held in the public data field while fragments are swapped in flContent. With an "eventId"
 * extra, it loads that event asynchronously, copies its fields into the map and then shows the
 * first form. Without one, it starts with a game-system list, and setGameSystem records the chosen
 * system and moves on to the same form. The fragment listener callbacks it must provide take no
 * action here.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.HashMap;

public class EventCreationActivity extends AppCompatActivity implements EventCreation1.OnFragmentInteractionListener,
                                                                        MissionSelectionFragment.OnListFragmentInteractionListener,
                                                                        OnlineTicketingFragment.OnFragmentInteractionListener,
                                                                        GameSystemFragment.OnListFragmentInteractionListener,
                                                                        LocationFragment.OnListFragmentInteractionListener,
                                                                        MetricsFragment.OnListFragmentInteractionListener,
                                                                        SoftScoreCreationFragment.OnListFragmentInteractionListener
{
    /**
     * Values are stored as Object, so readers must cast them. Some keys, such as eventName, the
     * dates and location, are left out when the loaded field is null, so a caller should use
     * containsKey rather than expect every key to exist.
     */
    public HashMap<String, Object> data;
    public boolean softScoresChanged = false;

    public ProgressDialog progress;

    /**
     * Set only on the edit path, once the load succeeds; it stays null while a new event is being
     * created.
     */
    public FullEvent event;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_creation);

        // Created before the asynchronous load starts, so the map exists even before the callback
        // fills it.
        data = new HashMap<>();
        Bundle b = getIntent().getExtras();
        // Edit mode is chosen only when the extras contain "eventId"; no extras, or extras without
        // that key, start a new event instead.
        if(b != null && b.containsKey("eventId"))
        {
            // onCreate returns before this callback runs, so flContent stays empty until the load
            // finishes.
            FullEvent.loadEventWithEventId(b.getString("eventId"), new BCPFullEventCallback<FullEvent>() {
                @Override
                public void done(FullEvent response, Exception exception) {
                    // When the load reports an exception, no fragment is placed in flContent: the
                    // error is shown and the screen closes.
                    if (exception == null) {
                        event = response;

                        if(event.eventName!=null){
                            data.put("eventName", event.eventName);
                        }
                        // A round count of 0 is treated as not set: an event with 0 rounds gets no
                        // "numberOfRounds" key, while one with 5 stores 5.
                        if(event.numberOfRounds!=0){
                            data.put("numberOfRounds",event.numberOfRounds);
                        }

                        // From here on, flags and settings are put without a check, so these keys
                        // are present after every successful load.
                        data.put("gameType", event.gameType);

                        data.put("passwords", event.passwordsEnabled);

                        data.put("passwordlessScoring", event.passwordlessScoring);

                        data.put("ITCEvent", event.ITCEvent);

                        // Stored explicitly as an Integer, so readers of "startingTable" should
                        // cast the value to Integer.
                        data.put("startingTable", new Integer(event.startingTable));

                        if(event.eventDate!=null){
                            data.put("eventDate", event.eventDate);
                        }

                        if(event.eventEndDate!=null){
                            data.put("eventEndDate", event.eventEndDate);
                        }

                        if(event.gameSystem!=null){
                            data.put("gameSystem", event.gameSystem);
                        }

                        if(event.gameStore!=null){
                            data.put("gameStore", event.gameStore);
                        }

                        if(event.location!=null){
                            data.put("location", event.location);
                        }

                        // An empty URL is treated like a missing one, and no "externalUrl" key is
                        // added for it.
                        if(event.externalUrl!=null&&!"".equals(event.externalUrl)){
                            data.put("externalUrl", event.externalUrl);
                        }

                        if(event.eventDescription!=null){
                            data.put("eventDescription", event.eventDescription);
                        }

                        if(event.photoUrl!=null){
                            data.put("photoUrl", event.photoUrl);
                        }

                        if(event.pricingDict!=null){
                            data.put("pricingDict", event.pricingDict);
                        }

                        data.put("rankedTables", event.rankedTables);

                        data.put("hideLists", event.hideLists);

                        data.put("pairByBattlePoints", event.pairByBattlePoints);

                        data.put("numTickets", event.numTickets);

                        data.put("usingOnlineReg", event.usingOnlineReg);

                        data.put("hidePlacings", event.hidePlacings);

                        data.put("listsLocked", event.listsLocked);

                        data.put("listOptions", event.listOptions);

                        data.put("pairingMetrics", event.pairingMetrics);

                        data.put("placingMetrics", event.placingMetrics);

                        data.put("teamEvent", event.teamEvent);
                        data.put("doublesEvent", event.doublesEvent);

                        data.put("softScores", event.softScores);
                        data.put("marginOfVictoryForTie", event.marginOfVictoryForTie);
                        data.put("matchWinsForTie", event.matchWinsForTie);
                        data.put("scorecard", event.scorecard);
                        data.put("scorecardRequired", event.scorecardRequired);

                        if(event.refundDate != null)
                        {
                            data.put("refundDate", event.refundDate);
                        }

                        // The first form is shown only after the map is filled, so it sees the
                        // loaded values. A screen left meanwhile gets it when it returns; one
                        // already destroyed has started its own load.
                        EventCreation1 fragment = EventCreation1.newInstance();
                        if (!isDestroyed()) {
                            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commitAllowingStateLoss();
                        }
                    } else {
                        // On a failed load the error text is shown and the activity closes,
                        // because there is no event to edit.
                        Toast.makeText(getApplicationContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            });
        }
        else
        {
            data = new HashMap<>();
            // The activity is registered with GameSystemContent before the game-system list
            // fragment is created.
            GameSystemContent.setActivity(this);
            GameSystemFragment fragment = GameSystemFragment.newInstance(1);
            // A plain commit is used here because this runs inside onCreate, before any state has
            // been saved, unlike the deferred commit in the load callback.
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).commit();
        }
    }

    /**
     * Stores the chosen game system, with its code as gameType, and overwrites any stored pairing
     * and placing metrics with that system's defaults, then moves on to the first creation form.
     */
    public void setGameSystem(BCPGameSystem item){
        // Guards against a call that arrives while the map has not been created, so the put calls
        // below do not fail.
        if(data==null){
            data = new HashMap<>();
        }

        data.put("gameSystem", item);
        data.put("gameType", item.code);
        data.put("pairingMetrics", item.defaultPairingMetrics);
        data.put("placingMetrics", item.defaultPlacingMetrics);

        Fragment frag = null;
        try {
            // The first form is created by reflection through its no-argument constructor, whereas
            // the edit path uses EventCreation1.newInstance().
            frag = (Fragment) EventCreation1.class.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.flContent, frag).commit();
    }

    /**
     * This and the following listener methods satisfy the fragment interfaces but leave the
     * activity's state unchanged.
     */
    @Override
    public void onListFragmentInteraction(MissionSelection item) {

    }

    @Override
    public void onListFragmentInteraction(BCPSoftScoreCreationModel item) {

    }

    @Override
    public void onListFragmentInteraction(MetricsItem item) {

    }

    @Override
    public void onListFragmentInteraction(GameSystemEntry item) {

    }

    @Override
    public void onListFragmentInteraction(Location item) {

    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}
