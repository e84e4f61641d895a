/*
 * Drives DownloadManager against a JDK HttpServer bound to a free loopback port. The first test
 * requests a file the server has and one it lacks. retrieveDataWithUrl returns null while a fetch
 * is pending, the file-downloaded broadcast carries the URL, and the cache table row then names a
 * file under the manager's external files dir; a repeat request costs no further GET. The second
 * test floods the queue with 55 requests against a server held back by a latch, releases it, then
 * repeats the requests and expects all 55 to arrive in the end.
 */
package com.dalvato.service.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Environment;

import com.dalvato.service.ServiceHost;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** DownloadManager fetches a file into its cache, once. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    @Test
    public void aFileIsDownloadedIntoTheCacheOnce() throws Exception {
        // The cached file is checked under getExternalFilesDir below, so external storage is
        // reported as mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the server that holds the user's photos
        ByteArrayOutputStream lPng = new ByteArrayOutputStream();
        // A real 64×48 PNG, so the body is decodable image data of known length.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", lPng);
        // Counts every request, found or not, so the test can tell a cache hit from a refetch.
        AtomicInteger lGets = new AtomicInteger();
        // Port 0 lets the system choose a free port, and backlog 0 keeps the default.
        HttpServer lServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lServer.createContext("/", a_Exchange -> {
            lGets.incrementAndGet();
            boolean lFound = a_Exchange.getRequestURI().getPath().equals("/photo.png");
            // A length of -1 means the 404 is sent with no body.
            a_Exchange.sendResponseHeaders(lFound ? 200 : 404, lFound ? lPng.size() : -1);
            try (OutputStream lOut = a_Exchange.getResponseBody()) {
                lOut.write(lFound ? lPng.toByteArray() : new byte[0]);
            }
        });
        lServer.start();
        String lBase = "http://127.0.0.1:" + lServer.getAddress().getPort();
        ServiceHost lHost = new ServiceHost();
        try {
            String lUrl = lBase + "/photo.png";
            // Null means the file is not cached yet, while the fetch runs in the background.
            assertNull(DownloadManager.retrieveDataWithUrl(lHost.app, lUrl));
            assertEquals(lUrl, lHost.awaitSent(DownloadManager.ACTION_FILE_DOWNLOADED, 1, 10000).getStringExtra("url"));
            Cursor lRow = lHost.app.getContentResolver().query(DownloadTables.FileCache.CONTENT_URI,
                    new String[] {"_status", "_data"}, "_url=?", new String[] {lUrl}, null);
            assertTrue(lRow.moveToFirst());
            // 2 is the status the test expects for a finished download.
            assertEquals(2, lRow.getInt(0));
            assertTrue(new File(DownloadManager.getExternalFilesDir(lHost.app), lRow.getString(1)).length() > 0);
            lRow.close();
            // from now on the file comes from the cache
            assertNotNull(DownloadManager.retrieveDataWithUrl(lHost.app, lUrl));
            // Still one GET, so the second retrieval read the cached file.
            assertEquals(1, lGets.get());

            // a file the server does not have leaves nothing in the cache
            String lMissing = lBase + "/none.png";
            assertNull(DownloadManager.retrieveDataWithUrl(lHost.app, lMissing));
            // The result is ignored; after the second GET, a further half second gives the failed
            // download time to write anything it would.
            lHost.await(() -> lGets.get() == 2, 10000);
            lHost.idle(500);
            Cursor lNone = lHost.app.getContentResolver().query(DownloadTables.FileCache.CONTENT_URI,
                    null, "_url=?", new String[] {lMissing}, null);
            assertEquals(0, lNone.getCount());
            lNone.close();
            // Still one broadcast in total: the 404 sent none.
            assertEquals(1, lHost.sent(DownloadManager.ACTION_FILE_DOWNLOADED).size());
        } finally {
            lHost.stop();
            lServer.stop(0);
        }
    }

    @Test
    public void photosTurnedAwayByAFullQueueAreFetchedWhenAskedAgain() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ByteArrayOutputStream lPng = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", lPng);
        // a slow server: nothing is answered until the whole screen of photos has been asked for
        CountDownLatch lSlow = new CountDownLatch(1);
        HttpServer lServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each held-back request its own thread. The default runs handlers on
        // the single dispatcher thread, where one blocked handler would stall the rest.
        lServer.setExecutor(Executors.newCachedThreadPool());
        lServer.createContext("/", a_Exchange -> {
            try {
                // Every handler blocks here until countDown, so all running downloads stay busy
                // together.
                lSlow.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            a_Exchange.sendResponseHeaders(200, lPng.size());
            try (OutputStream lOut = a_Exchange.getResponseBody()) {
                lOut.write(lPng.toByteArray());
            }
        });
        lServer.start();
        String lBase = "http://127.0.0.1:" + lServer.getAddress().getPort() + "/photo";
        ServiceHost lHost = new ServiceHost();
        try {
            // 2 downloads run and 50 wait: the last 3 photos are turned away
            for (int i = 0; i < 55; i++) {
                // Each call returns null, whether its request was accepted or turned away, because
                // nothing is cached yet.
                assertNull(DownloadManager.retrieveDataWithUrl(lHost.app, lBase + i + ".png"));
            }
            lHost.idle(500);
            // Releasing the latch lets the running downloads finish and the waiting ones follow.
            lSlow.countDown();
            // 52 broadcasts means the 2 running plus the 50 waiting all completed.
            assertNotNull(lHost.awaitSent(DownloadManager.ACTION_FILE_DOWNLOADED, 52, 30000));
            // the screen asks again for the photos it still lacks
            for (int i = 0; i < 55; i++) {
                // Photos already cached are answered from the cache, and the three turned away are
                // requested anew, which brings the total to 55 broadcasts.
                DownloadManager.retrieveDataWithUrl(lHost.app, lBase + i + ".png");
            }
            assertNotNull(lHost.awaitSent(DownloadManager.ACTION_FILE_DOWNLOADED, 55, 30000));
        } finally {
            lHost.stop();
            lServer.stop(0);
        }
    }
}
