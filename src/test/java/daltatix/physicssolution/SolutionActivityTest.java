/*
 * Robolectric tests of SolutionActivity against a local HTTP server. setUp builds an in-memory
 * three-page PDF, serves it over the loopback address, publishes the server's base URL in the
 * solutions.url property and makes AsyncTask work run inline. Each test starts the activity
 * through start with chapter, problems and isTheory extras. It then checks three things: the rows
 * in the ListView adapter, the paths the server logged and the file left in the app cache.
 */
package daltatix.physicssolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SolutionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Paths in arrival order. JUnit builds a new instance per test, so each test starts with an
     * empty list.
     */
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private byte[] pdf;

    @Before
    public void setUp() throws IOException {
        PDDocument document = new PDDocument();
        document.addPage(new PDPage(PDRectangle.LETTER));
        document.addPage(new PDPage(PDRectangle.LETTER));
        // Its proportions differ from Letter's, so a row sized by this page's own ratio would fail
        // the height check in assertAllPages.
        document.addPage(new PDPage(PDRectangle.A6));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        document.save(bytes);
        document.close();
        pdf = bytes.toByteArray();

        // Serves two PDFs, breaks off a third and answers 404 for any other.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/solutions/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            boolean found = path.matches("/solutions/(3-11-15|ch4-theory|5-1-5).pdf");
            // A length of 0 sends a chunked body and -1 sends none, so a 404 carries no bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 0 : -1);
            if (found) {
                exchange.getResponseBody().write(pdf);
            }
            if (path.endsWith("5-1-5.pdf")) {
                // Throwing skips exchange.close(), so the chunked body never gets its end and the
                // client sees a transfer cut short after the full bytes.
                throw new IOException();
            }
            exchange.close();
        });
        server.start();
        System.setProperty("solutions.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/solutions/");
        // AsyncTask background work now runs on the calling thread, so idling the main looper is
        // enough to finish a load.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private SolutionActivity start(int chapter, int problems, boolean isTheory) {
        Intent intent = new Intent(app, SolutionActivity.class).putExtra("chapter", chapter)
                .putExtra("problems", problems).putExtra("isTheory", isTheory);
        // setup() runs the activity through create, start and resume, and the looper idle then
        // drains posted work. The hidden loading view confirms loading ended, whether it succeeded
        // or not.
        SolutionActivity activity = Robolectric.buildActivity(SolutionActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.solution_content_loading_id).getVisibility());
        return activity;
    }

    private ListAdapter pages(SolutionActivity activity) {
        // Gives null when the activity never set an adapter, which the failure test relies on.
        return ((ListView) activity.findViewById(R.id.solution_list_view_id)).getAdapter();
    }

    // One row a page, as wide as the 320-pixel display, at the first page's ratio.
    private void assertAllPages(SolutionActivity activity) {
        assertEquals(3, pages(activity).getCount());
        for (int i = 0; i < 3; i++) {
            Bitmap page = (Bitmap) pages(activity).getItem(i);
            assertEquals(320, page.getWidth());
            // Letter is 612 by 792 points, so 320 * 792 / 612 = 253440 / 612, truncated to 414.
            assertEquals(320 * 792 / 612, page.getHeight());
        }
    }

    @Test
    public void offlineWithNothingCachedSaysSo() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Started with no extras and no network, so nothing can be found or fetched.
        Robolectric.buildActivity(SolutionActivity.class).setup();
        assertEquals("Cannot connect to internet!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rendersCachedPdfWithoutDownload() throws IOException {
        Files.write(new File(app.getCacheDir(), "3-11-15.pdf").toPath(), pdf);
        // The expected names show that block index p covers problems 5p+1 to 5p+5. Chapter 3 with
        // p 2 gives 3-11-15, and p 0 gives 1-5.
        assertAllPages(start(3, 2, false));
        // No request proves the cached file was used as is.
        assertEquals(0, requests.size());
    }

    @Test
    public void downloadsSolutionBlockIntoCacheThenRendersIt() {
        assertAllPages(start(3, 2, false));
        assertEquals("[/solutions/3-11-15.pdf]", requests.toString());
        assertEquals(pdf.length, new File(app.getCacheDir(), "3-11-15.pdf").length());
    }

    @Test
    public void downloadsChapterTheory() {
        // With isTheory set, the problems value is not part of the name.
        assertAllPages(start(4, 0, true));
        assertEquals("[/solutions/ch4-theory.pdf]", requests.toString());
        assertEquals(pdf.length, new File(app.getCacheDir(), "ch4-theory.pdf").length());
    }

    @Test
    public void missingOrBrokenOffBlockLeavesListEmptyAndNothingCached() {
        // Chapter 9 is not among the served paths, so it gets a 404. Chapter 5 is served but cut
        // off.
        assertNull(pages(start(9, 0, false)));
        assertNull(pages(start(5, 0, false)));
        assertEquals("[/solutions/9-1-5.pdf, /solutions/5-1-5.pdf]", requests.toString());
        // A cut-off download must not leave a partial file that a later start would read as
        // cached.
        assertFalse(new File(app.getCacheDir(), "5-1-5.pdf").exists());
    }
}
