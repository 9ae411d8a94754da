/*
 * Drives TransportMaps and DownloadDialog in Robolectric against local HTTP servers. Each test
 * starts MapServer over stubs/catalogue, starts a one-handler server with a fixed body, or points
 * the proxy at a freed port so that connections fail. Results arrive asynchronously, so waitFor
 * alternates sleeping with idling the main looper until a condition holds. The After method stops
 * the last server and removes the downloaded map.
 */
package com.welnebex.transportmapsandroid16;

import static com.welnebex.transportmapsandroid16.RemoveMapsTest.items;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.MapServer;

/** Browsing the lists and downloading maps against the stub map server, reached through the JVM's proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class TransportMapsTest {
    static final File CATALOGUE = new File("stubs/catalogue");
    HttpServer server;
    /**
     * Only the handler created by serve increments this, so it counts requests only in tests that
     * use serve.
     */
    AtomicInteger requests = new AtomicInteger();
    File map = new File("/sdcard/TransportMaps/France.Paris.map_Metro.jpg");

    @After
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
        // The map goes before its folder because a folder holding files is not deleted; the folder
        // stays if other files remain in it.
        map.delete();
        map.getParentFile().delete();
    }

    /**
     * browsesCountriesCitiesAndMaps re-points the proxy mid-test, relying on later connections
     * reading these properties again.
     */
    void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    void serveCatalogue() throws Exception {
        server = MapServer.start(0, CATALOGUE);
        proxyTo(server.getAddress().getPort());
    }

    /** Answers every request with the body, announcing {@code missing} bytes more than it sends. */
    void serve(String body, int missing) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length() + missing);
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        proxyTo(server.getAddress().getPort());
    }

    void nothingListening() throws Exception {
        // Binding port 0 takes a free port and closing the socket releases it, so connections to
        // it are most likely refused.
        try (ServerSocket free = new ServerSocket(0)) {
            proxyTo(free.getLocalPort());
        }
    }

    /**
     * Gives up after 500 rounds of 10 ms, about five seconds. Idling the main looper each round
     * runs callbacks posted by background work, and the final assert fails the test if the
     * condition never held.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * setup takes the activity through create, start and resume. infoText gets text after a
     * successful load and with each error message checked here, so a non-empty infoText marks the
     * load as done.
     */
    static TransportMaps open(Intent intent) throws InterruptedException {
        TransportMaps screen = Robolectric.buildActivity(TransportMaps.class, intent).setup().get();
        waitFor(() -> screen.infoText.length() > 0);
        return screen;
    }

    /**
     * Clicks an item by its label and returns what the click started for a result, or null when it
     * started nothing; Robolectric records such starts without launching them.
     */
    static IntentForResult click(TransportMaps screen, String item) {
        int position = items(screen.listView.getAdapter()).indexOf(item);
        screen.listView.performItemClick(null, position, position);
        return shadowOf(screen).getNextStartedActivityForResult();
    }

    @Test
    public void browsesCountriesCitiesAndMaps() throws Exception {
        serveCatalogue();
        ActivityController<TransportMaps> screen = Robolectric.buildActivity(TransportMaps.class).setup();
        TransportMaps countries = screen.get();
        waitFor(() -> countries.infoText.length() > 0);
        assertEquals(Arrays.asList("France", "United Kingdom"), items(countries.listView.getAdapter()));

        IntentForResult country = click(countries, "United Kingdom");
        assertEquals(View.GONE, countries.listView.getVisibility());
        // The shown label has a space where the Country extra keeps an underscore.
        assertEquals("United_Kingdom", country.intent.getStringExtra("Country"));
        // The child screen is not launched by the click, so the captured intent is opened as a new
        // screen to check its city list.
        assertEquals(Arrays.asList("London"), items(open(country.intent).listView.getAdapter()));
        // Coming back from the child restarts this screen, whose reload fails here: the list stays whole.
        nothingListening();
        screen.pause().stop().restart();
        shadowOf(countries).receiveResult(country.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> countries.infoText.getText().toString().equals("Network Connection Error"));
        assertEquals(View.VISIBLE, countries.listView.getVisibility());
        assertEquals(Arrays.asList("France", "United Kingdom"), items(countries.listView.getAdapter()));
        // MapServer was never stopped, so pointing the proxy back at it makes the next loads
        // succeed.
        proxyTo(server.getAddress().getPort());

        TransportMaps cities = open(click(countries, "France").intent);
        assertEquals(Arrays.asList("Lyon", "Paris"), items(cities.listView.getAdapter()));
        TransportMaps maps = open(click(cities, "Paris").intent);
        assertEquals(Arrays.asList("Metro", "RER Lines"), items(maps.listView.getAdapter()));
    }

    @Test
    public void listErrorsAndEntriesThatAreNotFileNames() throws Exception {
        nothingListening();
        assertEquals("Network Connection Error", open(null).infoText.getText().toString());
        serve("not xml", 0);
        assertEquals("Internal Error", open(null).infoText.getText().toString());
        // serve replaces the server field and stop shuts down only the last server, so this one is
        // stopped before the next is created.
        server.stop(0);

        // Entries whose file or icon is not a plain name are dropped: ../map_Bad.jpg leaves the
        // folder and a/icon.png has a folder part, so of the three entries only Good remains.
        serve("<List><Map file=\"../map_Bad.jpg\">Bad</Map><Map file=\"map_Good.jpg\" icon=\"a/icon.png\">Worse</Map>"
                + "<Map file=\"map_Good.jpg\">Good</Map></List>", 0);
        Intent city = new Intent().putExtra("Country", "France").putExtra("City", "Paris");
        assertEquals(Arrays.asList("Good"), items(open(city).listView.getAdapter()));
    }

    @Test
    public void downloadsMapThenItsIcon() throws Exception {
        serveCatalogue();
        TransportMaps maps = open(new Intent().putExtra("Country", "France").putExtra("City", "Paris"));
        IntentForResult download = click(maps, "Metro");
        // The map download uses request code 3 and its icon uses 4. The URL joins the maps folder,
        // Country, City and the file attribute, and the local name joins the same parts with dots.
        assertEquals(3, download.requestCode);
        assertEquals("http://downloads.example/maps/France/Paris/map_Metro.jpg", download.intent.getStringExtra("URL"));
        assertEquals("France.Paris.map_Metro.jpg", download.intent.getStringExtra("File"));

        DownloadDialog dialog = Robolectric.buildActivity(DownloadDialog.class, download.intent).setup().get();
        waitFor(dialog::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // Idling after finish runs progress updates still queued on the main looper before the
        // final text is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Downloading ... 100%", dialog.downloadTextView.getText().toString());
        assertArrayEquals(Files.readAllBytes(new File(CATALOGUE, "France/Paris/map_Metro.jpg").toPath()),
                Files.readAllBytes(map.toPath()));

        // Reporting success back to the map list makes it start the icon download next.
        shadowOf(maps).receiveResult(download.intent, Activity.RESULT_OK, null);
        IntentForResult icon = shadowOf(maps).getNextStartedActivityForResult();
        assertEquals(4, icon.requestCode);
        assertEquals("http://downloads.example/maps/France/Paris/icon_Metro.png", icon.intent.getStringExtra("URL"));
        assertEquals("France.Paris.icon_Metro.png", icon.intent.getStringExtra("File"));

        download = click(maps, "RER Lines");
        shadowOf(maps).receiveResult(download.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(maps).getNextStartedActivityForResult());
    }

    @Test
    public void downloadDialogCancelsAndShowsErrors() throws Exception {
        // Built without URL and File extras, the dialog shows the internal-error text, and its
        // button cancels.
        DownloadDialog dialog = Robolectric.buildActivity(DownloadDialog.class).setup().get();
        assertEquals("Sorry, an internal error occured.", dialog.downloadTextView.getText().toString());
        dialog.downloadButton.performClick();
        assertTrue(dialog.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(dialog).getResultCode());

        nothingListening();
        Intent intent = new Intent().putExtra("URL", "http://downloads.example/maps/France/Paris/map_Metro.jpg")
                .putExtra("File", "France.Paris.map_Metro.jpg");
        DownloadDialog offline = Robolectric.buildActivity(DownloadDialog.class, intent).setup().get();
        TextView text = offline.downloadTextView;
        waitFor(() -> text.getText().toString().startsWith("Network error"));

        serveCatalogue();
        // The File extra is resolved inside the TransportMaps folder, as the map field shows, so a
        // missing subfolder makes the write fail.
        intent.putExtra("File", "missing/France.Paris.map_Metro.jpg");
        TextView noCard = Robolectric.buildActivity(DownloadDialog.class, intent).setup().get().downloadTextView;
        waitFor(() -> noCard.getText().toString().startsWith("Unable to write the SDCARD"));
        server.stop(0);

        // The connection ends before the announced length: an error, and no truncated file stays.
        serve("part of a map", 100);
        intent.putExtra("File", "France.Paris.map_Metro.jpg");
        TextView cut = Robolectric.buildActivity(DownloadDialog.class, intent).setup().get().downloadTextView;
        waitFor(() -> cut.getText().toString().startsWith("Network error"));
        assertFalse(map.exists());
    }

    @Test
    public void downloadDialogDownloadsOnceWhenRestarted() throws Exception {
        serve("a map", 0);
        Intent intent = new Intent().putExtra("URL", "http://downloads.example/maps/France/Paris/map_Metro.jpg")
                .putExtra("File", "France.Paris.map_Metro.jpg");
        ActivityController<DownloadDialog> dialog = Robolectric.buildActivity(DownloadDialog.class, intent).setup();
        // The restart happens while the download may still be running, and it must not trigger a
        // second request.
        dialog.pause().stop().restart();
        waitFor(dialog.get()::isFinishing);
        // The pause gives a late second request time to arrive before the count is checked.
        Thread.sleep(200);
        assertEquals(1, requests.get());
        assertEquals("a map", new String(Files.readAllBytes(map.toPath())));
    }
}
