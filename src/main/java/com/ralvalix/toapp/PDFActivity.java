/*
 * Shows a PDF army list one page at a time, after caching it in a Lists folder under the app's
 * files directory. onCreate takes the list location from a sticky EventBus String and, once
 * storage permission is held, calls launchWebDownload. That method rewrites armyList to the local
 * path, then opens the cached file or downloads it with DownloadFileFromURL. launchAWSDownload
 * does the same through S3 TransferUtility, using BUCKET_NAME and DownloadListener. Both paths end
 * in launchPDFView, which opens a PdfRenderer on armyList and renders page 0 into a
 * TouchImageView; the previous and next buttons step through pages via showPage.
 */
package com.ralvalix.toapp;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class PDFActivity extends AppCompatActivity {
    public final static String BUCKET_NAME = "bcp-army-lists";
    /**
     * Request code matched in onRequestPermissionsResult to resume the download.
     */
    private static final int REQUEST_DOWNLOAD_PDF = 4;
    private PdfRenderer pdfRenderer;
    private ParcelFileDescriptor fileDescriptor;
    private ProgressDialog progress;
    private TransferUtility transferUtility;
    /**
     * Holds the remote location first; launchWebDownload and launchAWSDownload overwrite it with
     * the local file path that openRenderer later reads.
     */
    private String armyList;
    private Button btnPrevious;
    private Button btnNext;
    /**
     * Only one page is kept open at a time; showPage closes it before opening the next.
     */
    private PdfRenderer.Page currentPage;
    private TouchImageView image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf);
        // The sticky String event is read here and kept, so a recreated activity reads it again.
        // If none was posted, armyList is null, the substring call throws, and the download toast
        // is shown.
        armyList = EventBus.getDefault().getStickyEvent(String.class);
        // Without the permission, the download waits for the permission callback instead of
        // starting here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_DOWNLOAD_PDF);

        } else {
            launchWebDownload(armyList);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_DOWNLOAD_PDF: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // If permission is refused, nothing else runs and the screen stays empty.
                    launchWebDownload(armyList);
                }
            }
        }
    }

    public void launchWebDownload(String armyList) {
        try {
            File pdfDir = new File(getApplicationContext().getFilesDir() + "/" + "Lists");
            if (!pdfDir.exists()) {
                pdfDir.mkdir();
            }
            // The cache name is the text after the last "/": "lists/abc.pdf" gives "abc.pdf", and
            // with no "/" lastIndexOf returns -1, so the whole string is used; lists sharing a
            // final name share one cache file.
            File pdfFile = new File(getApplicationContext().getFilesDir().getPath() + "/" + "Lists/" + armyList.substring(armyList.lastIndexOf("/") + 1));
            // From here openRenderer reads the local copy, while the parameter still holds the
            // remote location handed to the downloader.
            this.armyList = getApplicationContext().getFilesDir().getPath() + "/" + "Lists/" + armyList.substring(armyList.lastIndexOf("/") + 1);
            if (!pdfFile.exists()) {
                progress = new ProgressDialog(PDFActivity.this);
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                progress.show();
                // Pruning runs before the new file exists, so it is not counted or deleted.
                checkFileCache();
                // doInBackground runs off the main thread, and onPostExecute then dismisses the
                // progress dialog and opens the viewer on the main thread.
                new DownloadFileFromURL().execute(armyList);
            } else {
                launchPDFView();
            }
        }
        catch (Exception e) {
            // Any exception here, such as a null armyList, shows a toast and pops the framework
            // fragment back stack if it has entries.
            Toast.makeText(PDFActivity.this ,"Unable to download file.", Toast.LENGTH_LONG).show();
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            }
        }
    }

    public void launchAWSDownload(String armyList) {
        try {
            File pdfDir = new File(getApplicationContext().getFilesDir() + "/" + "Lists");
            if (!pdfDir.exists()) {
                pdfDir.mkdir();
            }
            // The S3 key is used unchanged as the local file name.
            File pdfFile = new File(getApplicationContext().getFilesDir().getPath() + "/" + "Lists/" + armyList);
            this.armyList = getApplicationContext().getFilesDir().getPath() + "/" + "Lists/" + armyList;
            if (!pdfFile.exists()) {
                progress = new ProgressDialog(PDFActivity.this);
                progress.setTitle("Loading");
                progress.setMessage("Wait while loading...");
                progress.setCancelable(false); // disable dismiss by tapping outside of the dialog
                progress.show();

                transferUtility = AmazonUtil.getTransferUtility(this);

                // The transfer runs asynchronously and writes into pdfFile; DownloadListener
                // reacts when it completes or fails.
                TransferObserver observer = transferUtility.download(
                        BUCKET_NAME,     /* The bucket to download from */
                        armyList,    /* The key for the object to download */
                        pdfFile        /* The file to download the object to */
                );

                observer.setTransferListener(new DownloadListener());
            } else {
                launchPDFView();
            }
        }
        catch (Exception e) {
            Toast.makeText(PDFActivity.this ,"Unable to download file.", Toast.LENGTH_LONG).show();
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            }
        }
    }

    // Deletes the oldest cached file once the cache holds more than 10 files.  Always returns an empty string.
    public String checkFileCache() {
        String fileName = "";
        File pdfDir = new File(getApplicationContext().getFilesDir().getPath() + "/" + "Lists/");
        if (!pdfDir.exists()) {
            pdfDir.mkdir();
        }
        String[] files = pdfDir.list();
        // Only at 11 or more files; one call deletes the single file with the smallest
        // lastModified, and on ties the first one listed is kept as oldest.
        if (files.length > 10) {
            File oldestfile = null;

            for (String file : files){
                File currentFile = new File(pdfDir, file);
                if (oldestfile == null) {
                    oldestfile = currentFile;
                }
                else if(oldestfile.lastModified() > currentFile.lastModified()) {
                    oldestfile = currentFile;
                }
            }

            try {
                oldestfile.delete();
            }
            catch (Exception e) {
                Toast.makeText(PDFActivity.this ,"File delete failed.", Toast.LENGTH_LONG).show();
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        }
        return fileName;
    }

    protected void launchPDFView() {
        // Views are looked up here, once the file is ready, and the listeners step relative to the
        // open page.
        image = (TouchImageView) findViewById(R.id.image);
        btnPrevious = (Button) findViewById(R.id.btn_previous);
        btnNext = (Button) findViewById(R.id.btn_next);

        btnPrevious.setOnClickListener(onActionListener(-1));
        btnNext.setOnClickListener(onActionListener(1));

        // A failure leaves pdfRenderer null, which showPage reports as "File open failed".
        try {
            openRenderer(this);
        }
        catch(Exception e) {

        }
        showPage(0);
    }

    /**
     * Sets up a {@link PdfRenderer} and related resources.
     */
    private void openRenderer(Activity context) throws IOException {
        // By now armyList is the local cache path set by a launch method.
        if (armyList != null && !armyList.equals("")) {
            File file = new File(armyList);

            try {
                this.fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                this.pdfRenderer = new PdfRenderer(fileDescriptor);
            }
            catch(Exception e) {
                // Closes the descriptor when the renderer cannot be built on it, so the file is
                // not left open.
                if (fileDescriptor != null) {
                    fileDescriptor.close();
                    fileDescriptor = null;
                }
            }
        }
    }

    /**
     * Closes the {@link PdfRenderer} and related resources.
     *
     * @throws IOException When the PDF file cannot be closed.
     */
    private void closeRenderer() throws IOException {
        // The page closes before the renderer and the renderer before its descriptor, because a
        // PdfRenderer cannot close while one of its pages is open.
        if (currentPage != null) {
            currentPage.close();
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
        }
        if (fileDescriptor != null) {
            fileDescriptor.close();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            closeRenderer();
        }
        catch (IOException e) {
        }
        super.onDestroy();
    }

    /**
     * Shows the specified page of PDF to the screen.
     *
     * @param index The page index.
     */
    private void showPage(int index) {
        // With no renderer both buttons are disabled, so no further page requests arrive.
        if (pdfRenderer == null) {
            btnPrevious.setEnabled(false);
            btnNext.setEnabled(false);
            Toast.makeText(PDFActivity.this ,"File open failed.", Toast.LENGTH_LONG).show();
            return;
        }
        else if (pdfRenderer.getPageCount() <= index) {
            return;
        }
        // Close the current page before opening another one.
        if (currentPage != null) {
            currentPage.close();
        }
        // Use `openPage` to open a specific page in PDF.
        currentPage = pdfRenderer.openPage(index);
        // Important: the destination bitmap must be ARGB (not RGB).
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(),
                Bitmap.Config.ARGB_8888);
        // Here, we render the page onto the Bitmap.
        // To render a portion of the page, use the second and third parameter. Pass nulls to get
        // the default result.
        // Pass either RENDER_MODE_FOR_DISPLAY or RENDER_MODE_FOR_PRINT for the last parameter.
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        // Display the page
        image.setImageBitmap(bitmap);
        //Zoom increased
        image.setMaxZoom(4);
        // Refreshes the button states for the page just shown.
        updateUIData();
    }

    /**
     * Only the sign of the argument matters: a negative value steps back one page, anything else
     * steps forward one.
     */
    private View.OnClickListener onActionListener(final int sign) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sign < 0) {
                    showPage(currentPage.getIndex() - 1);
                }
                else {
                    showPage(currentPage.getIndex() + 1);
                }
            }
        };
    }

    /**
     * With 3 pages at index 2, previous is enabled and next is disabled because 3 < 3 is false.
     */
    private void updateUIData() {
        final int index = currentPage.getIndex();
        final int pageCount = pdfRenderer.getPageCount();
        btnPrevious.setEnabled(index != 0);
        btnNext.setEnabled(index + 1 < pageCount);
    }

    private class DownloadListener implements TransferListener {

        @Override
        public void onStateChanged(int id, TransferState state) {
            // Only COMPLETED and FAILED act; other transfer states leave the progress dialog
            // showing.
            if (state == TransferState.COMPLETED) {
                progress.dismiss();
                launchPDFView();
            }
            else if (state == TransferState.FAILED) {
                Toast.makeText(PDFActivity.this ,"Download failed.", Toast.LENGTH_SHORT).show();
                progress.dismiss();
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
            }
        }

        /**
         * Progress and error events are ignored; a failure is handled through the FAILED state
         * above.
         */
        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
        }

        @Override
        public void onError(int id, Exception ex) {
        }
    }

    /**
     * Copies the file at the given location into the Lists cache folder; doInBackground always
     * returns null.
     */
    class DownloadFileFromURL extends AsyncTask<String, String, String> {

        /**
         * Downloading file in background thread
         * */
        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                // Only the first argument is used, and it is the remote location passed by
                // launchWebDownload.
                URL url = new URL(f_url[0]);
                URLConnection connection = url.openConnection();
                connection.connect();

                // Same name rule as launchWebDownload, so the file lands at the path that armyList
                // now points to.
                String name = f_url[0].substring(f_url[0].lastIndexOf("/")+1);

                // download the file
                try (InputStream input = new BufferedInputStream(url.openStream(), 8192);

                    // Output stream
                    OutputStream output = new FileOutputStream(getApplicationContext().getFilesDir() + "/" + "Lists/" + name)) {

                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    byte data[] = new byte[1024];

                    while ((count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    // flushing output
                    output.flush();
                }

            } catch (Exception e) {
                // Deletes a partial file so that a later launch does not find it and treat it as a
                // cached copy.
                new File(getApplicationContext().getFilesDir() + "/" + "Lists/" + f_url[0].substring(f_url[0].lastIndexOf("/")+1)).delete();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
        }

        /**
         * After completing background task
         * Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // Opens the viewer even after a failed download; a missing file then ends in the "File
            // open failed" toast.
            progress.dismiss();
            launchPDFView();
        }

    }
}
