/*
 * Shows a chapter's solution or theory PDF as a scrolling list of page images, downloading it into
 * the app cache first when it is not already there. onCreate picks the cache file from the intent
 * extras. A cached file is rendered at once; otherwise a background task fetches it when a network
 * is connected and renders it on completion. Both paths share the file field, so it must be set
 * before either runs.
 */
package daltatix.physicssolution;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.pdf.PdfRenderer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SolutionActivity extends AppCompatActivity {
    /**
     * chapter and problems come from the intent extras and select which PDF is loaded.
     */
    int maxSize = 1, chapter, problems;
    ArrayList<Bitmap> arrayList;
    PdfRenderer pdfRenderer;
    ParcelFileDescriptor fileDescriptor;
    CustomAdapter adapter;
    ListView listView;
    Intent intent;
    File file;
    /**
     * When true, the chapter's theory PDF is loaded and problems plays no part in the file name.
     */
    boolean isTheory = false;
    AdView adView;
    ProgressBar progressBar;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solution);
        adView = findViewById(R.id.solutionAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        progressBar = findViewById(R.id.solution_content_loading_id);
        progressBar.setVisibility(ProgressBar.VISIBLE);
        progressBar.setIndeterminate(true);
        intent = getIntent();
        // With no extras, the defaults are chapter 1, problem group 0 and solutions rather than
        // theory.
        chapter = intent.getIntExtra("chapter", 1);
        problems = intent.getIntExtra("problems", 0);
        isTheory = intent.getBooleanExtra("isTheory", false);
        if (isTheory){
            file = new File(getCacheDir(), getTheoryName(chapter));
        }else{
            file = new File(getCacheDir(), getFileName(chapter, problems));
        }
        // A cached file skips the network entirely, so it still displays while offline.
        if (!file.exists()) {
            if (hasInternet()) {
                DownLoadSolution downLoadSolution = new DownLoadSolution();
                // The base URL can be overridden by the solutions.url system property, and it
                // needs a trailing slash because the file name is appended directly.
                String queryUrl = System.getProperty("solutions.url", "https://storage.example/solutions/");
                if (isTheory){
                    // This matches getTheoryName, so the remote file and its cached copy share one
                    // name.
                    queryUrl = queryUrl +"ch"+ chapter + "-theory.pdf";
                }else{
                    queryUrl = queryUrl + getFileName(chapter, problems);
                }
                downLoadSolution.execute(queryUrl);
            } else {
                Toast.makeText(this, "Cannot connect to internet!", Toast.LENGTH_LONG).show();
                // Without a network nothing is rendered and the list stays empty.
                progressBar.setVisibility(ProgressBar.GONE);
            }
        } else {
            renderPdf();
        }
    }

    private boolean hasInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network is treated as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    private String getFileName(int chapter, int problems) {
        // Problems are grouped five per file: group n covers problems 5n+1 to 5n+5, so chapter 3,
        // group 2 gives 3-11-15.pdf.
        return chapter + "-" + (problems * 5 + 1) + "-" + (problems * 5 + 5) + ".pdf";
    }

    private String getTheoryName(int chapter) {
        return "ch"+chapter + "-theory.pdf";
    }


    private void openRenderer() throws IOException {
        // open throws FileNotFoundException, an IOException, when the file is missing, and
        // renderPdf catches it.
        fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        if (fileDescriptor != null) {
            pdfRenderer = new PdfRenderer(fileDescriptor);
        }
    }

    /**
     * Fetches the PDF off the main thread; the Integer result is always 0 and no progress is
     * published, so onPostExecute only marks completion.
     */
    private class DownLoadSolution extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            HttpURLConnection con = null;
            try {
                URL url = new URL(params[0]);
                con = (HttpURLConnection) url.openConnection();
                // Only an HTTP 200 response writes anything; other codes leave no file behind.
                if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    byte[] buffer = new byte[4096];
                    // Writes to a part file, renamed to the cache path tested in onCreate only once
                    // whole, so later launches skip the download and render this file.
                    File part = new File(file.getPath() + ".part");
                    try (InputStream input = con.getInputStream();
                         OutputStream output = new FileOutputStream(part)) {
                        while (true) {
                            // read returns -1 at end of stream, otherwise the byte count to copy,
                            // which may be under 4096.
                            int byteRead = input.read(buffer);
                            if (byteRead == -1) {
                                break;
                            }
                            output.write(buffer, 0, byteRead);
                        }
                    }
                    part.renameTo(file);
                }
            } catch (Exception e) {
                // Failures are only logged, and onPostExecute still runs afterwards.
                e.printStackTrace();
            } finally {
                con.disconnect();
            }
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Integer value) {
            // This runs on the main thread, so touching views here is allowed.
            progressBar.setVisibility(ProgressBar.GONE);
            renderPdf();
        }
    }

    private void renderPdf() {
        progressBar.setVisibility(ProgressBar.GONE);
        try {
            openRenderer();
            listView = findViewById(R.id.solution_list_view_id);
            arrayList = new ArrayList<>();
            Point size = new Point();
            Display display = getWindow().getWindowManager().getDefaultDisplay();
            display.getSize(size);
            int width = size.x;
            // every page is scaled to the screen width using the first page's aspect ratio
            PdfRenderer.Page tempPage = pdfRenderer.openPage(0);
            // For a 1080 px wide screen and a 612 by 792 page, the height is 1080*792/612 = 1397
            // px; multiplying by 1.0 forces floating-point division before the cast truncates.
            int height = (int) (size.x * 1.0 * tempPage.getHeight() / tempPage.getWidth());
            tempPage.close();
            // All page bitmaps are held in memory at once, each taking width*height*4 bytes in
            // ARGB_8888.
            for (int i = 0; i < pdfRenderer.getPageCount(); i++) {
                PdfRenderer.Page page = pdfRenderer.openPage(i);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // A null clip and null transform scale the whole page to fill the bitmap.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                arrayList.add(bitmap);
                page.close();
            }
            // The renderer is closed only after every page is drawn; the bitmaps already made stay
            // usable.
            pdfRenderer.close();
            // The adapter receives the pages in page order for the list view.
            adapter = new CustomAdapter(this, arrayList);
            listView.setAdapter(adapter);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }//end of render pdf

}
