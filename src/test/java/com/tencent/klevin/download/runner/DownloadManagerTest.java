/*
 * End-to-end tests of DownloadManager against a local HTTP server on a free port. Server serves
 * one fixed random body and supports ranges, redirects, errors and stalls, while Recorder collects
 * each status the manager reports so tests can block until one arrives. setUp gives every test
 * Wi-Fi, a fresh manager whose shared dispatcher holds only the recorder, and the klevin_download
 * folder where finished files land. The tests cover sliced and single-stream downloads, pause and
 * resume across managers, repeated requests, failures, backup URLs and network loss.
 */
package com.tencent.klevin.download.runner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.tencent.klevin.SdkContext;
import com.tencent.klevin.download.DownloadInfo;
import com.tencent.klevin.download.DownloadListener;
import com.tencent.klevin.download.DownloadStatus;
import com.tencent.klevin.download.DownloadTaskInfo;
import com.tencent.klevin.download.PauseReason;
import com.tencent.klevin.download.TaskType;
import com.tencent.klevin.download.slice.DownloadSlice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * The body is 614400 bytes, so a download in two slices splits it at 307200, as the first
     * test's bytes=307200-614399 request checks.
     */
    private static final byte[] BODY = new byte[600 * 1024];

    static {
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(BODY);
    }

    /**
     * Serves BODY under any path; /broken answers 500, /redirect sends on to /files, /drop answers
     * nothing when asked for host:port and 500 when asked for a bare host (as HTTP DNS asks).
     */
    static class Server implements HttpHandler {
        /**
         * Each entry is the request URI plus its Range header, or null when there is none, as in
         * /files/a.bin null. The list is synchronized because handler threads add to it
         * concurrently.
         */
        final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
        /**
         * When false, Range is ignored and the whole body is returned with 200.
         */
        volatile boolean honourRange = true;
        volatile CountDownLatch gate; // while set, each body stalls after 64 KB until it opens
        /**
         * arrived and release let a test hold a /broken/hold request: the handler counts down
         * arrived, then waits up to 10 s for release before answering 500.
         */
        volatile CountDownLatch arrived;
        volatile CountDownLatch release;

        @Override
        public void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            String range = ex.getRequestHeaders().getFirst("Range");
            requests.add(ex.getRequestURI() + " " + range);
            try {
                if (path.startsWith("/redirect/")) {
                    ex.getResponseHeaders().add("Location", ex.getRequestURI().toString().replace("/redirect/", "/files/"));
                    ex.sendResponseHeaders(302, -1);
                } else if (path.startsWith("/drop/")) {
                    if (!ex.getRequestHeaders().getFirst("Host").contains(":")) {
                        ex.sendResponseHeaders(500, -1);
                    }
                } else if (path.startsWith("/broken")) {
                    if (path.startsWith("/broken/hold")) {
                        arrived.countDown();
                        release.await(10, TimeUnit.SECONDS);
                    }
                    ex.sendResponseHeaders(500, -1);
                } else {
                    int from = 0;
                    int to = BODY.length - 1;
                    if (range != null && honourRange) {
                        // substring(6) drops the bytes= prefix, so bytes=307200-614399 gives from
                        // 307200 and to 614399.
                        String[] parts = range.substring(6).split("-");
                        from = Integer.parseInt(parts[0]);
                        to = Integer.parseInt(parts[1]);
                    }
                    // Only the full body gets 200; any part gets 206. The length is the inclusive
                    // range size, for example 614399 - 307200 + 1 = 307200.
                    ex.sendResponseHeaders(from == 0 && to == BODY.length - 1 ? 200 : 206, to - from + 1);
                    OutputStream out = ex.getResponseBody();
                    for (int pos = from; pos <= to; pos += 8192) {
                        CountDownLatch g = gate;
                        // Each response stalls once 64 KB of it are written, so every slice stalls
                        // on its own, and the 10 s timeout keeps a forgotten gate from hanging the
                        // test.
                        if (g != null && pos - from >= 64 * 1024) {
                            g.await(10, TimeUnit.SECONDS);
                        }
                        out.write(BODY, pos, Math.min(8192, to - pos + 1));
                    }
                }
            } catch (IOException | InterruptedException ignored) {
                // the client went away
            }
            // The exchange is closed on every path, including after a swallowed exception.
            ex.close();
        }
    }

    /**
     * Keeps statuses and their task infos in matching order under the recorder's lock.
     */
    static class Recorder implements DownloadListener {
        final List<DownloadStatus> statuses = new ArrayList<>();
        final List<DownloadTaskInfo> infos = new ArrayList<>();

        @Override
        public synchronized void onStatusChanged(DownloadStatus status, DownloadTaskInfo info) {
            statuses.add(status);
            infos.add(info);
            // Wakes any await that is blocked waiting for a status not yet seen.
            notifyAll();
        }

        /**
         * Waits up to 20 s and fails with the statuses seen so far. It returns the info of the
         * status's first occurrence, so call clear before waiting for the same status again.
         */
        synchronized DownloadTaskInfo await(DownloadStatus status) throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (!statuses.contains(status)) {
                long left = end - System.currentTimeMillis();
                assertTrue("no " + status + " in " + statuses, left > 0);
                wait(left);
            }
            return infos.get(statuses.indexOf(status));
        }

        synchronized void clear() {
            statuses.clear();
            infos.clear();
        }
    }

    private final Server server = new Server();
    private final Recorder recorder = new Recorder();
    private HttpServer http;
    private ExecutorService serverThreads;
    private String base;
    private Application app;
    private DownloadManager manager;
    private File folder;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        SdkContext.getInstance().init(app);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Port 0 picks a free port, which base then records.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", server);
        serverThreads = Executors.newCachedThreadPool();
        http.setExecutor(serverThreads);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        // The dispatcher is a shared instance, so listeners left by earlier tests are removed
        // here.
        CallbackDispatcher.getInstance().clearListeners();
        manager = new DownloadManager(app);
        manager.addListener(recorder);
        folder = new File(app.getFilesDir(), "klevin_download");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1)); // lets the first progress through
    }

    @After
    public void tearDown() {
        // stop(0) closes at once, and shutdownNow interrupts handlers still waiting on a latch.
        http.stop(0);
        serverThreads.shutdownNow();
    }

    private void setNetwork(int type) {
        // A negative type means no active network at all; any other value gives a connected
        // network of that type.
        NetworkInfo info = type < 0 ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    private DownloadInfo info(String path) {
        DownloadInfo info = new DownloadInfo();
        info.url = base + path;
        return info;
    }

    /**
     * Polls every 10 ms and fails after 10 s; used for effects that arrive without a status
     * callback.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /**
     * Compares the whole file with BODY, byte for byte.
     */
    private void assertDownloaded(String name) throws IOException {
        assertArrayEquals(BODY, Files.readAllBytes(new File(folder, name).toPath()));
    }

    @Test
    public void downloadsInSlicesOrInOneStreamNamingTheFileFromTheResponse() throws Exception {
        final boolean[] removedMeanwhile = new boolean[1];
        manager.addListener(new DownloadListener() { // waits on a thread that removes it
            @Override
            public void onStatusChanged(DownloadStatus status, DownloadTaskInfo info) {
                final DownloadListener self = this;
                Thread remover = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        manager.removeListener(self);
                    }
                });
                remover.start();
                try {
                    remover.join(5000);
                } catch (InterruptedException ignored) {
                }
                // This is true only if removeListener finished while this callback was still
                // running, so removal must not wait for the dispatch in progress.
                removedMeanwhile[0] = !remover.isAlive();
            }
        });
        manager.startDownload(info("/files/data.bin"));
        recorder.await(DownloadStatus.COMPLETE);
        assertTrue(removedMeanwhile[0]);
        assertTrue(recorder.statuses.contains(DownloadStatus.START));
        assertTrue(recorder.statuses.contains(DownloadStatus.PROGRESS));
        assertDownloaded("data.bin");
        // Only the finished file remains; no partial or slice files are left in the folder.
        assertEquals(Collections.singletonList("data.bin"), Arrays.asList(folder.list()));
        // The second slice asked for exactly the upper half of the body.
        assertTrue(server.requests.toString(), server.requests.contains("/files/data.bin bytes=307200-614399"));

        recorder.clear();
        server.honourRange = false;
        // The query contains encoded characters, which must reach the server still encoded after
        // the redirect.
        manager.startDownload(info("/redirect/other.bin?sig=a%2Bb%26c"));
        DownloadTaskInfo done = recorder.await(DownloadStatus.COMPLETE);
        // A request without a Range header reached the redirect target, with its query still
        // encoded.
        assertTrue(server.requests.toString(), server.requests.contains("/files/other.bin?sig=a%2Bb%26c null"));
        // The name comes from the final path, without the query.
        assertEquals("other.bin", done.name);
        assertEquals(BODY.length, done.downloadedSize);
        assertDownloaded("other.bin");
    }

    @Test
    public void pausedTaskResumesFromItsSlicesThroughANewManager() throws Exception {
        // The gate stalls each slice after 64 KB, so the pause lands partway through the download.
        server.gate = new CountDownLatch(1);
        DownloadInfo info = info("/files/app.apk");
        info.downloadType = TaskType.APK;
        info.headers = new HashMap<>(Collections.singletonMap("requestId", "r1"));
        manager.startDownload(info);
        // The first progress gives the task id used for the pause, the notification and the slice
        // store.
        final int taskId = recorder.await(DownloadStatus.PROGRESS).taskId;
        manager.pauseDownload(taskId);
        assertEquals(PauseReason.BY_USER, recorder.await(DownloadStatus.PAUSE).pauseReason);
        final NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(new Callable<Boolean>() { // the handler is told after the listeners
            @Override
            public Boolean call() {
                Notification shown = shadowOf(notifications).getNotification(taskId);
                return "Paused".equals(shadowOf(shown).getContentText());
            }
        });
        // Both slices are saved. The sum check holds if either slice moved: positions 65536 and
        // 307200 with a start of 307200 give 372736 > 307200.
        List<DownloadSlice> saved = manager.taskStore.loadSlices(taskId);
        assertEquals(2, saved.size());
        assertTrue(saved.get(0).position + saved.get(1).position > saved.get(1).start);

        // Opening the gate frees any request still stalled on the old manager and lets the new
        // manager's requests run without stalling.
        server.gate.countDown();
        server.requests.clear();
        recorder.clear();
        // The new manager must find the paused task in the task store and keep its id.
        manager = new DownloadManager(app);
        manager.startDownload(info);
        assertEquals(taskId, recorder.await(DownloadStatus.COMPLETE).taskId);
        assertDownloaded("app.apk");
        for (DownloadSlice slice : saved) {
            // Each slice resumes at its saved position, not at its start.
            assertTrue(server.requests.toString(), server.requests.contains(
                    "/files/app.apk bytes=" + slice.position + "-" + slice.end));
        }
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // Installation goes through a content URI made of this authority followed by the file's
        // absolute path.
        assertEquals("content://com.nornenix.coolcarman.klevin.apk" + new File(folder, "app.apk"),
                install.getData().toString());
    }

    @Test
    public void askingAgainForAFinishedTask() throws Exception {
        for (int i = 0; i < 8; i++) { // as a double tap asks: one task, left alone while it runs
            manager.startDownload(info("/files/a.bin"));
        }
        recorder.await(DownloadStatus.COMPLETE);
        // These are the requests served by the first download; the repeat must add none.
        final int served = server.requests.size();
        manager.startDownload(info("/files/a.bin"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // For a finished task the manager logs ALREADY_FIN instead of downloading again.
                return ShadowLog.getLogsForTag("KLEVINSDK_DOWNLOAD::Manager").toString().contains("ALREADY_FIN");
            }
        });
        assertEquals(served, server.requests.size());
        // Eight quick starts plus the repeat produced a single START.
        assertEquals(recorder.statuses.toString(), 1, Collections.frequency(recorder.statuses, DownloadStatus.START));

        // Once the file is gone, the same url downloads again.
        assertTrue(new File(folder, "a.bin").delete());
        recorder.clear();
        manager.startDownload(info("/files/a.bin"));
        recorder.await(DownloadStatus.COMPLETE);
        assertDownloaded("a.bin");

        DownloadInfo apk = info("/files/b.apk");
        apk.downloadType = TaskType.APK;
        apk.headers = new HashMap<>(Collections.singletonMap("requestId", "r2"));
        recorder.clear();
        manager.startDownload(apk);
        recorder.await(DownloadStatus.COMPLETE);
        // Completing an APK starts the install activity; getNextStartedActivity consumes it, so
        // the next one can be detected.
        assertNotNull(shadowOf(app).getNextStartedActivity());
        // Asking again for the finished APK starts another activity.
        manager.startDownload(apk);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
    }

    @Test
    public void failuresFailRetryElsewhereOrPauseForTheNetwork() throws Exception {
        DownloadInfo hijacked = info("/files/c.bin");
        // The declared size is one byte larger than the body actually served.
        hijacked.fileSize = BODY.length + 1;
        manager.startDownload(hijacked);
        // The size mismatch ends the task as FAILED with code -400004.
        assertEquals(-400004, recorder.await(DownloadStatus.FAILED).errorDetail.code);

        DownloadInfo retried = info("/broken/d.bin");
        // The primary URL answers 500, so the finished file comes from the backup and is named
        // d.bin.
        retried.backupUrls = Collections.singletonList(base + "/files/d.bin");
        recorder.clear();
        manager.startDownload(retried);
        recorder.await(DownloadStatus.COMPLETE);
        assertDownloaded("d.bin");

        String byName = "http://localhost:" + http.getAddress().getPort();
        DownloadInfo unanswered = new DownloadInfo(); // by HTTP DNS, then elsewhere, then it fails
        unanswered.url = byName + "/drop/f.bin";
        unanswered.backupUrls = Collections.singletonList(byName + "/drop/g.bin");
        recorder.clear();
        manager.startDownload(unanswered);
        assertEquals(-100400, recorder.await(DownloadStatus.FAILED).errorDetail.code);
        // The backup was requested too, without a Range header.
        assertTrue(server.requests.toString(), server.requests.contains("/drop/g.bin null"));

        // With no active network, the server's 500 pauses the task instead of failing it.
        setNetwork(-1);
        recorder.clear();
        manager.startDownload(info("/broken/e.bin"));
        assertEquals(PauseReason.NO_NETWORK, recorder.await(DownloadStatus.PAUSE).pauseReason);

        setNetwork(ConnectivityManager.TYPE_WIFI);
        server.arrived = new CountDownLatch(1);
        server.release = new CountDownLatch(1);
        recorder.clear();
        manager.startDownload(info("/broken/hold.bin"));
        // Waits until the request is in flight before switching networks.
        assertTrue(server.arrived.await(10, TimeUnit.SECONDS));
        // The 500 arrives after Wi-Fi changed to mobile, and the task pauses for the network.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        server.release.countDown();
        assertEquals(PauseReason.NO_NETWORK, recorder.await(DownloadStatus.PAUSE).pauseReason);

        DownloadInfo noUrl = new DownloadInfo(); // the factory's check refuses it: no task, no exception
        // run is called directly on this thread, so any exception would fail the test.
        new StartDownloadRunnable(manager, noUrl).run();
        noUrl.url = "";
        new StartDownloadRunnable(manager, noUrl).run();
    }
}
