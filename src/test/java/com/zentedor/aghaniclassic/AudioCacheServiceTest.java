/*
 * Drives AudioCacheService through a Host that starts it with action intents, while an in-process
 * HTTP server on a loopback port serves the bodies to download. Each test records how many
 * broadcasts exist, starts one or more actions, lets the host settle, and then compares the
 * broadcasts heard since that index with the expected sequence of action names and statuses. After
 * that it checks the service's item state and the files on disk. The server's answer depends on
 * the request path: "/page" gets an HTML content type, "/missing" gets status 404, and "/slow"
 * holds back the second half of the body until slowDownload is released. Setup creates the service
 * with a START action before every test, and teardown releases the latch before stopping the
 * server.
 */
package com.zentedor.aghaniclassic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * AudioCacheService started and bound as the host does it, downloading from a server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that are joined to bare names such as "DOWNLOAD", "STATUS_CHANGE" or "TO_PATH" to
     * form the service's action, broadcast and extra names.
     */
    private static final String ACTION = "com.zentedor.aghaniclassic.AudioCache.action.";
    private static final String BROADCAST = "com.zentedor.aghaniclassic.AudioCache.broadcast.";
    private static final String EXTRA = "com.zentedor.aghaniclassic.extra.";
    /**
     * The body begins with the bytes "ID3", which the download test checks at the start of the
     * cached file; every response sends this array twice.
     */
    private static final byte[] AUDIO = "ID3 not really audio".getBytes();

    private final Host host = new Host();
    /**
     * One countDown releases a "/slow" handler that is blocked between the two halves of its body;
     * teardown counts it down as well, so no handler is left waiting.
     */
    private final CountDownLatch slowDownload = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void startServerAndService() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads the chosen port back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length covers both writes. A 404 still sends a full audio body with an
            // audio content type, so the refusal the tests expect can only come from the status
            // code.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, 2 * AUDIO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(AUDIO);
                // Flushing pushes the first half to the client before a slow handler blocks, so
                // the service has data in hand while the test waits for DOWNLOADING.
                body.flush();
                if (path.startsWith("/slow")) {
                    slowDownload.await();
                }
                body.write(AUDIO);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared, then lets the try-with-resources
                // close the body.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // The returned instance is the one the host keeps handing every later start of this
        // service to, so the tests can call it directly.
        service = host.start(host.intent(AudioCacheService.class, ACTION + "START"));
    }

    @After
    public void stopServer() {
        // Releases any blocked slow handler before stop(0), which does not wait for open exchanges
        // to finish.
        slowDownload.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** What clients heard since broadcast number from: each action, with its status if it has one. */
    private List<String> heard(int from) {
        List<String> heard = new ArrayList<>();
        // Reads only the tail from index from onwards and leaves the recorded list unchanged, so
        // several calls can use different starting points.
        for (Intent broadcast : host.broadcasts().subList(from, host.broadcasts().size())) {
            // Broadcasts without the cache broadcast prefix are skipped.
            if (broadcast.getAction().startsWith(BROADCAST)) {
                String status = broadcast.getStringExtra(EXTRA + "STATUS");
                // For example, an action ending in "STATUS_CHANGE" with STATUS "QUEUED" is
                // reported as "STATUS_CHANGE QUEUED", and "DOWNLOADED" with no STATUS stays
                // "DOWNLOADED".
                heard.add(broadcast.getAction().substring(BROADCAST.length()) + (status != null ? " " + status : ""));
            }
        }
        return heard;
    }

    private Intent lastHeard(String action) {
        List<Intent> broadcasts = host.broadcasts();
        // Searches from the newest broadcast backwards, so a repeated action returns its latest
        // instance.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((BROADCAST + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        // Fails the test when the action was never broadcast, instead of returning null.
        throw new AssertionError("no " + action);
    }

    private List<String> run(String action, String extra, String value) {
        // Counting before the start makes the result hold only what this action and the work it
        // triggered broadcast.
        int from = host.broadcasts().size();
        Intent intent = host.intent(AudioCacheService.class, ACTION + action);
        // With a null extra name the intent goes out bare; putExtra returns the same intent, so
        // either form can be started.
        host.start(extra == null ? intent : intent.putExtra(EXTRA + extra, value));
        host.settle();
        return heard(from);
    }

    @Test
    public void downloadFetchesTheUrlIntoTheCacheThenFindsItThere() throws IOException {
        String url = url("/song.mp3");
        int from = host.broadcasts().size();
        // AUTOPLAY is only carried through: the DOWNLOADED broadcast must echo it back as true.
        host.start(host.intent(AudioCacheService.class, ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true));
        host.settle();

        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), heard(from));
        Intent downloaded = lastHeard("DOWNLOADED");
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        String path = service.getFilePath(url);
        assertEquals(path, downloaded.getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(path.startsWith(service.getCacheDirPath()) && path.endsWith(".mp3"));
        // Comparing only the first three bytes shows that the body, and not an error page, reached
        // the cache file.
        assertArrayEquals(new byte[] {'I', 'D', '3'}, Arrays.copyOf(Files.readAllBytes(new File(path).toPath()), 3));
        // A file of twice the array length proves that both writes of the handler were saved.
        assertEquals(2 * AUDIO.length, new File(path).length());
        // The temporary download file must be gone once the download has completed.
        assertFalse(new File(service.getTempPath(url)).exists());
        assertTrue(service.isCached(url));

        // A second request for a cached URL with its file present reports READY and
        // ALREADY_IN_CACHE and never reaches the server.
        assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), run("DOWNLOAD", "FROM_URI", url));
        assertEquals(path, lastHeard("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void aCachedUrlWhoseFileIsGoneIsDownloadedAgainAndAFileThatIsThereIsNot() {
        String url = url("/song.mp3");
        run("DOWNLOAD", "FROM_URI", url);
        // The file is deleted outside the service, so its map still marks the URL as cached.
        assertTrue(new File(service.getFilePath(url)).delete());

        // The missing file makes the service fetch again, even though the item was marked cached.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"),
                run("DOWNLOAD", "FROM_URI", url));
        assertTrue(new File(service.getFilePath(url)).exists());

        service.setCached(url, false);
        // The file is still on disk but the flag is false: the expected sequence has no
        // DOWNLOADING, so the service goes from QUEUED to DOWNLOADED without a new fetch and sets
        // the flag again.
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), run("DOWNLOAD", "FROM_URI", url));
        assertTrue(service.isCached(url));
    }

    @Test
    public void htmlAndHttpErrorsAreRefused() {
        // The first URL fails on the HTML content type and the second on the 404 status; both must
        // end in the same ERROR state with no file and no temporary file left.
        for (String url : new String[] {url("/page.mp3"), url("/missing.mp3")}) {
            List<String> heard = run("DOWNLOAD", "FROM_URI", url);

            assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING", "STATUS_CHANGE ERROR", "ERROR"), heard);
            assertEquals(CacheStatus.ERROR, service.getStatus(url));
            assertFalse(service.isCached(url));
            assertFalse(new File(service.getFilePath(url)).exists());
            assertFalse(new File(service.getTempPath(url)).exists());
        }
        // The last ERROR comes from "/missing", and its FILE extra must mention the 404 status.
        assertTrue(lastHeard("ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
    }

    @Test
    public void cancelStopsTheRunningDownloadOfThatUrl() {
        String url = url("/slow.mp3");
        assertTrue(service.requestDownload(url, false, false));
        // The "/slow" handler is blocked after its first half, so the DOWNLOADING state stays
        // observable until the latch is released.
        host.runUntil(() -> service.getStatus(url) == CacheStatus.DOWNLOADING);

        ((AudioCacheBinder) service.onBind(new Intent())).getService().cancelDownload(url);
        // A condition that is already true makes one pass: it idles the main looper, hands on any
        // started services, and returns.
        host.runUntil(() -> true);
        // Only after the cancel is the server let go, so the transfer can end and the service can
        // finish its cleanup.
        slowDownload.countDown();
        host.settle();

        assertEquals(CacheStatus.CANCELLED, service.getStatus(url));
        assertFalse(service.isCached(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getTempPath(url)).exists());
    }

    @Test
    public void requestDownloadNeedsAUrlAndMountedStorage() {
        // An empty URL is refused at once.
        assertFalse(service.requestDownload("", false, false));
        // With storage reported as removed, the request is refused and no item is added to the
        // map.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.requestDownload(url("/song.mp3"), false, false));
        assertFalse(service.containsItem(url("/song.mp3")));
    }

    @Test
    public void deleteRemovesTheFileAndMarksTheItemNotCached() throws IOException {
        String url = url("/song.mp3");
        run("DOWNLOAD", "FROM_URI", url);
        String path = service.getFilePath(url);

        assertEquals(Arrays.asList("STATUS_CHANGE READY", "DELETED"), run("DELETE", "FROM_URI", url));
        assertEquals(path, lastHeard("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        // Deleting again returns false, because the item is no longer marked cached.
        assertFalse(service.deleteCache(url));

        // A non-empty directory stands at the recorded path, so deleting that path fails.
        File folder = new File(service.getCacheDirPath(), "folder");
        assertTrue(new File(folder, "inside").mkdirs());
        service.setFilePath(url, folder.getPath());
        service.setCached(url, true);
        // The failed delete is reported only as ERROR, with no STATUS_CHANGE; the FILE extra
        // carries the path, and the item stays cached.
        assertEquals(Arrays.asList("ERROR"), run("DELETE", "FROM_URI", url));
        assertEquals(folder.getPath(), lastHeard("ERROR").getStringExtra(EXTRA + "FILE"));
        assertTrue(service.isCached(url));
    }

    @Test
    public void theMapIsSavedAndLoadedBackWithEveryItem() {
        String url = "http://127.0.0.1/a.mp3";
        // The item gets value 7 with status READY, so the load below can be checked against every
        // field.
        service.setItemState(url, 7, CacheStatus.READY);
        service.setFilePath(url, "/cache/a.mp3");
        service.setCached(url, true);

        assertEquals(Arrays.asList("SAVED"), run("SAVE_CACHE", null, null));
        // With no FILENAME extra, the save uses this default file name and reports it in the
        // broadcast.
        assertEquals("com.zentedor.aghaniclassic_cache.dat", lastHeard("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The item is changed after saving, so the load must bring back the saved values.
        service.setCached(url, false);
        service.setItemState(url, 0, CacheStatus.ERROR);
        String cacheDir = service.getCacheDirPath();

        assertEquals(Arrays.asList("LOADED"), run("LOAD_CACHE", null, null));
        assertTrue(service.isCached(url));
        assertEquals(7, service.getCacheItem(url).value);
        assertEquals(CacheStatus.READY, service.getStatus(url));
        assertEquals("/cache/a.mp3", service.getFilePath(url));
        assertEquals(cacheDir, service.getCacheDirPath());
        int from = host.broadcasts().size();
        // Items that came from the file still broadcast their status changes.
        service.setStatus(url, CacheStatus.QUEUED);
        assertEquals(Arrays.asList("STATUS_CHANGE QUEUED"), heard(from));

        // A file that is not there gives ERROR and leaves the map in memory unchanged.
        assertEquals(Arrays.asList("ERROR"), run("LOAD_CACHE", "FILENAME", "missing.dat"));
        assertTrue(service.isCached(url));
    }

    @Test
    public void requestLoadSavesTheCurrentMapThenLoadsTheOtherEvenWhenTheSaveFails() {
        // b.dat holds only "b"; a.dat then holds "b" and "a"; after a.dat is loaded, "only in a"
        // exists only in memory.
        service.setItemValue("b", 1);
        run("SAVE_CACHE", "FILENAME", "b.dat");
        service.setItemValue("a", 1);
        run("SAVE_CACHE", "FILENAME", "a.dat");
        run("LOAD_CACHE", "FILENAME", "a.dat");
        service.setItemValue("only in a", 1);

        int from = host.broadcasts().size();
        // requestLoad first saves the map to a.dat, the file it was last loaded from, and then
        // loads b.dat, so "a" disappears.
        service.requestLoad("b.dat");
        host.settle();
        assertEquals(Arrays.asList("SAVED", "LOADED"), heard(from));
        assertFalse(service.containsItem("a"));
        // Loading a.dat again and finding "only in a" proves that the save in the step before went
        // to a.dat.
        service.requestLoad("a.dat");
        host.settle();
        assertTrue(service.containsItem("only in a"));

        File a = host.app.getFileStreamPath("a.dat");
        // a.dat becomes a directory, so the next save cannot write it; the expected ERROR followed
        // by LOADED shows that the load of b.dat still runs.
        assertTrue(a.delete() && a.mkdir());
        from = host.broadcasts().size();
        service.requestLoad("b.dat");
        host.settle();
        assertEquals(Arrays.asList("ERROR", "LOADED"), heard(from));
        assertFalse(service.containsItem("a"));
    }

    @Test
    public void destroyingTheServiceSavesTheMapToTheFileItWasLoadedFrom() {
        run("SAVE_CACHE", "FILENAME", "kept.dat");
        run("LOAD_CACHE", "FILENAME", "kept.dat");
        service.setItemValue("http://127.0.0.1/a.mp3", 9);

        // Removing the controller means the next start creates a new instance, which must read the
        // value back from kept.dat.
        host.destroy(AudioCacheService.class);
        host.settle();

        // The new instance is started with LOAD_CACHE and not START, so the value 9 can only come
        // from the file that onDestroy wrote.
        service = host.start(host.intent(AudioCacheService.class, ACTION + "LOAD_CACHE").putExtra(EXTRA + "FILENAME", "kept.dat"));
        host.settle();
        assertEquals(9, service.getCacheItem("http://127.0.0.1/a.mp3").value);
    }

    @Test
    public void boundClientsQueryAndUpdateItems() {
        AudioCache cache = ((AudioCacheBinder) service.onBind(new Intent())).getService();
        String url = "http://127.0.0.1/b.mp3";
        assertFalse(cache.containsItem(url));
        // An unknown URL reads as status NONE, an empty path and not cached, and is not added by
        // these reads.
        assertEquals(CacheStatus.NONE, cache.getStatus(url));
        assertEquals("", cache.getFilePath(url));
        assertFalse(cache.isCached(url));

        int from = host.broadcasts().size();
        cache.setItemState(url, 3, CacheStatus.READY);
        // The status does not change on the second call, so only one STATUS_CHANGE is broadcast,
        // while the value still moves from 3 to 4.
        cache.setItemState(url, 4, CacheStatus.READY);
        assertEquals(Arrays.asList("STATUS_CHANGE READY"), heard(from));
        assertTrue(cache.containsItem(url));
        assertEquals(4, cache.getCacheItem(url).value);

        // computePath gives a ".mp3" file directly inside the cache directory, different for each
        // URL and different from the temporary path.
        String path = cache.computePath(url);
        assertEquals(new File(cache.getCacheDirPath()), new File(path).getParentFile());
        assertTrue(path.endsWith(".mp3"));
        assertNotEquals(path, cache.computePath("http://127.0.0.1/c.mp3"));
        assertNotEquals(path, cache.getTempPath(url));
    }
}
