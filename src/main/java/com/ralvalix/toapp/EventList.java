/*
 * Hosts the main screen: a toolbar, a navigation drawer, and a content area (R.id.flContent) whose
 * fragment is swapped as the user moves around. onCreate picks the first fragment, wires the
 * drawer toggle and navigation listener, then starts the update check that can answer through
 * onUpdateNeeded. Options-menu and drawer selections replace flContent, and most of these
 * replacements go on the "eventList" back stack, so Back pops them in order after first closing an
 * open drawer. Hosted fragments report taps through the listener callbacks implemented here, which
 * open an event, open a dialog, resend a receipt email or redeem a product.
 */
package com.ralvalix.toapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Implements the listener interface of each fragment it hosts. The onListFragmentInteraction
 * overloads share one name, and Java picks among them by the static type of the item argument.
 */
public class EventList extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        EventFragment.OnListFragmentInteractionListener,
        EventInfo.OnFragmentInteractionListener,
        UserSettings.OnFragmentInteractionListener,
        PlayerEdit.OnFragmentInteractionListener,
        ListDownloadFragment.OnFragmentInteractionListener,
        aboutUs.OnFragmentInteractionListener,
        ForceUpdateChecker.OnUpdateNeededListener,
        EventSearch.OnFragmentInteractionListener,
        BCPShopFragment.OnFragmentInteractionListener,
        BCPProductsListFragment.OnListFragmentInteractionListener,
        ReceiptFragment.OnListFragmentInteractionListener,
        PlayerDetailFragment.OnFragmentInteractionListener,
        TokenFragment.OnListFragmentInteractionListener,
        LeagueEventFragment.OnListFragmentInteractionListener,
        BankAccountDetails2.OnFragmentInteractionListener,
        TransactionFragment.OnListFragmentInteractionListener,
        BankAccountWebViewFragment.OnFragmentInteractionListener,
        PodFragment.OnListFragmentInteractionListener {

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment mainFragment;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.activity_event_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Installing the toolbar as action bar is what gives onCreateOptionsMenu a place to show
        // the event_list menu, and gives the drawer toggle below a place to draw its button.
        setSupportActionBar(toolbar);

        //Load event fragment
        try {
            Class fragmentClass;
            // Only the presence of the playerEdit extra is checked, never its value: any intent
            // carrying that key opens PlayerEdit instead of EventFragment.
            fragmentClass = getIntent().hasExtra("playerEdit") ? PlayerEdit.class : EventFragment.class;
            // Reflection calls the public no-argument constructor. Any exception it throws is
            // caught below, which leaves mainFragment null.
            mainFragment = (Fragment) fragmentClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            mainFragment = null;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Runs only on a fresh start. After recreation the fragment manager restores whatever
        // fragment was already in flContent, and replacing it again would throw that restored
        // screen away.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction().replace(R.id.flContent, mainFragment).commit();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer button to opening and closing the drawer, using the
        // two strings as accessibility descriptions.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Sets the button's indicator to match the drawer's current open or closed state, which
        // matters after the activity is recreated with the drawer open.
        toggle.syncState();

        //nav
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Passes this activity as the OnUpdateNeededListener, so that a required update comes back
        // into onUpdateNeeded below.
        ForceUpdateChecker.check(this);
    }

    /**
     * Offers two ways out. Update hands the URL to redirectStore, while "No, thanks" finishes this
     * activity.
     */
    @Override
    public void onUpdateNeeded(final String updateUrl) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("New version available")
                .setMessage("Please, update app to new version to continue reposting.")
                .setPositiveButton("Update",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                redirectStore(updateUrl);
                            }
                        }).setNegativeButton("No, thanks",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create();
        dialog.show();
    }

    /**
     * ACTION_VIEW with the parsed URI lets whichever installed app handles that URI open it.
     * FLAG_ACTIVITY_NEW_TASK starts that app in its own task rather than on top of this one.
     */
    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(updateUrl));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * A single empty body satisfies every implemented interface that declares
     * onFragmentInteraction(Uri), since their signatures are identical.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * A tapped event is opened as a separate EventActivity, not as a fragment. Only its eventId is
     * passed, inside the extras bundle under the key "eventId".
     */
    @Override
    public void onListFragmentInteraction(EventItem item) {
        Intent eIntent = new Intent(this, EventActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("eventId", item.eventId);
        eIntent.putExtras(bundle);
        startActivity(eIntent);
    }

    public void onListFragmentInteraction(Pairing item) {

    }

    public void onListFragmentInteraction(Placing item) {

    }

    /**
     * The tapped token is not read: every token opens the same LeagueEventFragment with argument
     * 1. It is shown as a dialog through show(), not placed in flContent.
     */
    @Override
    public void onListFragmentInteraction(final TokenItem item) {
        FragmentManager fragmentManager = getSupportFragmentManager();

        LeagueEventFragment newFragment = LeagueEventFragment.newInstance(1);
        newFragment.show(fragmentManager, "Event Selection Fragment");
    }

    /**
     * Back closes an open drawer first. Only when the drawer is closed does Back reach the default
     * handling, which pops the "eventList" back stack before leaving the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.event_list, menu);
        return true;
    }

    /**
     * Each event item swaps in EventFragment.newInstance(1, n, false), with a fixed n per item;
     * for example, R.id.XWing_events passes 3. Every swap is added to the back stack. The method
     * returns true for any id, including ids that match no branch.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.W40K_events) {
            EventFragment fragment = EventFragment.newInstance(1, 1, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack("eventList").commit();

        } else if( id == R.id.AoS_events) {
            EventFragment fragment = EventFragment.newInstance(1, 4, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack("eventList").commit();

        } else if( id == R.id.Warmachine_events) {
            EventFragment fragment = EventFragment.newInstance(1, 2, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack("eventList").commit();

        } else if( id == R.id.Malifaux_events) {
            EventFragment fragment = EventFragment.newInstance(1, 6, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack("eventList").commit();

        } else if(id == R.id.XWing_events) {
            EventFragment fragment = EventFragment.newInstance(1, 3, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack("eventList").commit();

        } else if(id == R.id.BloodBowl_events) {
            EventFragment fragment = EventFragment.newInstance(1, 8, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack("eventList").commit();

        } else if(id == R.id.Generic_events) {
            EventFragment fragment = EventFragment.newInstance(1, 0, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack("eventList").commit();

        } else if(id == R.id.Shadespire_events) {
            EventFragment fragment = EventFragment.newInstance(1, 9, false);
            getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack("eventList").commit();
        } else if (id == R.id.search_events) {
            // Search is gated on the current user's subscribed flag. Non-subscribers get a toast,
            // and flContent stays as it is.
            if(User.getCurrentUser().subscribed) {
                EventSearch newFrag = EventSearch.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, newFrag).addToBackStack("eventList").commit();
            } else {
                Toast.makeText(this, "Event search is only available to subscribers.", Toast.LENGTH_LONG).show();
            }
        }

        return true;
    }

    /**
     * Opens the event's details in flContent as an EventInfo keyed by eventId.
     * PodContent.dismissFragment() is called before the transaction is committed.
     */
    public void onListFragmentInteraction(FullEvent nextEvent) {

        EventInfo fragment;

        try {
            fragment = EventInfo.newInstance(nextEvent.eventId);
        } catch (Exception e) {
            e.printStackTrace();
            fragment = null;
        }
        PodContent.dismissFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack("eventList").commit();
    }

    /**
     * Each screen branch replaces flContent, pushes the change onto the back stack and closes the
     * drawer. Any exception thrown inside the branches is caught and ignored. Returning true tells
     * NavigationView to show the tapped item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        EventFragment fragment;
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        try {
            if (id == R.id.nav_my_events) {
                // Uses -1 as the second argument, a value the options menu never passes.
                fragment = EventFragment.newInstance(1, -1, false);
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, fragment).addToBackStack("eventList").commit();
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
            } else if (id == R.id.nav_settings) {
                UserSettings newFrag = UserSettings.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, newFrag).addToBackStack("eventList").commit();
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                drawer.closeDrawer(GravityCompat.START);
            } else if (id == R.id.nav_about) {
                aboutUs aFrag = new aboutUs();
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, aFrag).addToBackStack("eventList").commit();
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                drawer.closeDrawer(GravityCompat.START);
            } else if (id == R.id.nav_logout) {
                // The callback ignores both its result and its exception, so the user is moved to
                // LoginActivity once logOut calls back, whatever the outcome.
                User.logOut(new BCPStringCallback<String>() {
                    public void done(String s, Exception e) {
                        Intent newIntent = new Intent(EventList.this, LoginActivity.class);
                        startActivity(newIntent);
                        // Finishing removes this activity from the task, so Back from the login
                        // screen does not return here.
                        finish();
                    }
                });
            } else if (id == R.id.nav_tokens) {
                TokenFragment tFrag = TokenFragment.newInstance(1);
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, tFrag).addToBackStack("eventList").commit();
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                drawer.closeDrawer(GravityCompat.START);
            } else if (id == R.id.nav_payment_account) {
                BankAccountDetails2 bFrag = BankAccountDetails2.newInstance();
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, bFrag).addToBackStack("eventList").commit();
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                drawer.closeDrawer(GravityCompat.START);
            } else if (id == R.id.nav_transactions) {
                TransactionFragment tFrag = TransactionFragment.newInstance(1);
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, tFrag).addToBackStack("eventList").commit();
                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

                drawer.closeDrawer(GravityCompat.START);
            } else if (id == R.id.nav_shop || id == R.id.nav_receipts) {
                Fragment shopFrag = id == R.id.nav_shop ? BCPShopFragment.newInstance() : ReceiptFragment.newInstance(1);
                getSupportFragmentManager().beginTransaction().replace(R.id.flContent, shopFrag).addToBackStack("eventList").commit();
                ((DrawerLayout) findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
            }
        } catch(Exception e) {

        }

        return true;
    }

    //SHOP METHODS
    @Override
    public void onListFragmentInteraction(final BCPProductReceipt item) {
        // Nothing happens for a null receipt or one whose parseSelf is null. Otherwise resendEmail
        // reports through the callback, which shows a toast for success or for failure.
        if(item != null) {
            if(item.parseSelf != null) {
                // act is captured because inside the anonymous callback "this" refers to the
                // callback object, which cannot serve as the toast's Context.
                final EventList act = this;
                item.resendEmail(new BCPStringCallback<String>() {
                    public void done(String result, Exception e) {
                        if(e == null) {
                            Toast.makeText(act, "Email resent.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(act, "An error occured while resending your email.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }

    }

    @Override
    public void onListFragmentInteraction(final BCPProduct p) {
        // An available product goes through a Yes/No confirmation. An unavailable one only shows
        // its unavailableReason as a toast.
        if(p.available) {
            final EventList act = this;
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle("Redeem Reward?")
                    .setMessage("Would you like to redeem this reward?")
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ProductsContent.startLoadingDialog();
                                    p.purchaseProductForUser(User.getCurrentUser(), new BCPStringCallback<String>() {
                                        public void done(String result, Exception e) {
                                            // The loading dialog is hidden before the result is
                                            // checked, so it closes on both success and failure.
                                            ProductsContent.hideLoadingDialog();
                                            if(e == null) {
                                                Toast.makeText(act, "Reward redeemed. Check your email for your reward.", Toast.LENGTH_LONG).show();
                                            } else {
                                                Toast.makeText(act, "An error occured while redeeming your reward.", Toast.LENGTH_LONG).show();
                                            }
                                            // The product list in ProductsContent.shop is reloaded
                                            // after either outcome, not only after a successful
                                            // redemption.
                                            ProductsContent.loadProducts(ProductsContent.shop);

                                        }
                                    });
                                }
                            }).setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create();
            dialog.show();
        } else {
            Toast.makeText(this, p.unavailableReason, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onListFragmentInteraction(TransactionListModel item) {

    }
}
