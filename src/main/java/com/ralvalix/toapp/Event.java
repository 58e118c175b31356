package com.ralvalix.toapp;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Holds one event as display-ready values. Most fields are already formatted strings, so readers
 * never have to touch the ParseObject again.
 */
public class Event {

	public String eventName;
	/**
	 * Event day formatted as MM.dd.yy: month, day and the last two digits of the year, each two
	 * digits wide and joined by dots. It is empty when the row had no eventDate.
	 */
	public String date;
	public String photoUrl;
	/**
	 * Read from the row's own eventId field in most loaders. getMyEventsOfTypeLeague fills it with
	 * the Parse objectId instead.
	 */
	public String eventId;
	public String city;
	public String state;
    /**
     * Display name looked up from the numeric gameType. It is ??? for a code not in
     * BCPGameSystem.ALL_GAME_SYSTEMS and empty when the row has no gameType.
     */
    public String gameSystem;
    public boolean sponsored;

    public boolean teamEvent;

    /**
     * Raw event date, kept only by the user-specific loaders. searchEvents, getEventsOfType and
     * getFutureEvents pass null, so only the date string is available there.
     */
    public Date actualDate;
    
	
	/**
	 * Stores every argument as given, with no checks. Null is accepted for any object field.
	 */
	public Event(String eventName, String city, String state, String eventId, String photoUrl, String date, String gameSystem, boolean sponsored, Date actualDate, boolean teamEvent)
	{
		this.eventName = eventName;
		this.city = city;
		this.state = state;
		this.eventId = eventId;
		this.photoUrl = photoUrl;
		this.date = date;
		this.gameSystem = gameSystem;
        this.sponsored = sponsored;
        this.actualDate = actualDate;
        
        this.teamEvent = teamEvent;
	}
	
	/**
	 * Searches shown-online events between two dates, with an optional game filter and optional
	 * text filter. The list goes to callback.done(list, null) and a query failure goes to
	 * callback.done(null, e).
	 */
	public static void searchEvents(int gameType, Date minDate, Date maxDate, String searchString, final BCPEventCallback<ArrayList> callback){
		
		ParseQuery<ParseObject> searchQuery = ParseQuery.getQuery("Event");

        // A negative gameType skips the game filter, so any value below zero searches all game
        // systems.
        if(gameType >= 0)
            searchQuery.whereEqualTo("gameType", gameType);
        // whereContains matches the text as a literal substring, so characters such as '.' or '('
        // in the search have no regex meaning. The text is lowercased first to match against
        // the stored searchString field.
        if(searchString != null)
            searchQuery.whereContains("searchString", searchString.toLowerCase());
        // Both bounds are inclusive. An event dated exactly at minDate or maxDate is still
        // returned.
        searchQuery.whereGreaterThanOrEqualTo("eventDate", minDate);
        searchQuery.whereLessThanOrEqualTo("eventDate", maxDate);

        // Only events that have both an owner and a url set are listed, and showOnline must be
        // true.
        searchQuery.whereExists("owner");

        searchQuery.orderByAscending("eventDate");
        searchQuery.whereExists("url");
        searchQuery.whereEqualTo("showOnline", true);
        searchQuery.include("location");
        // The server returns at most 1000 rows, so matches past the first 1000 by ascending date
        // are dropped.
        searchQuery.setLimit(1000);
        // Only these fields are downloaded. Any other key read from the rows below would be
        // absent.
        searchQuery.selectKeys(Arrays.asList("name","eventId","eventDate","location", "photoUrl", "gameType", "sponsored", "teamEvent"));


        // Declared final so the anonymous callback can fill it. A new list is made on every call.
        final ArrayList<Event> bcpEvents = new ArrayList<Event>();

        searchQuery.findInBackground(new FindCallback<ParseObject>() {
            // Runs when the background query finishes. On success list holds the rows, and on
            // failure e is set.
            public void done(List<ParseObject> list, ParseException e) {


                //Query successful
                if (e == null) {

                    for (int i = 0; i < list.size(); i++) {
                        boolean sponsored = false;

                        // A row without the key counts as not sponsored. The same false default
                        // applies to teamEvent below.
                        if(list.get(i).containsKey("sponsored"))
                            sponsored = list.get(i).getBoolean("sponsored");

                        boolean event = false;

                        if(list.get(i).containsKey("teamEvent"))
                            event = list.get(i).getBoolean("teamEvent");

                        // Placeholder text stays when the row has no location, so the list still
                        // shows the event.
                        String state = "errState";
                        String city = "errCity";
                        if (list.get(i).containsKey("location")) {
                            ParseObject locObject = (ParseObject) list.get(i).get("location");
                            // The include on location means the pointer arrives as a fetched
                            // object. Location reads its state and city from it.
                            Location locTopObj = new Location((ParseObject) list.get(i).get("location"));
                            state = locTopObj.state;
                            city = locTopObj.city;
                        }

                        String name = "errName";
                        if (list.get(i).containsKey("name")) {
                            name = list.get(i).get("name").toString();
                        }


                        String photoUrl = "";
                        if (list.get(i).containsKey("photoUrl")) {
                            photoUrl = list.get(i).get("photoUrl").toString();
                        }

                        String date = "";
                        if (list.get(i).containsKey("eventDate")) {
                            Date actualDate = (Date) list.get(i).get("eventDate");
                            // Formats the Date through its millisecond value. A new formatter is
                            // made per row, as SimpleDateFormat keeps internal state.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yy");
                            Long dateLong = actualDate.getTime();
                            date = dateFormat.format(dateLong);
                        }

                        String gameSystemText = "";
                        if (list.get(i).containsKey("gameType")) {

                            int gameType = (int) list.get(i).get("gameType");

                            gameSystemText = "???";

                            // Codes missing from the lookup map keep the ??? text, not the empty
                            // string.
                            if(BCPGameSystem.ALL_GAME_SYSTEMS.containsKey(gameType))
                                gameSystemText = BCPGameSystem.ALL_GAME_SYSTEMS.get(gameType).name;




                        }

                        // actualDate is passed as null here, so these events cannot be ordered by
                        // date after loading. Their order is the server's ascending eventDate
                        // order.
                        Event bcpEvent = new Event(name, city, state, list.get(i).get("eventId").toString(), photoUrl, date, gameSystemText, sponsored, null, event);

                        bcpEvents.add(bcpEvent);

                    }

                    // Called once with the full list, which is empty if nothing matched.
                    callback.done(bcpEvents, null);

                } else {

                    callback.done(null, e);
                }
            }
        });

	}
	
	/**
	 * Loads one game system's events dated from three days ago onward, ascending by date, through
	 * the callback.
	 */
	public static void getEventsOfType(int type, final BCPEventCallback<ArrayList> callback)
	{

		Calendar cal = Calendar.getInstance();
		// Moves the cutoff back three days from now, so an event that began two days ago is still
		// included.
		cal.add(Calendar.DATE, -3);

		ParseQuery<ParseObject> query = ParseQuery.getQuery("Event");

		query.whereExists("owner");
		query.whereEqualTo("gameType", type);
		// Strictly greater than the cutoff, unlike the inclusive bounds in searchEvents.
		query.whereGreaterThan("eventDate", cal.getTime());
		query.orderByAscending("eventDate");
		query.whereExists("url");
        query.whereEqualTo("showOnline", true);
		query.include("location");
		query.setLimit(1000);
		query.selectKeys(Arrays.asList("name","eventId","eventDate","location", "photoUrl", "gameType", "sponsored", "teamEvent"));


		// Filled inside the callback only. It is empty until the query finishes.
		final ArrayList<Event> bcpEvents = new ArrayList<Event>();

		query.findInBackground(new FindCallback<ParseObject>() {
			public void done(List<ParseObject> list, ParseException e) {

				//Query successful
				if (e == null) {

					for (int i = 0; i < list.size(); i++) {
                        boolean sponsored = false;

                        if(list.get(i).containsKey("sponsored"))
                            sponsored = list.get(i).getBoolean("sponsored");

                        boolean event = false;

                        if(list.get(i).containsKey("teamEvent"))
                            event = list.get(i).getBoolean("teamEvent");

						String state = "errState";
						String city = "errCity";
						// Same defaults as in searchEvents. Missing location, name, photo, date or
						// game fields fall back to placeholder or empty text.
						if (list.get(i).containsKey("location")) {
							ParseObject locObject = (ParseObject) list.get(i).get("location");
							Location locTopObj = new Location((ParseObject) list.get(i).get("location"));
							state = locTopObj.state;
							city = locTopObj.city;
						}

						String name = "errName";
						if (list.get(i).containsKey("name")) {
							name = list.get(i).get("name").toString();
						}
							
							
						String photoUrl = "";
						if (list.get(i).containsKey("photoUrl")) {
							photoUrl = list.get(i).get("photoUrl").toString();
						}

						String date = "";
						if (list.get(i).containsKey("eventDate")) {
							Date actualDate = (Date) list.get(i).get("eventDate");
							SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yy");
							Long dateLong = actualDate.getTime();
							date = dateFormat.format(dateLong);
						}

						String gameSystemText = "";
						if (list.get(i).containsKey("gameType")) {

							int gameType = (int) list.get(i).get("gameType");

							gameSystemText = "???";

							if(BCPGameSystem.ALL_GAME_SYSTEMS.containsKey(gameType))
								gameSystemText = BCPGameSystem.ALL_GAME_SYSTEMS.get(gameType).name;




						}

						// actualDate is null here as well, so only the formatted date string is
						// kept.
						Event bcpEvent = new Event(name, city, state, list.get(i).get("eventId").toString(), photoUrl, date, gameSystemText, sponsored, null, event);

						bcpEvents.add(bcpEvent);

					}

					callback.done(bcpEvents, null);

				} else {

					// On failure the caller gets a null list, never a partial one.
					callback.done(null, e);
				}
			}
		});
	}
	
	/**
	 * Loads events of one game system that the current user organizes, owns, or that run at one of
	 * the user's stores, newest first.
	 */
	public static void getMyEventsOfType(int type, final BCPEventCallback<ArrayList> callback) {
		final ArrayList<Event> bcpEvents = new ArrayList<Event>();
		
		// When no app-level user is set yet, one is made from the logged-in ParseUser. With no
		// Parse login either, the callback gets null list and null error and no query runs.
		if(User.getCurrentUser() == null)
		{
			if(ParseUser.getCurrentUser() != null)
				User.setCurrentUser(new User(ParseUser.getCurrentUser()));
			else
			{
				callback.done(null, null);
				return;
			}
		}
		
		// Collects the Parse object of each store linked to the user. If the user has none, this
		// list stays empty.
		List<ParseObject> storeParseObjects = new ArrayList<ParseObject>();
		
		if(User.getCurrentUser().gameStores != null)
		{
			for(int i = 0; i < User.getCurrentUser().gameStores.size(); i++)
			{
				storeParseObjects.add(User.getCurrentUser().gameStores.get(i).parseSelf);
			}
		}
		
		ParseQuery<ParseObject> eventsAtMyStore = ParseQuery.getQuery("Event");
		eventsAtMyStore.whereContainedIn("gameStore", storeParseObjects);
		
		ParseQuery<ParseObject> eventsOfMine = ParseQuery.getQuery("Event");
		// parseSelf of the current user is the pointer the owner field is matched against.
		eventsOfMine.whereEqualTo("owner", User.getCurrentUser().parseSelf);
		
		ParseQuery<ParseObject> eventsIAmAnOrganizerFor = ParseQuery.getQuery("Event");
		// A Parse equality test on an array field matches when the array contains the value. An
		// event lists the user here if the user is one of its organizers.
		eventsIAmAnOrganizerFor.whereEqualTo("tournamentOrganizers", User.getCurrentUser().parseSelf);
		
		List<ParseQuery<ParseObject>> eventList = new ArrayList<ParseQuery<ParseObject>>();

		// All three subqueries must target the same Event class for ParseQuery.or to combine them.
		eventList.add(eventsIAmAnOrganizerFor);
		eventList.add(eventsOfMine);
		eventList.add(eventsAtMyStore);




		// Events the user organizes, owns, or that run at one of the user's stores
		ParseQuery<ParseObject> query = ParseQuery.or(eventList);
		// Filters added to the combined query apply on top of the union. An event must meet one of
		// the three conditions and also every filter from here down.
		query.whereExists("owner");
		query.whereExists("url");
		query.whereEqualTo("gameType", type);
		query.include("location");
		query.include("owner");
		query.include("gameStore");
		// Newest first, the reverse of the public listings above.
		query.orderByDescending("eventDate");
		query.setLimit(1000);
			
		
		query.findInBackground(new FindCallback<ParseObject>() {
			
			public void done(List<ParseObject> list, ParseException e)
			{
					if(e == null)
					{
								
						for(int i = 0; i < list.size(); i++)
						{
							boolean sponsored = false;

                            if(list.get(i).containsKey("sponsored"))
                                sponsored = list.get(i).getBoolean("sponsored");

                            boolean event = false;

                            if(list.get(i).containsKey("teamEvent"))
                                event = list.get(i).getBoolean("teamEvent");

                            String state = "errState";
                            String city = "errCity";
                            if (list.get(i).containsKey("location")) {
                                ParseObject locObject = (ParseObject) list.get(i).get("location");

                                Location locTopObj = new Location((ParseObject) list.get(i).get("location"));
                                state = locTopObj.state;
                                city = locTopObj.city;
                            }

							String name = "errName";
							if(list.get(i).containsKey("name"))
							{
								name = list.get(i).get("name").toString();
							}
								
								
							String photoUrl = "";
							if(list.get(i).containsKey("photoUrl"))
							{
								photoUrl = list.get(i).get("photoUrl").toString();
							}
								
							String date = "";
                            // Kept here, unlike the public listings, so callers get the real Date
                            // along with its string.
                            Date actualDate = null;
							if(list.get(i).containsKey("eventDate"))
							{
								actualDate = (Date) list.get(i).get("eventDate");
								SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yy");
								Long dateLong = actualDate.getTime();
								date = dateFormat.format(dateLong);
							}
								
							String gameSystemText = "";
                            if (list.get(i).containsKey("gameType")) {

                                int gameType = (int) list.get(i).get("gameType");

                                gameSystemText = "???";

                                if(BCPGameSystem.ALL_GAME_SYSTEMS.containsKey(gameType))
                                    gameSystemText = BCPGameSystem.ALL_GAME_SYSTEMS.get(gameType).name;




                            }
								
							
							
							// Passes actualDate, which is null only when the row had no eventDate.
							Event bcpEvent = new Event(name, city, state, list.get(i).get("eventId").toString(), photoUrl, date, gameSystemText, sponsored, actualDate, event);
							
							bcpEvents.add(bcpEvent);
							
						}
						callback.done(bcpEvents, null);
					}
					else
					{
						callback.done(null, e);
					}			
					
				}
			
		});
		
	}
	
	/**
	 * Runs the same three-way user query as getMyEventsOfType, newest first and limited to one
	 * game system. The difference is that each Event's eventId holds the Parse objectId.
	 */
	public static void getMyEventsOfTypeLeague(int type, final BCPEventCallback<ArrayList> callback) {
		final ArrayList<Event> bcpEvents = new ArrayList<Event>();
		
		// Same user setup as getMyEventsOfType. With no login at all the callback gets two nulls
		// and returns at once.
		if(User.getCurrentUser() == null)
		{
			if(ParseUser.getCurrentUser() != null)
				User.setCurrentUser(new User(ParseUser.getCurrentUser()));
			else
			{
				callback.done(null, null);
				return;
			}
		}
		
		List<ParseObject> storeParseObjects = new ArrayList<ParseObject>();
		
		if(User.getCurrentUser().gameStores != null)
		{
			for(int i = 0; i < User.getCurrentUser().gameStores.size(); i++)
			{
				storeParseObjects.add(User.getCurrentUser().gameStores.get(i).parseSelf);
			}
		}
		
		ParseQuery<ParseObject> eventsAtMyStore = ParseQuery.getQuery("Event");
		// With an empty store list this branch can add no events, so only ownership and organizer
		// roles count.
		eventsAtMyStore.whereContainedIn("gameStore", storeParseObjects);

		
		ParseQuery<ParseObject> eventsOfMine = ParseQuery.getQuery("Event");
		eventsOfMine.whereEqualTo("owner", User.getCurrentUser().parseSelf);
		
		ParseQuery<ParseObject> eventsIAmAnOrganizerFor = ParseQuery.getQuery("Event");
		eventsIAmAnOrganizerFor.whereEqualTo("tournamentOrganizers", User.getCurrentUser().parseSelf);
		
		List<ParseQuery<ParseObject>> eventList = new ArrayList<ParseQuery<ParseObject>>();

		eventList.add(eventsIAmAnOrganizerFor);
		eventList.add(eventsOfMine);
		eventList.add(eventsAtMyStore);

		// Events the user organizes, owns, or that run at one of the user's stores
		ParseQuery<ParseObject> query = ParseQuery.or(eventList);
		// These filters narrow every branch of the or: owner and url must exist, and gameType must
		// match.
		query.whereExists("owner");
		query.whereExists("url");
		query.whereEqualTo("gameType", type);
		query.include("location");
		query.include("owner");
		query.include("gameStore");
		query.orderByDescending("eventDate");
		query.setLimit(1000);
			
		
		query.findInBackground(new FindCallback<ParseObject>() {
			
			public void done(List<ParseObject> list, ParseException e)
			{
					if(e == null)
					{
								
						for(int i = 0; i < list.size(); i++)
						{
							boolean sponsored = false;

                            if(list.get(i).containsKey("sponsored"))
                                sponsored = list.get(i).getBoolean("sponsored");

                            boolean event = false;

                            if(list.get(i).containsKey("teamEvent"))
                                event = list.get(i).getBoolean("teamEvent");

                            String state = "errState";
                            String city = "errCity";
                            if (list.get(i).containsKey("location")) {

                                // The location object is fetched through the include on location,
                                // so its state and city are read directly.
                                Location locTopObj = new Location((ParseObject) list.get(i).get("location"));
                                state = locTopObj.state;
                                city = locTopObj.city;
                            }

							String name = "errName";
							if(list.get(i).containsKey("name"))
							{
								name = list.get(i).get("name").toString();
							}
								
								
							String photoUrl = "";
							if(list.get(i).containsKey("photoUrl"))
							{
								photoUrl = list.get(i).get("photoUrl").toString();
							}
								
							String date = "";
                            Date actualDate = null;
							if(list.get(i).containsKey("eventDate"))
							{
								actualDate = (Date) list.get(i).get("eventDate");
								SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yy");
								Long dateLong = actualDate.getTime();
								date = dateFormat.format(dateLong);
							}
								
							String gameSystemText = "";
                            if (list.get(i).containsKey("gameType")) {

                                int gameType = (int) list.get(i).get("gameType");

                                gameSystemText = "???";

                                if(BCPGameSystem.ALL_GAME_SYSTEMS.containsKey(gameType))
                                    gameSystemText = BCPGameSystem.ALL_GAME_SYSTEMS.get(gameType).name;




                            }
								
							
							
							// Uses getObjectId rather than the eventId field, so IDs from this
							// method are Parse object IDs.
							Event bcpEvent = new Event(name, city, state, list.get(i).getObjectId(), photoUrl, date, gameSystemText, sponsored, actualDate, event);
							
							bcpEvents.add(bcpEvent);
							
						}
						callback.done(bcpEvents, null);
					}
					else
					{
						callback.done(null, e);
					}			
					
				}
			
		});
		
	}

	
	
	/**
	 * Loads the events the current user has registered for as a player, via Player rows that point
	 * at events. The list is sorted newest first before the callback.
	 */
	public static void getMyEvents(final BCPEventCallback<ArrayList> callback) {
		final ArrayList<Event> bcpEvents = new ArrayList<Event>();
		
		if(User.getCurrentUser() == null)
		{
			// Any exception while building the user is swallowed. The callback then gets null list
			// and null error, the same as having no login.
			try 
			{
				if(ParseUser.getCurrentUser() != null)
					User.setCurrentUser(new User(ParseUser.getCurrentUser()));
				else
				{
					callback.done(null, null);
					return;
				}
			}
			catch(Exception e)
			{
				callback.done(null, null);
				return;
			}
		}
		
		// Subscribers see a year of past events, others only the last few days
		Calendar cal = Calendar.getInstance();
		// Subscribers look back 365 days and other users 3, so a non-subscriber sees a past event
		// only if it began within the last three days.
		if(User.getCurrentUser().subscribed)
		{
			cal.add(Calendar.DATE, -365);
		}
		else
		{
			cal.add(Calendar.DATE, -3);
		}
		
		ParseQuery<ParseObject> eventsQuery = ParseQuery.getQuery("Event");
		// This query is never run alone. It only filters which events the Player rows may point
		// to.
		eventsQuery.whereGreaterThan("eventDate", cal.getTime());
		eventsQuery.whereExists("owner");
		eventsQuery.whereExists("url");
		
		// Player rows link a user to an event. Only rows for the current user whose event passes
		// eventsQuery are returned.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Player");
		query.whereEqualTo("user", User.getCurrentUser().parseSelf);
		query.whereMatchesQuery("event", eventsQuery);
		// Including event and event.location fetches the nested event and its location in the same
		// request. The casts below depend on that.
		query.include("event");
		query.include("event.location");
		// Caps the Player rows at 1000. No server order is set, so the list is sorted locally
		// below.
		query.setLimit(1000);
		
		
		query.findInBackground(new FindCallback<ParseObject>() {
			
			public void done(List<ParseObject> list, ParseException e)
			{
					if(e == null)
					{
						
						
						
						for(int i = 0; i < list.size(); i++)
						{
							
							boolean sponsored = false;

							String state = "errState";
							String city = "errCity";
							// A Player row may lack the event key. That row gets the placeholder
							// in the else branch.
							if (list.get(i).containsKey("event")) {
								if(((ParseObject) list.get(i).get("event")).containsKey("location"))
								{

									Location locTopObj = new Location((ParseObject) (((ParseObject) list.get(i).get("event")).get("location")));
									state = locTopObj.state;
									city = locTopObj.city;
								}

								// sponsored comes from the nested event, while teamEvent below is
								// read from the Player row itself.
								if(((ParseObject) list.get(i).get("event")).containsKey("sponsored"))
									sponsored = ((ParseObject) list.get(i).get("event")).getBoolean("sponsored");


								boolean event = false;

								if(list.get(i).containsKey("teamEvent"))
									event = list.get(i).getBoolean("teamEvent");


								String name = "errName";
								if(((ParseObject) list.get(i).get("event")).containsKey("name"))
								{
									name = ((ParseObject) list.get(i).get("event")).get("name").toString();
								}


								String photoUrl = "";
								if(((ParseObject) list.get(i).get("event")).containsKey("photoUrl"))
								{
									photoUrl = ((ParseObject) list.get(i).get("event")).get("photoUrl").toString();
								}

								String date = "";
								Date actualDate = null;
								if(((ParseObject) list.get(i).get("event")).containsKey("eventDate"))
								{
									actualDate = (Date) ((ParseObject) list.get(i).get("event")).get("eventDate");
									SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yy");
									Long dateLong = actualDate.getTime();
									date = dateFormat.format(dateLong);
								}

								String gameSystemText = "";
								if (((ParseObject) list.get(i).get("event")).containsKey("gameType")) {

									int gameType = (int) ((ParseObject) list.get(i).get("event")).get("gameType");

									gameSystemText = "???";

									if(BCPGameSystem.ALL_GAME_SYSTEMS.containsKey(gameType))
										gameSystemText = BCPGameSystem.ALL_GAME_SYSTEMS.get(gameType).name;



								}

								// eventId is read from the nested event's own eventId field.
								Event bcpEvent = new Event(name, city, state, ((ParseObject) list.get(i).get("event")).get("eventId").toString(), photoUrl, date, gameSystemText, sponsored, actualDate, event);

								bcpEvents.add(bcpEvent);

							}
							else
							{
								// Player entry without an event still gets a placeholder entry
								bcpEvents.add(new Event("errName", "errCity", "errState", "", "", "", "", false, null, false));
							}
	
						}
						
						// Newest events first
						Collections.sort(bcpEvents, new Comparator<Event>() {
							// Descending by actualDate. If me1 is later than me2, compareTo is
							// positive and negating it puts me1 first. An entry with a null date
							// returns 0 against any other.
							public int compare(Event me1, Event me2) {
								
								if(me1 == null || me2 == null) {
									return 0;
								}
								
								if(me1.actualDate == null || me2.actualDate == null) {
									return 0;
								}
								
								return (me1.actualDate.compareTo(me2.actualDate) * -1);
								
								
							}
						});
						
						
						// Delivers the sorted list once, after every Player row has been turned
						// into an Event or a placeholder.
						callback.done(bcpEvents, null);
					}
					else
					{
						callback.done(null, e);
					}			
					
				}
			
		});
		
	}
	
	/**
	 * Like getMyEventsOfType but across all game systems. It returns every event the user
	 * organizes, owns or hosts at one of their stores, with no date cutoff, newest first.
	 */
	public static void getEventsForOwner(final BCPEventCallback<ArrayList> callback) {
		final ArrayList<Event> bcpEvents = new ArrayList<Event>();
		
		// Same lazy user setup as the other user queries. With no login the callback gets null and
		// null.
		if(User.getCurrentUser() == null)
		{
			if(ParseUser.getCurrentUser() != null)
				User.setCurrentUser(new User(ParseUser.getCurrentUser()));
			else
			{
				callback.done(null, null);
				return;
			}
		}
		
		List<ParseObject> storeParseObjects = new ArrayList<ParseObject>();
		
		if(User.getCurrentUser().gameStores != null)
		{
			for(int i = 0; i < User.getCurrentUser().gameStores.size(); i++)
			{
				storeParseObjects.add(User.getCurrentUser().gameStores.get(i).parseSelf);
			}
		}
		
		ParseQuery<ParseObject> eventsAtMyStore = ParseQuery.getQuery("Event");
		eventsAtMyStore.whereContainedIn("gameStore", storeParseObjects);
		
		ParseQuery<ParseObject> eventsOfMine = ParseQuery.getQuery("Event");
		eventsOfMine.whereEqualTo("owner", User.getCurrentUser().parseSelf);
		
		ParseQuery<ParseObject> eventsIAmAnOrganizerFor = ParseQuery.getQuery("Event");
		eventsIAmAnOrganizerFor.whereEqualTo("tournamentOrganizers", User.getCurrentUser().parseSelf);
		
		List<ParseQuery<ParseObject>> eventList = new ArrayList<ParseQuery<ParseObject>>();

		eventList.add(eventsIAmAnOrganizerFor);
		eventList.add(eventsOfMine);
		eventList.add(eventsAtMyStore);




		// Events the user organizes, owns, or that run at one of the user's stores
		ParseQuery<ParseObject> query = ParseQuery.or(eventList);
		// No gameType or date filter here, so past events of every system are included up to the
		// 1000-row limit.
		query.whereExists("owner");
		query.whereExists("url");
		query.include("location");
		query.include("owner");
		query.include("gameStore");
		query.orderByDescending("eventDate");
		query.setLimit(1000);
			
		
		query.findInBackground(new FindCallback<ParseObject>() {
			
			public void done(List<ParseObject> list, ParseException e)
			{
					if(e == null)
					{
								
						for(int i = 0; i < list.size(); i++)
						{
							boolean sponsored = false;

                            if(list.get(i).containsKey("sponsored"))
                                sponsored = list.get(i).getBoolean("sponsored");

                            boolean event = false;

                            if(list.get(i).containsKey("teamEvent"))
                                event = list.get(i).getBoolean("teamEvent");

                            String state = "errState";
                            String city = "errCity";
                            if (list.get(i).containsKey("location")) {
                                ParseObject locObject = (ParseObject) list.get(i).get("location");

                                Location locTopObj = new Location((ParseObject) list.get(i).get("location"));
                                state = locTopObj.state;
                                city = locTopObj.city;
                            }

							String name = "errName";
							if(list.get(i).containsKey("name"))
							{
								name = list.get(i).get("name").toString();
							}
								
								
							String photoUrl = "";
							if(list.get(i).containsKey("photoUrl"))
							{
								photoUrl = list.get(i).get("photoUrl").toString();
							}
								
							String date = "";
                            Date actualDate = null;
							if(list.get(i).containsKey("eventDate"))
							{
								actualDate = (Date) list.get(i).get("eventDate");
								SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yy");
								Long dateLong = actualDate.getTime();
								date = dateFormat.format(dateLong);
							}
								
							String gameSystemText = "";
                            if (list.get(i).containsKey("gameType")) {

                                int gameType = (int) list.get(i).get("gameType");

                                gameSystemText = "???";

								// Checks the lookup map for null before use. If it is null the
								// game text stays ???.
								if(BCPGameSystem.ALL_GAME_SYSTEMS != null)
								{
									if(BCPGameSystem.ALL_GAME_SYSTEMS.containsKey(gameType))
										gameSystemText = BCPGameSystem.ALL_GAME_SYSTEMS.get(gameType).name;
								}





                            }
								
							
							
							// Keeps actualDate so callers can sort or compare the raw dates.
							Event bcpEvent = new Event(name, city, state, list.get(i).get("eventId").toString(), photoUrl, date, gameSystemText, sponsored, actualDate, event);
							
							bcpEvents.add(bcpEvent);
							
						}
						callback.done(bcpEvents, null);
					}
					else
					{
						callback.done(null, e);
					}			
					
				}
			
		});
		
	}
	
	/**
	 * Loads all upcoming events across every game system, ascending by date, using a look-back
	 * window set by the build flag.
	 */
	public static void getFutureEvents(final BCPEventCallback<ArrayList> callback) {
		Calendar cal = Calendar.getInstance();
		// Development builds reach back 30 days so older test events still show. Other builds
		// reach back 3.
		if(TOApplication.devVersion)
			cal.add(Calendar.DATE, -30);
		else
			cal.add(Calendar.DATE, -3);
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Event");
		
		query.whereGreaterThan("eventDate", cal.getTime());
		query.orderByAscending("eventDate");
		// Unlike searchEvents and getEventsOfType, this query has no showOnline filter. It only
		// needs url and owner set.
		query.whereExists("url");
		query.whereExists("owner");

		query.include("location");
		query.setLimit(1000);
		// Downloads only the listed keys, the same set as the other public listings.
		query.selectKeys(Arrays.asList("name","eventId","eventDate","location", "photoUrl", "gameType", "sponsored", "teamEvent"));
		
		
		final ArrayList<Event> bcpEvents = new ArrayList<Event>();
		
		query.findInBackground(new FindCallback<ParseObject>() {
			

			public void done(List<ParseObject> list, ParseException e)
			{
					if(e == null)
					{
								
						for(int i = 0; i < list.size(); i++)
						{
							boolean sponsored = false;
		                    
		                    if(list.get(i).containsKey("sponsored"))
		                    	sponsored = list.get(i).getBoolean("sponsored");

                            boolean event = false;

                            if(list.get(i).containsKey("teamEvent"))
                                event = list.get(i).getBoolean("teamEvent");
		                    
		                    String state = "errState";
		                    String city = "errCity";
		            		if(list.get(i).containsKey("location"))
		        			{
		            			
		            			Location locTopObj = new Location((ParseObject) list.get(i).get("location"));
		            			state = locTopObj.state;
		            			city = locTopObj.city;
		        			}
							
							String name = "errName";
							if(list.get(i).containsKey("name"))
							{
								name = list.get(i).get("name").toString();
							}
								
								
							String photoUrl = "";
							if(list.get(i).containsKey("photoUrl"))
							{
								photoUrl = list.get(i).get("photoUrl").toString();
							}
								
							String date = "";
							if(list.get(i).containsKey("eventDate"))
							{
								Date actualDate = (Date) list.get(i).get("eventDate");
								SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yy");
								Long dateLong = actualDate.getTime();
								date = dateFormat.format(dateLong);
							}
								
							String gameSystemText = "";
                            if (list.get(i).containsKey("gameType")) {

                                int gameType = (int) list.get(i).get("gameType");

                                gameSystemText = "???";

                                if(BCPGameSystem.ALL_GAME_SYSTEMS.containsKey(gameType))
                                    gameSystemText = BCPGameSystem.ALL_GAME_SYSTEMS.get(gameType).name;




                            }
								
							
							
							// actualDate is null here too, so callers get only the formatted date
							// string.
							Event bcpEvent = new Event(name, city, state, list.get(i).get("eventId").toString(), photoUrl, date, gameSystemText, sponsored, null, event);
							
							bcpEvents.add(bcpEvent);
							
						}
						callback.done(bcpEvents, null);
					}
					else
					{
						// Failure passes the exception with a null list, matching every other
						// loader in the class.
						callback.done(null, e);
					}			
					
				}
			
		});
		
	}
	
	
}
