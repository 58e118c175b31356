/*
 * Downloads one army-list file from an S3 bucket into app-private storage and then opens the PDF
 * screen for it. onCreateView takes the list key from a sticky String event on the default
 * EventBus. It then either asks for write-storage permission, resuming in
 * onRequestPermissionsResult, or calls launchAWSDownload directly. launchAWSDownload trims the
 * local cache and then either reuses a file that already exists or shows a blocking progress
 * dialog and starts a transfer, whose DownloadListener finishes the flow. The armyList field is
 * shared by all these steps: it starts as the bucket key and is overwritten with the local path
 * before any transfer begins.
 */
package com.ralvalix.toapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import de.greenrobot.event.EventBus;

import java.io.File;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link ListDownloadFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ListDownloadFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ListDownloadFragment extends Fragment {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
     * other code is ignored there.
     */
    private static final int REQUEST_DOWNLOAD_PDF = 4;
    /**
     * Bucket read by every download; the object key is the list name from the sticky event, and
     * the same name is used as the local file name.
     */
    public static final String BUCKET_NAME = "bcp-army-lists";

    /**
     * Non-cancelable dialog that exists only while a transfer runs; DownloadListener dismisses it
     * on COMPLETED or FAILED.
     */
    private ProgressDialog progress;
    private TransferUtility transferUtility;
    private String armyList;

    /**
     * Host activity, set in onAttach and cleared in onDetach, so it is null whenever the fragment
     * is detached.
     */
    private OnFragmentInteractionListener mListener;

    public ListDownloadFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ListDownloadFragment.
     */
    public static ListDownloadFragment newInstance() {
        ListDownloadFragment fragment = new ListDownloadFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list_download, container, false);

        // removeStickyEvent both returns and clears the sticky String, so a later onCreateView
        // gets null unless a new String is posted first.
        armyList = EventBus.getDefault().removeStickyEvent(String.class);

        // Without write-storage permission the download waits for the user's answer; if it is
        // denied, no download starts and no message is shown.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_DOWNLOAD_PDF);
        } else {
            launchAWSDownload(armyList);
        }

        return view;
    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        // Null check is needed because onDetach clears the listener.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time, so a host without the interface is rejected before any view is
        // created.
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
        // TODO: Update argument type and name
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Reposts armyList, which by now holds the local path, as a sticky String so a String-sticky
     * subscriber started after this call can still read it; it is posted before startActivity for
     * that reason. A failure to start the activity is only shown as a toast, and the fragment
     * stays.
     */
    private void launchPDFView() {
        EventBus.getDefault().postSticky(armyList);
        try {
            Intent pdfIntent = new Intent(getActivity(), PDFActivity.class);
            startActivity(pdfIntent);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Only the first result is checked because exactly one permission was requested; an
            // empty array, as for an interrupted request, starts nothing.
            case REQUEST_DOWNLOAD_PDF: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchAWSDownload(armyList);
                }
            }
        }
    }

    /**
     * Resolves key to filesDir/Lists/key; for example key "a.pdf" becomes <filesDir>/Lists/a.pdf.
     * An existing file is opened at once without contacting S3, so a cached list is not refreshed
     * by this method.
     */
    public void launchAWSDownload(String key) {
        try {
            // The Lists folder must exist before the transfer writes into it; mkdir creates just
            // that one level, which suffices because filesDir itself always exists.
            File checkFolder = new File(this.getContext().getFilesDir() + "/Lists");
            if (!checkFolder.exists()) {
                checkFolder.mkdir();
            }

            // Trimming runs before the new file is added: with 11 files one is deleted, leaving
            // 10, and the download then makes 11 again until the next call.
            checkFileCache();

            File newFile = new File(this.getContext().getFilesDir().getPath() + "/Lists/" + key);
            // Overwrite the key with the full path so DownloadListener, when it deletes a partial
            // file, and launchPDFView, when it hands the file on, both refer to the local file.
            this.armyList = this.getContext().getFilesDir().getPath() + "/Lists/" + key;

            if (!newFile.exists()) {
                progress = new ProgressDialog(getActivity());
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                // The user cannot back out of this dialog; only DownloadListener closes it.
                progress.setCancelable(false);
                progress.show();

                transferUtility = AmazonUtil.getTransferUtility(getActivity());
                // download returns at once; completion and failure arrive later through the
                // listener attached on the next line.
                TransferObserver observer = transferUtility.download(
                        BUCKET_NAME, key, newFile);
                observer.setTransferListener(new DownloadListener());
            } else {
                launchPDFView();
            }

        } catch (Exception e) {
            // Any exception during setup, such as a null context after detaching, ends the flow
            // with a toast and pops the back stack when there is an entry to pop.
            Toast.makeText(getActivity(), "Unable to download file.", Toast.LENGTH_LONG).show();
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            }
        }
    }

    /**
     * Each call deletes at most one file, the one with the smallest lastModified; for example,
     * twelve files become eleven. It always returns an empty string.
     */
    public String checkFileCache() {
        File CacheDir = new File(this.getContext().getFilesDir().getPath() + "/Lists");
        if (!CacheDir.exists()) {
            CacheDir.mkdir();
        }

        File listDir = CacheDir;
        String[] filenames = listDir.list();

        // Keep at most ten cached lists; drop the oldest one
        if (filenames.length > 10) {
            File oldestFile = null;
            // The linear scan keeps the earliest modification time; on a tie the file listed first
            // wins, because only a strictly older file replaces it.
            for (String fileName : filenames) {
                File toDelete = new File(listDir, fileName);
                if (oldestFile == null) {
                    oldestFile = toDelete;
                } else {
                    if (oldestFile.lastModified() > toDelete.lastModified()) {
                        oldestFile = toDelete;
                    }
                }
            }
            try {
                oldestFile.delete();
            } catch (Exception e) {
                Toast.makeText(getActivity(), "File delete failed.", Toast.LENGTH_LONG).show();
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        }

        return "";
    }

    /**
     * Only state changes drive the flow: COMPLETED and FAILED are handled as end states, and every
     * other state is ignored.
     */
    private class DownloadListener implements TransferListener {
        @Override
        public void onError(int id, Exception e) {
            // Do nothing
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        @Override
        public void onStateChanged(int id, TransferState newState) {
            if (newState == TransferState.COMPLETED) {
                progress.dismiss();
                launchPDFView();
            } else if (newState == TransferState.FAILED) {
                // armyList is the local path here, so the partly written file is removed and the
                // next attempt downloads again instead of opening it from the cache.
                new File(armyList).delete();
                Toast.makeText(getActivity(), "Download failed.", Toast.LENGTH_SHORT).show();
                progress.dismiss();
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        }
    }
}
