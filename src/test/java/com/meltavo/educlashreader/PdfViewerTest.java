/*
 * Tests the PDF viewer activity under Robolectric against a local HTTP server that serves one
 * fixed PDF at a single path and answers other paths with its default not-found response. Each
 * test launches the activity with a name and a link into that server and waits until the progress
 * bar is gone. It then checks the cached file, the latest toast or whether the activity is
 * finishing. The tests share the app cache directory, where the viewer's copy is expected at a
 * fixed relative path.
 */
package com.meltavo.educlashreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PdfViewerTest {

    private static final byte[] PDF = "%PDF-1.4 served test bytes\n%%EOF\n".getBytes();
    private HttpServer server;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which open reads back through getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/docs/book.pdf", exchange -> {
            // The advertised length equals PDF.length, so a cached file of that length matches the
            // served size.
            exchange.sendResponseHeaders(200, PDF.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(PDF);
            }
        });
        server.start();
    }

    @After
    public void stop() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private PdfViewer open(String path) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PdfViewer.class)
                .putExtra(PdfViewer.KEY_PDF_NAME, "Book")
                .putExtra(PdfViewer.KEY_PDF_LINK, "http://127.0.0.1:" + server.getAddress().getPort() + path);
        PdfViewer viewer = Robolectric.buildActivity(PdfViewer.class, intent).setup().get();
        View progress = viewer.findViewById(R.id.pb_pdf);
        // The loop sleeps so the download can progress and idles the main looper to run posted UI
        // updates. 200 rounds of 25 ms cap the wait near 5 seconds, after which the assertion
        // below fails.
        for (int i = 0; i < 200 && progress.getVisibility() != View.GONE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, progress.getVisibility());
        return viewer;
    }

    private static File cached() {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), "Interpret/book.pdf");
    }

    @Test
    public void downloadsThePdfIntoTheCache() throws Exception {
        open("/docs/book.pdf");
        assertArrayEquals(PDF, Files.readAllBytes(cached().toPath()));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reusesACachedCopyOfTheSameSize() throws Exception {
        // These bytes are all zero but the same length as PDF, so the file still holding zeros
        // afterwards shows the viewer kept the cached copy rather than downloading again.
        byte[] copy = new byte[PDF.length];
        // Files.write does not create missing parent directories.
        cached().getParentFile().mkdirs();
        Files.write(cached().toPath(), copy);
        open("/docs/book.pdf");
        assertArrayEquals(copy, Files.readAllBytes(cached().toPath()));
    }

    @Test
    public void showsAToastWhenThePdfCannotBeLoaded() throws Exception {
        // No context matches this path, so the server answers 404.
        open("/docs/missing.pdf");
        assertEquals("Unable to load pdf.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upButtonClosesTheScreen() throws Exception {
        PdfViewer viewer = open("/docs/book.pdf");
        // android.R.id.home is the menu item id for the up button.
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        assertTrue(viewer.isFinishing());
    }
}
