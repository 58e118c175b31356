/*
 * Builds the roster screen for one event: a search box, checked-in and registered counts, a
 * new-player button and a list whose data and loading live in the static RosterContent.
 * onCreateView hands the RecyclerView and this fragment to RosterContent and then starts
 * loadPlayers. The public progress field, newPlayerButton and the count setters are left for
 * RosterContent to update. Uploading an army list takes three steps. First showListUploadMenu
 * remembers the player and opens a document picker. Then onActivityResult turns the pick into one
 * PDF in the cache directory. Finally launchAWSUpload sends that file to storage and saves its
 * link on the player.
 */
package com.ralvalix.toapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;

import crl.android.pdfwriter.PDFWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * The event roster: search, registered and checked-in counts, a button to add a player (or a team
 * for team events), army-list upload for a player, and an "Email Roster" menu item.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class RosterFragment extends Fragment implements View.OnClickListener {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_EVENT_ID = "event-id";
    /**
     * Request codes for the two pickers; onActivityResult ignores any other code.
     */
    public static final int REQUEST_SUBMIT_PDF = 2;
    public static final int REQUEST_SUBMIT_IMAGES = 5;

    private int mColumnCount = 1;
    private String eventId;
    private OnListFragmentInteractionListener mListener;

    /**
     * Shown and hidden by RosterContent.
     */
    public ProgressDialog progress;
    /**
     * Labelled "New Player" or "New Team" by RosterContent once the event is loaded.
     */
    public Button newPlayerButton;
    private EditText playerSearch;
    private TextView checkedInPlayers;
    private TextView registeredPlayers;
    /**
     * The player whose list is being uploaded.
     */
    private Player uploadPlayer;

    public RosterFragment() {
    }

    /**
     * Both values go through the arguments Bundle, so they are restored when the fragment is
     * re-created.
     */
    public static RosterFragment newInstance(int columnCount, String eventId) {
        RosterFragment fragment = new RosterFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putString(ARG_EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            eventId = getArguments().getString(ARG_EVENT_ID);
        }
        // Without this, onCreateOptionsMenu is not called and the export item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_roster_list, container, false);

        newPlayerButton = (Button) view.findViewById(R.id.newPlayerButton);
        newPlayerButton.setOnClickListener(this);
        view.findViewById(R.id.cancelFilterButton).setOnClickListener(this);
        checkedInPlayers = (TextView) view.findViewById(R.id.txtCheckedInPlayers);
        registeredPlayers = (TextView) view.findViewById(R.id.txtRegisteredPlayers);

        // The filter survives reloads in RosterContent, so the box shows it again.
        playerSearch = (EditText) view.findViewById(R.id.rosterSearch);
        playerSearch.setText(RosterContent.filterString);
        playerSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action applies the filter; returning false for other
                // actions leaves them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    RosterContent.filterPlayers(playerSearch.getText().toString());
                    return true;
                }
                return false;
            }
        });

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.rosterList);
        Context context = recyclerView.getContext();
        // One column or fewer gives a vertical list; more gives a grid with that many columns.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }
        // Registered before loadPlayers is called, so RosterContent has the list and this fragment
        // when it starts.
        RosterContent.setCaller(recyclerView);
        RosterContent.setFragment(this);
        recyclerView.setAdapter(new MyRosterRecyclerViewAdapter(RosterContent.PLAYERS, mListener));
        RosterContent.loadPlayers(eventId, false);
        return view;
    }

    /**
     * onCreateView must have run first, since checkedInPlayers is null before that; the same holds
     * for registeredPlayers below.
     */
    public void setCheckedInPlayers(int count) {
        checkedInPlayers.setText("Checked In: " + count);
    }

    public void setRegisteredPlayers(int count) {
        registeredPlayers.setText("Registered: " + count);
    }

    @Override
    public void onClick(View v) {
        // Clears both the box and the filter, so they stay in step; clearing only the text would
        // leave the list filtered.
        if (v.getId() == R.id.cancelFilterButton) {
            playerSearch.setText("");
            RosterContent.filterPlayers("");
        } else if (v.getId() == R.id.newPlayerButton) {
            // Until RosterContent.currentEvent is loaded, the event counts as not a team event,
            // and a tap goes to the player branch.
            if (RosterContent.currentEvent != null && RosterContent.currentEvent.teamEvent) {
                // addToBackStack lets Back return to this roster from the team screen.
                TeamRosterFragment roster = TeamRosterFragment.newInstance(1, eventId, null);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.flContent, roster).addToBackStack(null).commit();
            } else if (mListener != null) {
                // A null player opens a blank player form.
                mListener.onListFragmentInteraction(null);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.roster_options_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.exportRoster) {
            // With no event loaded there is nothing to export, but the item is still reported as
            // handled.
            if (RosterContent.currentEvent == null) {
                return true;
            }
            // Sent to the signed-in user's address, as the placings export does.
            RosterContent.currentEvent.exportRosterWithEmailAddress(User.getCurrentUser().email, new BCPStringCallback<String>() {
                @Override
                public void done(String s, Exception e) {
                    // The callback can arrive after the fragment has left its activity;
                    // getActivity() is then null and no toast is shown.
                    if (getActivity() == null) {
                        return;
                    }
                    if (e == null) {
                        Toast.makeText(getActivity(), "Roster email sent.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getActivity(), "An error occured while emailing you the roster.", Toast.LENGTH_LONG).show();
                    }
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lets the organiser upload an army list for the player: one PDF file, or images that are put
     * together into a PDF, one page each.
     */
    public void showListUploadMenu(Player player) {
        // Kept in a field because the picker's answer arrives later in onActivityResult, which
        // gets no player of its own.
        uploadPlayer = player;
        CharSequence[] items = {"PDF File", "Images"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Upload List From?");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                open.addCategory(Intent.CATEGORY_OPENABLE);
                // which is the index into items: 0 is "PDF File" and 1 is "Images".
                if (which == 0) {
                    open.setType("application/pdf");
                    startActivityForResult(open, REQUEST_SUBMIT_PDF);
                } else {
                    open.setType("image/*");
                    // Only the image picker allows several picks; the PDF branch takes a single
                    // document.
                    open.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    startActivityForResult(open, REQUEST_SUBMIT_IMAGES);
                }
            }
        });
        builder.create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Foreign request codes, cancelled picks, empty results and a missing uploadPlayer all
        // return here with nothing done.
        if ((requestCode != REQUEST_SUBMIT_PDF && requestCode != REQUEST_SUBMIT_IMAGES)
                || resultCode != Activity.RESULT_OK || resultData == null || uploadPlayer == null) {
            return;
        }
        try {
            ContentResolver resolver = getActivity().getContentResolver();
            // A random name keeps each upload distinct, and launchAWSUpload uses the same name as
            // the storage key.
            File file = new File(getActivity().getCacheDir(), UUID.randomUUID().toString() + ".pdf");
            if (requestCode == REQUEST_SUBMIT_PDF) {
                InputStream in = resolver.openInputStream(resultData.getData());
                try {
                    OutputStream out = new FileOutputStream(file);
                    try {
                        // The PDF is copied as it is; the nested finally blocks close both streams
                        // even if the copy throws.
                        Utils.CopyStream(in, out);
                    } finally {
                        out.close();
                    }
                } finally {
                    in.close();
                }
            } else {
                ArrayList<Uri> uris = new ArrayList<>();
                // Several chosen images arrive in ClipData, while a single pick may come only
                // through getData, so both are handled.
                if (resultData.getClipData() != null) {
                    for (int i = 0; i < resultData.getClipData().getItemCount(); i++) {
                        uris.add(resultData.getClipData().getItemAt(i).getUri());
                    }
                } else {
                    uris.add(resultData.getData());
                }
                writeImagesToPdf(resolver, uris, file);
            }
            // Reached only once the file is complete; any exception above, including finding no
            // readable image, goes to the toast instead.
            launchAWSUpload(file);
        } catch (Exception e) {
            Toast.makeText(getActivity(), "Unable to open file.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One A4 page (595 x 842 points) per image, scaled to fit, written with PDFWriter as PlayerEdit
     * does.
     */
    private void writeImagesToPdf(ContentResolver resolver, ArrayList<Uri> uris, File file) throws Exception {
        PDFWriter pdfWriter = new PDFWriter(595, 842);
        boolean firstPage = true;
        for (Uri uri : uris) {
            InputStream in = resolver.openInputStream(uri);
            // An image that cannot be decoded gives null and is skipped.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            if (bitmap == null) {
                continue;
            }
            // The smaller ratio fits the whole image on the page and keeps its shape. Example: a
            // 2000 x 1000 image gives min(0.2975, 0.842) = 0.2975 and becomes 595 x 297; a 1190 x
            // 1684 image gives 0.5 and becomes exactly 595 x 842.
            float scale = Math.min(595f / bitmap.getWidth(), 842f / bitmap.getHeight());
            // Math.max(1, ...) keeps each side at least one pixel when a very thin image rounds
            // down to zero, which createScaledBitmap would reject.
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (bitmap.getWidth() * scale)),
                    Math.max(1, (int) (bitmap.getHeight() * scale)), true);
            // The writer starts with one page, so pages are added from the second image on.
            if (!firstPage) {
                pdfWriter.newPage();
            }
            // PDF coordinates run up from the bottom edge, so y = 842 - height puts the image
            // flush with the top, and x = 0 puts it against the left edge.
            pdfWriter.addImage(0, 842 - scaled.getHeight(), scaled, "1 0 0 1");
            firstPage = false;
        }
        // If firstPage is still true, no image decoded, so nothing is written and onActivityResult
        // shows its error toast.
        if (firstPage) {
            throw new Exception("No images could be read.");
        }
        OutputStream out = new FileOutputStream(file);
        try {
            // asString builds the whole document as text; ISO-8859-1 turns each character from 0
            // to 255 into the one byte of the same value.
            out.write(pdfWriter.asString().getBytes("ISO-8859-1"));
        } finally {
            out.close();
        }
    }

    /**
     * Uploads the file under its own name and, once the upload completes, stores the link on the
     * player and reloads the roster.
     */
    private void launchAWSUpload(File file) {
        // Copied into a local final, so the callbacks keep this player even if another pick
        // changes uploadPlayer in the meantime.
        final Player player = uploadPlayer;
        final String key = file.getName();
        final ProgressDialog uploading = new ProgressDialog(getActivity());
        uploading.setTitle("Uploading");
        uploading.setMessage("Uploading the list...");
        // Not cancelable, so it stays up until the completed or failed branch dismisses it.
        uploading.setCancelable(false);
        uploading.show();

        AmazonUtil.getTransferUtility(getActivity()).upload(PlayerEdit.BUCKET_NAME, key, file)
                .setTransferListener(new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // Only these two states dismiss the dialog.
                        if (state.equals(TransferState.COMPLETED)) {
                            // The link is set on the player before saveList runs, so that save
                            // includes it.
                            player.armyList = AmazonUtil.getListUrl(key);
                            player.saveList(new BCPStringCallback<String>() {
                                @Override
                                public void done(String result, Exception e) {
                                    // Dismissed before the activity check, so the dialog is closed
                                    // even when the fragment is gone.
                                    uploading.dismiss();
                                    if (getActivity() == null) {
                                        return;
                                    }
                                    if (e == null) {
                                        Toast.makeText(getActivity(), "Upload Successful.", Toast.LENGTH_SHORT).show();
                                        // The roster is refreshed only after a successful save; a
                                        // failed save leaves the list as it was.
                                        RosterContent.refresh();
                                    } else {
                                        Toast.makeText(getActivity(), "Error: Save failed.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else if (state.equals(TransferState.FAILED)) {
                            uploading.dismiss();
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "Upload failed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
                    }

                    @Override
                    public void onError(int id, Exception ex) {
                    }
                });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so a host without the interface is caught at once rather than on
        // the first tap.
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Called with a player to open, or with null from the new-player button for a blank form.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Player item);
    }
}
