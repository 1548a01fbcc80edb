/*
 * Downloads a PDF named and linked by the launching intent and displays it. onCreate binds the
 * views, reads both extras and starts a background task that saves the file under the app cache. A
 * progress bar stays visible until onPostExecute either loads the saved file into the PDF view or
 * shows an error toast. A cached copy is reused when its byte count equals the server's reported
 * content length. initView must run before the task starts, because the task's callbacks use both
 * views.
 */
package com.meltavo.educlashreader;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class PdfViewer extends AppCompatActivity {

    public static final String KEY_PDF_NAME = "key_pdf_name";
    public static final String KEY_PDF_LINK = "key_pdf_link";
    private static final String TAG = PdfViewer.class.getSimpleName();
    private PDFView pdfView;
    private ProgressBar pbPdf;
    String pdfName, pdfLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        initView();
        // Shows the up arrow, whose tap reaches onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent() != null) {
            pdfName = getIntent().getStringExtra(KEY_PDF_NAME);
            pdfLink = getIntent().getStringExtra(KEY_PDF_LINK);
            // The name is passed along but unused by the task; the saved file's path comes only
            // from the link.
            new DownloadPdfAsync(pdfName, pdfLink).execute();
        }

    }

    private void initView() {
        pdfView = (PDFView) findViewById(R.id.pdfView);
        pbPdf = (ProgressBar) findViewById(R.id.pb_pdf);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    private class DownloadPdfAsync extends AsyncTask<String, Void, String> {
        private String name;
        private String link;

        public DownloadPdfAsync(String name, String link) {
            this.name = name;
            this.link = link;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pbPdf.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            String filepath = null;
            try {
                String root = getCacheDir().getAbsolutePath();


                URL url = new URL(link);
                URLConnection connection = url.openConnection();
                connection.connect();
                // This is -1 when the server reports no length, so the cache check below never
                // matches and the file is fetched again.
                int lengthOfFile = connection.getContentLength();
                File downloadDir = new File(root + "/Interpret/");
                if (!downloadDir.exists()) {
                    downloadDir.mkdir();
                }
                // Keeps the link's last segment including its slash, so a link ending in
                // /notes.pdf gives a path ending in Interpret/notes.pdf. A link with no slash
                // makes substring throw, and the catch below returns null.
                filepath = downloadDir.getAbsolutePath() + link.substring(link.lastIndexOf("/"));
                File pdfFile = new File(filepath);
                // Reuse the cached copy when its size matches the remote file
                if (pdfFile.exists() && pdfFile.length() == lengthOfFile) {

                    return filepath;

                } else {
                    // Try-with-resources closes both streams even when a read or write fails.
                    try (InputStream input = new BufferedInputStream(connection.getInputStream(), 8192);
                         OutputStream output = new FileOutputStream(filepath)) {

                        byte data[] = new byte[1024];
                        int count;
                        Log.e(TAG, "doInBackground: " + lengthOfFile);
                        // read returns -1 at end of stream; a read may fill fewer than 1024 bytes,
                        // so only count bytes are written.
                        while ((count = input.read(data)) != -1) {

                            output.write(data, 0, count);
                        }
                        output.flush();
                    }
                }


            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
                // Any failure yields null, which onPostExecute turns into the toast.
                filepath = null;
            }
            return filepath;
        }

        @Override
        protected void onPostExecute(String filePath) {
            super.onPostExecute(filePath);
            // Hides the bar on success and on failure alike.
            pbPdf.setVisibility(View.GONE);
            if (filePath != null) {

                pdfView.fromFile(new File(filePath)).load();
            } else {
                Toast.makeText(PdfViewer.this, "Unable to load pdf.", Toast.LENGTH_LONG).show();
            }

        }
    }

}
