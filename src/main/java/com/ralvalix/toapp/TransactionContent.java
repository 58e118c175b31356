/*
 * Holds the static state behind the transaction list screen. ALL_TRANSACTIONS keeps every row
 * loaded for the current user, and TRANSACTIONS is the filtered subset given to the list adapter.
 * setCaller, and optionally setFragment, must run before loadPlayers or filterPlayers, because
 * both dereference the RecyclerView's adapter. A load clears both lists, refills ALL_TRANSACTIONS,
 * then reapplies the remembered filterString to rebuild TRANSACTIONS.
 */
package com.ralvalix.toapp;

import android.app.ProgressDialog;

import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A INTERNAL COPY OF TRANSACTION LIST
 */
public class TransactionContent {

    /**
     * A list of TRANSACTIONS that are filtered to match the search
     */
    public static final List<TransactionListModel> TRANSACTIONS = new ArrayList<TransactionListModel>();

    /**
     * All transactions loaded for the current owner
     */
    public static final List<TransactionListModel> ALL_TRANSACTIONS = new ArrayList<TransactionListModel>();

    /**
     * Its adapter is notified after every change and is used without a null check, so it must be
     * attached by the time filtering runs.
     */
    public static RecyclerView caller;

    /**
     * The last filter applied; it starts null, and filterPlayers treats null the same as an empty
     * filter.
     */
    public static String filterString;

    public static TransactionFragment frag;

    /**
     * Both lists are cleared before the query starts, so the screen never mixes rows from an
     * earlier load. On failure the toast is shown, the filter still runs on the empty list, and
     * the dialog is hidden.
     */
    public static void loadPlayers()
    {
        startLoadingDialog();
        clearAllPlayers();
        clearTempPlayers();
        Transaction.loadAllTransactionsForOwnerId(User.getCurrentUser().parseSelf.getObjectId(), new BCPArrayCallback<ArrayList>() {
            @Override
            public void done(final ArrayList transactionsReturned, Exception e) {

                // The toast needs an attached activity, so it is skipped when the fragment is
                // missing or detached.
                if (e != null && frag != null && frag.getActivity() != null)
                {
                    Toast.makeText(frag.getActivity(), "Could not load transactions", Toast.LENGTH_LONG).show();
                }

                // Add each player to an array for later filtering
                if (transactionsReturned != null)
                {
                    for (int i=0; i < transactionsReturned.size(); i++)
                    {
                        addAllPlayer((TransactionListModel) transactionsReturned.get(i), i);
                    }
                }
                // Reapplies the current search so a reload keeps the same view; for example,
                // filter "ann" keeps a row named "Joanne Smith".
                filterPlayers(filterString);
                caller.getAdapter().notifyDataSetChanged();

                hideLoadingDialog();
            }
        });
    }

    public static void setFragment(TransactionFragment frag)
    {
        TransactionContent.frag = frag;
    }

    /**
     * Each call replaces frag.progress with a new non-cancelable dialog, which stays up until
     * hideLoadingDialog dismisses it. Nothing is shown when no fragment is set.
     */
    public static void startLoadingDialog()
    {
        if (frag != null)
        {
            frag.progress = new ProgressDialog(frag.getActivity());
            frag.progress.setTitle("Loading");
            frag.progress.setMessage("Loading players...");
            frag.progress.setCancelable(false);
            frag.progress.show();
        }
    }

    public static void hideLoadingDialog()
    {
        if (frag != null)
        {
            if (frag.progress != null)
            {
                frag.progress.dismiss();
            }
        }
    }

    public static void setCaller(RecyclerView caller)
    {
        TransactionContent.caller = caller;
    }

    private static void addAllPlayer(TransactionListModel item, int pos) {
        ALL_TRANSACTIONS.add(item);
    }

    private static void addTempPlayer(TransactionListModel item, int pos) {
        TRANSACTIONS.add(item);
    }

    private static void clearTempPlayers() {
        TRANSACTIONS.clear();
    }
    private static void clearAllPlayers()
    {
        ALL_TRANSACTIONS.clear();
    }

    /**
     * With a null or empty filter every row is copied; otherwise a row is kept when its lowercased
     * playerName contains the lowercased filter. For example, "SMI" keeps "John Smith". "".equals
     * is checked first, so a null filter never reaches toLowerCase.
     */
    public static void filterPlayers(String filterString)
    {
        TransactionContent.filterString = filterString;
        clearTempPlayers();
        if ("".equals(filterString) || filterString == null)
        {
            for (int i = 0; i < ALL_TRANSACTIONS.size(); i++)
            {
                addTempPlayer(ALL_TRANSACTIONS.get(i),i);
            }
            caller.getAdapter().notifyDataSetChanged();
            return;
        }

        for (int i = 0; i < ALL_TRANSACTIONS.size(); i++)
        {
            // Rows without a player name never match a non-empty filter.
            if (ALL_TRANSACTIONS.get(i) != null && ALL_TRANSACTIONS.get(i).playerName != null)
            {
                if (ALL_TRANSACTIONS.get(i).playerName.toLowerCase().contains(filterString.toLowerCase()))
                {
                    addTempPlayer(ALL_TRANSACTIONS.get(i),i);
                }
            }
        }


        caller.getAdapter().notifyDataSetChanged();


    }

}
