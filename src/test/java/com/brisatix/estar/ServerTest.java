/*
 * Drives EstarApplication's request methods against HTTP servers and checks both the Handler
 * messages they post and the AppInfo lists they leave behind. reply() waits for the next message
 * in arrival order, so each test reads replies in the order it sent requests. The tests cover
 * paged and category top lists, related apps, search, recommendation covers, CDFs for local apps,
 * upload of the usage log as a zip, and the codes for an empty list or an unreachable server.
 */
package com.brisatix.estar;

import static com.brisatix.estar.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.upload.UploadManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    EstarApplication app;
    final List<Message> replies = new ArrayList<>();
    /**
     * Message.obtain(msg) copies each message because the Looper recycles the original once the
     * callback returns.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), msg -> replies.add(Message.obtain(msg)));

    @Before
    public void server() throws Exception {
        TestSupport.server();
        TestSupport.phone(80, 0);
        app = (EstarApplication) context();
    }

    private Message reply() {
        // The nth call waits for the nth message, so a reply already taken is never returned
        // twice.
        int wanted = replies.size() + 1;
        TestSupport.waitFor(() -> replies.size() >= wanted);
        return replies.get(wanted - 1);
    }

    private String names(int type, String category) {
        StringBuilder names = new StringBuilder();
        for (AppInfo info : app.getAppsForType(type, category)) {
            names.append(info.getAppName()).append(";");
        }
        return names.toString();
    }

    @Test
    public void topFreeComesInPagesAndByCategory() {
        // Offsets 0 to 2 fetch the first page, and the next request (2 to 4) appends to it, giving
        // four names in order.
        app.requestAppInfo(handler, 0, 20, true, null, "ALL", 0, 2);
        assertEquals(1, reply().arg2);
        assertEquals("Chat Now;Photo Share;", names(0, "ALL"));
        app.requestAppInfo(handler, 0, 20, true, null, "ALL", 2, 4);
        assertEquals(1, reply().arg2);
        assertEquals("Chat Now;Photo Share;Torch Light;Quick Notes;", names(0, "ALL"));
        assertEquals(3.0, app.getAppsForType(0, "ALL").get(3).getEnergyByType(1), 0);

        // Type 4 with a category keeps a separate list, and rating, price and CDF are filled from
        // the server's data.
        app.requestAppInfo(handler, 4, 20, false, "", "GAME", 0, 20);
        assertEquals(2, reply().what);
        assertEquals("Chess Master;Puzzle Quest;Street Racer;Card Table;", names(4, "GAME"));
        AppInfo chess = app.getAppsForType(4, "GAME").get(0);
        assertEquals(94, chess.getRating(), 0.01);
        assertEquals(1.99, chess.getPrice(), 0);
        assertEquals(0.15, chess.getCdf(-1), 0);
    }

    @Test
    public void relatedAppsAreTheCategorySortedByEnergy() {
        // For type 5, the category argument is a package name; the reply echoes it in obj, and the
        // list ends with Chat Now itself.
        app.requestAppInfo(handler, 5, 20, false, "5", "com.example.chat", 0, Integer.MAX_VALUE);
        Message msg = reply();
        assertEquals(4, msg.what);
        assertEquals("com.example.chat", msg.obj);
        assertEquals("Friend Finder;Photo Share;Chat Now;", names(5, "com.example.chat"));
    }

    @Test
    public void searchReadsTheMarketPage() {
        app.requestAppInfo(handler, 1, 20, false, "photo", "ALL", 0, Integer.MAX_VALUE);
        assertEquals(1, reply().what);
        AppInfo photo = app.getAppsForType(1, "ALL").get(0);
        assertEquals("Photo Share;", names(1, "ALL"));
        assertEquals("Social Co", photo.getCompany());
        assertEquals(88, photo.getRating(), 0.01);
        assertEquals(0, photo.getPrice(), 0);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.photos", photo.getUrl());
    }

    @Test
    public void coversAreGroupedByCategory() {
        app.requestRecommendCover(handler, true);
        assertEquals(1, reply().arg2);
        ArrayList<Map.Entry<String, ArrayList<AppInfo>>> covers = app.getRecommendCovers();
        // GAME comes first with four apps, out of five categories.
        assertEquals("GAME", covers.get(0).getKey());
        assertEquals(4, covers.get(0).getValue().size());
        assertEquals(5, covers.size());
    }

    @Test
    public void aCoverWithoutARatingFailsTheFetch() throws Exception {
        // Port 0 lets the system pick a free port; the page's only app has no rating attribute.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = ("<div class=\"app-info\" pkg-name=\"a.b\" app-name=\"B\" icon=\"b.png\" cdf=\"0.5\""
                    + " category=\"GAME\"></div>").getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            // The estar.server property points the app at this server instead of the shared one.
            System.setProperty("estar.server", "http://127.0.0.1:" + server.getAddress().getPort());
            app.requestRecommendCover(handler, true);
            assertEquals(-1, reply().arg2);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void energyCdfsLandOnTheLocalApps() {
        TestSupport.install("com.example.chat", "Chat Now", 10010);
        TestSupport.install("com.example.torch", "Torch Light", 10011);
        long now = System.currentTimeMillis();
        // Chat Now's figures fill the first two slots and Torch Light's the last two; both runs
        // end within the last hour.
        TestSupport.run("com.example.chat", "Chat Now", 60, 300, 0, 0, now - 600000, now - 60000);
        TestSupport.run("com.example.torch", "Torch Light", 0, 0, 60, 40, now - 600000, now - 60000);
        // requestEnergyCdf works on the list this request fills, so its reply is awaited first.
        app.requestAppInfo(handler, 2, Integer.MAX_VALUE, true, "x", "_1hour_energy", 0, Integer.MAX_VALUE);
        reply();
        app.requestEnergyCdf(handler, 2, false, "_1hour_energy");
        assertEquals(1, reply().arg2);
        for (AppInfo info : app.getAppsForType(2, "_1hour_energy")) {
            assertEquals(info.getPackageName().equals("com.example.chat") ? 0.9 : 0.1, info.getCdf(-1), 0);
            assertTrue(info.getCdfTimestamp() > 0);
        }
    }

    @Test
    public void theUsageLogArrivesAtTheServer() throws Exception {
        // A minimal usage log with one run element is written to the app's files directory.
        File log = new File(context().getFilesDir(), "usage.xml");
        try (FileWriter out = new FileWriter(log)) {
            out.write("<run st=\"1\" et=\"2\"/>");
        }
        // Deleting the old zip first means the entry checked below comes from this upload.
        new File("target/uploads/usage.zip").delete();
        new UploadManager(context(), new Object(), handler, PreferenceManager.getDefaultSharedPreferences(context()))
                .upload(log.getAbsolutePath());
        Message msg = reply();
        // what 11 with arg1 1 is the reply that follows a successful upload here.
        assertEquals(11, msg.what);
        assertEquals(1, msg.arg1);
        try (ZipFile zip = new ZipFile("target/uploads/usage.zip")) {
            assertTrue(zip.getEntry("usage.xml") != null);
        }
    }

    @Test
    public void aServerDownOrAnEmptyListIsReported() {
        // A category with no apps gives -5 in arg2, and a loopback address on port 1, which
        // accepts no connections, gives -1.
        app.requestAppInfo(handler, 0, 20, true, null, "WEATHER", 0, 20);
        assertEquals(-5, reply().arg2);
        System.setProperty("estar.server", "http://127.0.0.1:1");
        app.requestAppInfo(handler, 0, 20, true, null, "ALL", 0, 20);
        assertEquals(-1, reply().arg2);
    }
}
