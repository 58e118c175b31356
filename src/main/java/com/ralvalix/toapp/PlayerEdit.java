/*
 * Lets a player edit their entry for one event: faction, event password and the army list they
 * submit. On view creation it chains three asynchronous loads (the event, then the armies of its
 * game system, then the player) behind one blocking progress dialog. A list can come from a picked
 * PDF, from typed text rendered into a PDF, or from gallery images or camera photos rendered one
 * per page into a PDF. These paths lead to launchAWSUpload, which sends the file to an S3 bucket;
 * once UploadListener sees the transfer complete, the link is stored on the player. Request codes
 * route permission prompts and activity results back into these paths, and fields such as
 * pdfFileToOpen, pendingImageUri and images carry state between those callbacks.
 */
package com.ralvalix.toapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.parse.ParseObject;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import crl.android.pdfwriter.PDFWriter;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Serves as the click listener for all six buttons wired in onCreateView; onClick dispatches on
 * the view id.
 */
public class PlayerEdit extends Fragment implements View.OnClickListener{

    //AWS S3 Constants
    public static final String BUCKET_NAME = "bcp-army-lists";
    private static final int MILS_IN_INCH = 1000;
    /**
     * Request codes shared by permission prompts and activity results. REQUEST_SUBMIT_PDF and
     * REQUEST_SUBMIT_IMAGES each serve both kinds, so each callback's switch chooses the next step
     * from the code alone.
     */
    public static final int REQUEST_OPEN_PDF = 1;
    public static final int REQUEST_SUBMIT_PDF = 2;
    public static final int REQUEST_WRITE_FILE = 3;
    public static final int REQUEST_DOWNLOAD_PDF = 4;
    public static final int REQUEST_SUBMIT_IMAGES = 5;
    public static final int REQUEST_WRITE_IMAGES_FILE = 6;
    public static final int REQUEST_IMAGE_CAPTURE = 7;

    /**
     * Event whose player entry is edited. It is taken from a sticky EventBus String on first view
     * creation and kept across recreation through onSaveInstanceState.
     */
    private String eventId;
    /**
     * Player record loaded in onCreateView. It stays null until that load returns a non-empty
     * list, and the view, download and save handlers read it directly.
     */
    private Player player;
    private TransferUtility transferUtility;
    /**
     * One field reused for the loading, uploading and saving dialogs. Each new dialog replaces the
     * reference, and UploadListener dismisses whichever dialog is current when the transfer ends.
     */
    private ProgressDialog progress;
    /**
     * Filesystem path of the PDF that launchAWSUpload sends. It is set by the PDF picker result,
     * or by either writer just before the upload or its permission request.
     */
    private String pdfFileToOpen;
    /**
     * Files created for camera shots, in creation order. The last one is the fallback source when
     * the camera result carries no data URI.
     */
    private ArrayList<File> picturesTaken = new ArrayList<>();
    /**
     * Bitmaps collected for an image-based list, filled asynchronously by target. It is recreated
     * empty each time the image button starts a new list.
     */
    private ArrayList<Bitmap> images;
    /**
     * Round copied from the loaded event. The three submission buttons refuse when it is above 1,
     * so rounds 0 and 1 still accept lists.
     */
    private int currentRound;
    /**
     * Picked image URI held while the read-permission prompt is open, so that
     * onRequestPermissionsResult can still add it afterwards.
     */
    private Uri pendingImageUri;
    /**
     * Link for the file being uploaded. It is written to player.armyList only when the transfer
     * completes.
     */
    private String pendingListUrl;

    /**
     * Set only when the loaded event has passwords enabled; the save button changes the password
     * only when this is true.
     */
    private boolean passwordEnabled = false;

    /**
     * Host activity, set in onAttach and cleared in onDetach. Several dialogs and intents cast it
     * to EventList, so the host must be of that type as well.
     */
    private OnFragmentInteractionListener mListener;

    public PlayerEdit() {
        // Required empty public constructor
    }

    public static PlayerEdit newInstance() {
        PlayerEdit fragment = new PlayerEdit();
        return fragment;
    }

    /**
     * Picasso callback that appends each loaded bitmap to images. It is kept in a field because
     * Picasso holds targets only weakly, and a local target could be collected before its load
     * finishes. Failed loads are dropped silently, so the resulting PDF simply has fewer pages.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
            images.add(bitmap);
        }

        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring eventId here lets a recreated fragment skip the sticky event, which was
        // already removed on first use.
        if (savedInstanceState != null) {
            eventId = savedInstanceState.getString("eventId");
        }
        transferUtility = AmazonUtil.getTransferUtility(this.getActivity().getApplicationContext());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("eventId", eventId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstance) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_player_edit, container, false);

        // The event id arrives as a sticky String on the EventBus. Removing it here means it must
        // be posted before this view is first created; later view creations reuse the stored id.
        if (eventId == null) {
            eventId = EventBus.getDefault().removeStickyEvent(String.class);
        }

        final TextView passwordEditor = view.findViewById(R.id.eventPassword);
        final Spinner factionSpinner = view.findViewById(R.id.factionSpinner);

        Button armyListFileButton = view.findViewById(R.id.armyListFileButton);
        Button armyListManualButton = view.findViewById(R.id.armyListManualButton);
        Button amryListViewButton = view.findViewById(R.id.viewList);
        Button saveButton = view.findViewById(R.id.playerEditSaveButton);
        Button armyListImageButton = view.findViewById(R.id.armyListImageButton);

        armyListFileButton.setOnClickListener(this);
        armyListManualButton.setOnClickListener(this);
        amryListViewButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        armyListImageButton.setOnClickListener(this);
        view.findViewById(R.id.downloadList).setOnClickListener(this);

        // Blocking dialog shown while the chained loads run. Each failure branch below dismisses
        // it; on success it closes when the player load returns.
        progress = new ProgressDialog(this.getActivity());
        progress.setTitle("Loading");
        progress.setMessage("Loading your information...");
        progress.setCancelable(false);
        progress.show();

        // First of three nested loads. The event settings feed the password field and the round
        // gate, and the event's game system selects the factions. Only then is the player fetched,
        // so that its faction can be matched against the spinner's items.
        FullEvent.loadEventWithEventId(eventId, new BCPFullEventCallback<FullEvent>() {
            @Override
            public void done(final FullEvent event, Exception e) {
                if (e == null) {
                    // Without event passwords the field is cleared, and passwordEnabled stays
                    // false, so save ignores whatever the field holds.
                    if (!event.passwordsEnabled) {
                        passwordEditor.setText("");
                    } else {
                        passwordEnabled = true;
                    }

                    currentRound = event.currentRound;

                    Army.loadAllArmiesForSystem(event.gameSystem, new BCPArrayCallback<ArrayList>() {
                        @Override
                        public void done(ArrayList armies, Exception e) {
                            if (e == null) {
                                try {
                                    ArrayList<String> factionNames = new ArrayList<>();

                                    // Each result is wrapped as an Army only to read its name; the
                                    // names fill the spinner in the order they were returned.
                                    for (int i = 0; i < armies.size(); i++) {
                                        Army newArmy = new Army((ParseObject)armies.get(i));

                                        factionNames.add(newArmy.name);
                                    }

                                    // When the system has no factions the spinner is hidden, which
                                    // also makes the faction matching and the save skip it.
                                    if (factionNames.size() == 0) {
                                        factionSpinner.setVisibility(View.GONE);
                                    } else {
                                        factionSpinner.setVisibility(View.VISIBLE);

                                        ArrayAdapter<String> factionAdapter = new ArrayAdapter<String>(PlayerEdit.this.getContext(), android.R.layout.simple_spinner_item, factionNames);
                                        factionSpinner.setAdapter(factionAdapter);
                                    }

                                    // Loads the players for this event and the current user; only
                                    // the first result is used.
                                    Player.loadPlayerForEventIdAndUser(eventId, new BCPArrayCallback<ArrayList>() {
                                        @Override
                                        public void done(ArrayList players, Exception e) {
                                            progress.dismiss();
                                            if (e == null) {
                                                // With no player record, player stays null and the
                                                // spinner keeps its first item.
                                                if (players.size() > 0)
                                                {
                                                    player = (Player) players.get(0);

                                                    // Selects the first spinner item whose text equals
                                                    // the stored army name, ignoring case. With no
                                                    // match, index stays 0, so the first faction is
                                                    // shown and is what the next save stores.
                                                    if (player.armyName != "" && factionSpinner.getVisibility() == View.VISIBLE) {
                                                        int index = 0;
                                                        for (int i = 0; i < factionSpinner.getCount(); i++)
                                                        {
                                                            if (factionSpinner.getItemAtPosition(i).toString()
                                                                    .equalsIgnoreCase(player.armyName))
                                                            {
                                                                index = i;
                                                                break;
                                                            }
                                                        }

                                                        factionSpinner.setSelection(index);
                                                    }
                                                }
                                            }
                                        }
                                    });
                                } catch (Exception ex) {
                                    // A failure while building the factions or starting the player
                                    // load still closes the dialog.
                                    progress.dismiss();
                                }
                            } else {
                                progress.dismiss();
                            }
                        }
                    });
                } else {
                    progress.dismiss();
                }
            }
        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        // Continues whichever flow asked for a permission, keyed by the request code used when
        // asking.
        switch(requestCode)
        {
            // Read access for an upload: the upload proceeds only when access is granted;
            // pdfFileToOpen was set before the prompt was shown.
            case REQUEST_SUBMIT_PDF:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    launchAWSUpload();

                } else {

                    Toast.makeText(this.getActivity(), "You must allow this permission to upload your list.", Toast.LENGTH_LONG).show();

                }
                break;
            // Reached after the write-access prompt for a typed list. launchFileWriteFromText runs
            // for either answer and reports its own save failure.
            case REQUEST_WRITE_FILE:
                launchFileWriteFromText();
                break;
            // A read prompt for a picked image leads to a second prompt for write access when that
            // is missing. The image is added once the prompts are past, using the URI parked in
            // pendingImageUri.
            case REQUEST_SUBMIT_IMAGES:
                if (ContextCompat.checkSelfPermission(this.getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_WRITE_IMAGES_FILE);

                } else {
                    addImage(pendingImageUri);
                }
                break;
            case REQUEST_WRITE_IMAGES_FILE:
                addImage(pendingImageUri);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch(requestCode)
        {
            // Picked PDF: its URI is resolved to a file path, because launchAWSUpload opens the
            // file by path. The file is then uploaded, or read access is requested first.
            case REQUEST_SUBMIT_PDF:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    // The document selected by the user won't be returned in the intent.
                    // Instead, a URI to that document will be contained in the return intent
                    // provided to this method as a parameter.  Pull that URI using
                    // resultData.getData().
                    Uri uri = null;

                    if (resultData != null) {
                        uri = resultData.getData();
                    }

                    try {

                        // getPath throws for a null URI and returns null for one it cannot
                        // resolve. Both cases end in a toast without an upload.
                        String path = getPath(uri);

                        if (path == null) {
                            Toast.makeText(this.getActivity(), "Could not find the filepath of the selected file", Toast.LENGTH_LONG).show();
                            return;
                        }

                        pdfFileToOpen = path;

                        if (ContextCompat.checkSelfPermission(this.getActivity(),
                                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            // Reusing REQUEST_SUBMIT_PDF here means a granted answer goes straight
                            // on to launchAWSUpload.
                            requestPermissions(
                                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_SUBMIT_PDF);

                        } else {
                            // Permission has already been granted

                            launchAWSUpload();

                        }
                    }
                    catch(Exception e) {
                        Toast.makeText(this.getActivity(), "Unable to open file.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Picked image: if read access is missing, the URI is parked in pendingImageUri until
            // the prompt returns; otherwise the image is added at once.
            case REQUEST_SUBMIT_IMAGES:
                if (resultCode == Activity.RESULT_OK) {
                    if (ContextCompat.checkSelfPermission(this.getActivity(),
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                        pendingImageUri = resultData != null ? resultData.getData() : null;
                        requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_SUBMIT_IMAGES);

                    } else {
                        Uri uri = null;

                        if (resultData != null) {
                            uri = resultData.getData();
                        }

                        try {
                            addImage(uri);
                        }
                        catch(Exception e) {
                            Toast.makeText(this.getActivity(), "Unable to open file.", Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Camera shot: with EXTRA_OUTPUT set, the camera may return no data URI, so the last
            // file created by takePicture is used instead. If no such file exists, uri stays null.
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = null;

                    if (resultData != null) {
                        uri = resultData.getData();
                    }

                    if (uri == null && !picturesTaken.isEmpty()) {
                        uri = Uri.fromFile(picturesTaken.get(picturesTaken.size() - 1));
                    }

                    try {
                        addPicture(uri);
                    }
                    catch(Exception e) {
                        Toast.makeText(this.getActivity(), "Unable to open file.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Creates an empty, uniquely named JPEG file in the app's external pictures directory for the
     * camera to fill. createTempFile inserts random characters between the "JPEG_<timestamp>_"
     * prefix and ".jpg", so two shots taken in the same second still get distinct files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );


        return image;
    }

    /**
     * Builds a PDF with one image per page from images, in load order. It writes the PDF to a
     * random UUID-named file at the root of external storage and hands it to the upload path.
     * Bitmaps still loading when this runs are not included.
     */
    public void launchFileWriteFromImages() {
        //Render the selected images into a pdf
        PDFWriter pdfWriter = new PDFWriter(595, 842);
        pdfWriter.setFont("Type1", "Courier");

        // firstPage skips newPage for the first image that is placed. If placing the first image
        // throws, the flag stays true and the next image takes its place on the same page.
        boolean firstPage = true;

        //Add each image on its own page
        for (int i = 0; i < images.size(); i++){
            // A failing image is skipped without a message, and the loop continues with the next
            // one.
            try {

                if (!firstPage) {
                    pdfWriter.newPage();
                }

                pdfWriter.addImage(0, 842, images.get(i), "0 -1 1 0");

                firstPage = false;
            }
            catch(Exception e){

            }
        }

        //Get the string representation of the pdf file
        String fileString = pdfWriter.asString();

        //Save the pdf file to the phone
        File file = new File(Environment.getExternalStorageDirectory() + "/" + UUID.randomUUID().toString() + ".pdf");

        // pdfFileToOpen is set before the bytes are written, so the upload uses this file whether
        // it runs now or after the permission prompt. ISO-8859-1 turns each character from 0 to
        // 255 into exactly one byte, so the file's bytes match the string the writer produced.
        try {
            file.createNewFile();

            pdfFileToOpen = file.getPath();

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(fileString.getBytes("ISO-8859-1"));
            fileOutputStream.close();

            // Read access is checked before the upload because launchAWSUpload reads the file
            // back. REQUEST_SUBMIT_PDF resumes the upload once access is granted.
            if (ContextCompat.checkSelfPermission(this.getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_SUBMIT_PDF);

            } else {

                launchAWSUpload();

            }
        } catch (FileNotFoundException e)
        {
            Toast.makeText(this.getActivity(), "Unable to save your list.", Toast.LENGTH_LONG).show();
        }

        catch (IOException error) {
            Toast.makeText(this.getActivity(), "Unable to save your list.", Toast.LENGTH_LONG).show();
        }

        catch (Exception e) {
            String f = e.getMessage();
            Toast.makeText(this.getActivity(), "Unable to save your list.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renders the typed list from the armyList text view into a Courier PDF, one text line per
     * row, wrapping long lines and starting new pages, then saves and uploads it like the image
     * path. The text is also copied to player.armyListText, but this method does not save the
     * player.
     */
    public void launchFileWriteFromText() {
        //Write the text from the text field to a string
        PDFWriter pdfWriter = new PDFWriter(595, 842);
        pdfWriter.setFont("Type1", "Courier");

        String listText = ((TextView)this.getActivity().findViewById(R.id.armyList)).getText().toString();
        player.armyListText = listText;

        // Splitting on both \n and \r\n gives the same rows for either line ending; empty lines
        // still take up a row.
        String text[] = listText.split("\\r?\\n");

        // Row number on the current page, starting at 1. Row n sits at y = 842 - 18n, so row 1 is
        // at 824 and row 43, the last before the page break at 44, is at 68.
        int lineCount = 1;

        // Lines longer than this are cut into 60-character pieces, each on its own row. A
        // 130-character line becomes rows of 60, 60 and 10 characters.
        final int CHARS_PER_SHEET = 60;

        //Append each line of the army list to a pdf file
        for (int i = 0; i < text.length; i++){
            while(text[i].length() > CHARS_PER_SHEET){
                //842 == top edge of the page, 18 == number of vertical pixels between lines
                pdfWriter.addText(10, 842 - lineCount * 18, 16, text[i].substring(0, CHARS_PER_SHEET));
                text[i] = text[i].substring(CHARS_PER_SHEET, text[i].length());

                //We don't know how long the user's text is, so we need to allocate new pages as necessary.
                lineCount++;

                // Reaching row 44 starts a new page and sets the font again, as at the start, so
                // each page holds rows 1 to 43.
                if (lineCount >= 44) {
                    pdfWriter.newPage();
                    pdfWriter.setFont("Type1", "Courier");
                    lineCount = 1;
                }
            }

            //842 == top edge of the page, 18 == number of vertical pixels between lines
            pdfWriter.addText(10, 842 - lineCount * 18, 16, text[i]);

            //We don't know how long the user's text is, so we need to allocate new pages as necessary.
            lineCount++;

            if (lineCount >= 44) {
                pdfWriter.newPage();
                pdfWriter.setFont("Type1", "Courier");
                lineCount = 1;
            }
        }

        //Get the string representation of the pdf file
        String fileString = pdfWriter.asString();

        //Save the pdf file to the phone
        File file = new File(Environment.getExternalStorageDirectory() + "/" + UUID.randomUUID().toString() + ".pdf");

        try {
            file.createNewFile();

            pdfFileToOpen = file.getPath();

            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(fileString.getBytes("ISO-8859-1"));
            fileOutputStream.close();

            if (ContextCompat.checkSelfPermission(this.getActivity(),
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_SUBMIT_PDF);

            } else {

                launchAWSUpload();

            }
        } catch (FileNotFoundException e)
        {
            Toast.makeText(this.getActivity(), "Unable to save your list.", Toast.LENGTH_LONG).show();
        }

        catch (IOException error) {
            Toast.makeText(this.getActivity(), "Unable to save your list.", Toast.LENGTH_LONG).show();
        }

        catch (Exception e) {
            Toast.makeText(this.getActivity(), "Unable to save your list.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts an S3 upload of the file at pdfFileToOpen under a fresh random key ending in .pdf,
     * shows a blocking dialog and records the link for that key; UploadListener finishes the job.
     * Any exception, such as one from a null path, shows a toast instead.
     */
    public void launchAWSUpload() {
        try {
            File fileToSubmit = new File(pdfFileToOpen);
            // Each upload gets its own key rather than reusing the player's earlier one.
            String newGuid = UUID.randomUUID().toString() + ".pdf";
            transferUtility = AmazonUtil.getTransferUtility(this.getActivity());
            TransferObserver observer = transferUtility.upload(BUCKET_NAME,
                    newGuid,
                    fileToSubmit);

            observer.setTransferListener(new PlayerEdit.UploadListener());

            progress = new ProgressDialog(this.getActivity());
            progress.setTitle("Uploading");
            progress.setMessage("Uploading your list...");
            progress.setCancelable(false);
            progress.show();

            // The link is saved only after the transfer finishes. UploadListener stores it on the
            // player when the upload completes.
            pendingListUrl = AmazonUtil.getListUrl(newGuid);
        }
        catch(Exception e) {
            Toast.makeText(this.getActivity(), "Unable to open file.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Resolves a picked URI to a local file path. Document URIs are first mapped either to a path
     * or to a provider URI plus a row id. Content URIs are then queried for their data column, and
     * file URIs give their path directly. Returns null when no path is found, including when the
     * query fails or finds no row.
     */
    private String getPath(Uri uri) throws URISyntaxException {
        final boolean needToCheckUri = Build.VERSION.SDK_INT >= 19;
        String selection = null;
        String[] selectionArgs = null;
        // Document URIs (KITKAT, Android 4.4, and later) have to be resolved to a content or file URI first
        if (needToCheckUri && DocumentsContract.isDocumentUri(this.getActivity().getApplicationContext(), uri)) {
            // External storage document ids have the form volume:relative/path, and the part after
            // the colon is joined to the external storage root. For example,
            // "primary:Download/list.pdf" becomes <root>/Download/list.pdf.
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");

                return Environment.getExternalStorageDirectory() + "/" + split[1];
            } else if (isDownloadsDocument(uri)) {
                // Downloads document ids are parsed as numbers and appended to the public
                // downloads URI. A non-numeric id throws NumberFormatException, which the caller
                // catches.
                final String id = DocumentsContract.getDocumentId(uri);
                uri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
            } else if (isMediaDocument(uri)) {
                // Media document ids look like "image:42": the type chooses the media table and
                // the number becomes the _id selection argument. Other types keep the document URI
                // but still get the selection.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                if ("image".equals(type)) {
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                selection = "_id=?";
                selectionArgs = new String[] {
                        split[1]
                };
            }
        }

        // Only the first row's data column is used. Query errors, including a null cursor, are
        // swallowed and fall through to return null.
        if ("content".equalsIgnoreCase(uri.getScheme())) {

            String[] projection = {
                    MediaStore.Images.Media.DATA
            };
            Cursor cursor = null;
            try {
                cursor = this.getActivity()
                        .getContentResolver()
                        .query(uri, projection, selection, selectionArgs, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Authority checks that tell which system provider produced a document URI.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Starts an asynchronous load of the picked image into target, scaled to 590 pixels high with
     * the width following the aspect ratio. It then asks whether to add another image or finish.
     * Adding another loops back here through REQUEST_SUBMIT_IMAGES; finishing renders images into
     * the PDF.
     */
    public void addImage(Uri uri) {
        Picasso.get().load(uri).resize(0, 590).into(target);

        CharSequence colors[] = new CharSequence[] {"Add Another Image", "Finished"};

        AlertDialog.Builder builder = new AlertDialog.Builder((EventList)mListener);

        builder.setTitle("Add more images?");
        builder.setItems(colors, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the user clicked on colors[which]
                if (which == 0) {
                    Intent openList = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                    openList.addCategory(Intent.CATEGORY_OPENABLE);
                    openList.setType("image/*");

                    startActivityForResult(openList, REQUEST_SUBMIT_IMAGES);
                } else if (which == 1) {
                    launchFileWriteFromImages();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Same loop as addImage, except that adding another image opens the camera again through
     * takePicture instead of the image picker.
     */
    public void addPicture(Uri uri) {
        Picasso.get().load(uri).resize(0, 590).into(target);

        CharSequence colors[] = new CharSequence[] {"Add Another Image", "Finished"};

        AlertDialog.Builder builder = new AlertDialog.Builder((EventList)mListener);

        builder.setTitle("Add more images?");
        builder.setItems(colors, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // the user clicked on colors[which]
                if (which == 0) {
                    takePicture();
                } else if (which == 1) {
                    launchFileWriteFromImages();
                }
            }
        });
        builder.create().show();
    }

    /**
     * Opens the camera only when some app can handle the capture intent and only after the target
     * file has been created. The file is shared through FileProvider so the camera app can write
     * into it; the authority must match the provider declared for this app.
     */
    public void takePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(this.getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
                // Recorded before launch so that the REQUEST_IMAGE_CAPTURE result can fall back to
                // this file.
                picturesTaken.add(photoFile);
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this.getActivity(),
                        "com.ralvalix.toapp.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            // File submission is blocked after round 1; otherwise it opens the document picker for
            // PDFs, and the result arrives as REQUEST_SUBMIT_PDF.
            case R.id.armyListFileButton:
                if (currentRound > 1) {
                    Toast.makeText(this.getActivity(),
                            "Unfortunately, list submission closes after round 1 is finished.",
                            Toast.LENGTH_LONG).show();

                    return;
                }

                Intent openPdf = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                openPdf.addCategory(Intent.CATEGORY_OPENABLE);
                openPdf.setType("application/pdf");

                startActivityForResult(openPdf, REQUEST_SUBMIT_PDF);
                break;
            // Viewing posts the stored link as a sticky String for PDFActivity, which is launched
            // from the button's context.
            case R.id.viewList:
                if (player.armyList == null || player.armyList.equals("")) {
                    Toast.makeText(this.getActivity(), "You have not submitted a list.", Toast.LENGTH_SHORT).show();
                    return;
                }

                EventBus.getDefault().postSticky(player.armyList);
                Intent myIntent;

                try {
                    myIntent = new Intent((EventList) mListener, PDFActivity.class);
                    v.getContext().startActivity(myIntent);
                }
                catch (Exception ex) {
                    Toast.makeText((EventList) mListener, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                break;
            // For example, a link ending in "/abc.pdf" posts "abc.pdf"; with no slash, lastIndexOf
            // gives -1 and the whole value is posted. The download fragment replaces this one in
            // flContent and goes on the back stack, so Back returns here.
            case R.id.downloadList:
                if (player.armyList == null || player.armyList.equals("")) {
                    Toast.makeText(this.getActivity(), "You have not submitted a list.", Toast.LENGTH_SHORT).show();
                    return;
                }

                // ListDownloadFragment takes the list's S3 key, the link's last part, as a sticky
                // String.
                EventBus.getDefault().postSticky(player.armyList.substring(player.armyList.lastIndexOf("/") + 1));
                ((EventList) mListener).getSupportFragmentManager().beginTransaction().replace(R.id.flContent, ListDownloadFragment.newInstance()).addToBackStack(null).commit();
                break;
            // Save applies the password only when the event uses passwords and the field is
            // non-empty, so a blank field keeps the old password. The faction comes from the
            // spinner only while the spinner is shown.
            case R.id.playerEditSaveButton:
                if (passwordEnabled) {
                    // The fields are found through the button's parent, so the password field and
                    // spinner must share the save button's parent view.
                    TextView newPassword = ((View) v.getParent()).findViewById(R.id.eventPassword);

                    if (newPassword.getText().length() > 0) {
                        player.changePassword(newPassword.getText().toString());
                    }
                }

                Spinner faction = ((View) v.getParent()).findViewById(R.id.factionSpinner);

                if (faction.getVisibility() == View.VISIBLE) {
                    player.armyName = faction.getSelectedItem().toString();
                }

                progress = new ProgressDialog(this.getActivity());
                progress.setTitle("Saving");
                progress.setMessage("Saving your information...");
                progress.setCancelable(false);
                progress.show();

                // The dialog is hidden in the callback for either outcome of the save.
                player.save( new BCPPlayerCallback<Player>() {
                    @Override
                    public void done(Player result, Exception e) {
                        progress.hide();
                        if (e == null) {
                            Toast.makeText(PlayerEdit.this.getActivity(), "Save successful.", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(PlayerEdit.this.getActivity(), "Error: Save failed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            // Typed submission is blocked after round 1. Write access is requested first, and
            // REQUEST_WRITE_FILE resumes with launchFileWriteFromText.
            case R.id.armyListManualButton:
                if (currentRound > 1) {
                    Toast.makeText(this.getActivity(),
                            "Unfortunately, list submission closes after round 1 is finished.",
                            Toast.LENGTH_LONG).show();

                    return;
                }

                if (ContextCompat.checkSelfPermission(this.getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_WRITE_FILE);
                } else {
                    launchFileWriteFromText();
                }
                break;

            // Image submission: after the round check, images is reset so each list starts empty.
            // The user then chooses the camera loop or the picker loop; both end in
            // launchFileWriteFromImages.
            case R.id.armyListImageButton:
                if (currentRound > 1) {
                    Toast.makeText(this.getActivity(),
                            "Unfortunately, list submission closes after round 1 is finished.",
                            Toast.LENGTH_LONG).show();

                    return;
                }

                images = new ArrayList<>();

                CharSequence colors[] = new CharSequence[] {"Camera", "Existing Image"};

                AlertDialog.Builder builder = new AlertDialog.Builder((EventList)mListener);

                builder.setTitle("Select Images From?");
                builder.setItems(colors, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // the user clicked on colors[which]
                        if (which == 0) {
                            takePicture();
                        } else if (which == 1) {
                            Intent openList = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                            openList.addCategory(Intent.CATEGORY_OPENABLE);
                            openList.setType("image/*");

                            startActivityForResult(openList, REQUEST_SUBMIT_IMAGES);
                        }
                    }
                });
                builder.create().show();
        }
    }

    /**
     * Requires the host to implement OnFragmentInteractionListener and fails at once with a
     * RuntimeException otherwise. The stored reference is also what the dialogs cast to EventList.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Reacts only to the final states of the upload; the progress and error callbacks do nothing
     * here. On completion it dismisses the dialog, copies pendingListUrl into player.armyList and
     * stores it through saveList. On failure it dismisses the dialog and shows a toast, leaving
     * armyList unchanged.
     */
    private class UploadListener implements TransferListener {

        @Override
        public void onError(int id, Exception e) {
        }

        @Override
        public void onProgressChanged(int id, long current, long total) {
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            if (state.equals(TransferState.COMPLETED)) {
                progress.dismiss();
                player.armyList = pendingListUrl;
                player.saveList(new BCPStringCallback<String>() {
                    @Override
                    public void done(String object, Exception e) {
                        if (e != null)
                        {
                            Toast.makeText(PlayerEdit.this.getActivity(), "Error: Save failed.", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            Toast.makeText(PlayerEdit.this.getActivity(), "Upload Successful.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
            else if (state.equals(TransferState.FAILED)) {
                progress.dismiss();
                Toast.makeText(PlayerEdit.this.getActivity(), "Upload failed.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
