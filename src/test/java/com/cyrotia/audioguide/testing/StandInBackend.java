/*
 * A JUnit rule around each test. Before the test it copies stubs/backend-data into a new temporary
 * directory, starts StandInServer on a free port over that copy, and points
 * HttpRequestHelper.backend at it. After the test it undoes this and resets WorkManager's static
 * state. Because the server works on the copy, whatever a test makes it write lands in data and
 * never in the stubs. Tests call await to poll with the main looper running, goOffline to cut the
 * backend in mid-test, and state to read what the server kept.
 */
package com.cyrotia.audioguide.testing;

import backend.StandInServer;

import com.cyrotia.utils.hotels.HttpRequestHelper;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;

import java.lang.reflect.Field;

/** Starts the stand-in backend on a copy of its data and points the app at it for one test. */
public class StandInBackend extends ExternalResource {

    /** The stand-in data's cities and partners that the tests open. */
    public static final String VIENNA = "550000ec0b75baa0b365dad9";
    public static final String SALZBURG = "5a1b2c3d0c0a4e5f60718201";
    public static final String MUNICH = "5a1b2c3d0c0a4e5f60718202";
    public static final String DONAUBLICK = "64a1c0de0c0a1b2c3d4e5f01";
    public static final String MOZARTGARTEN = "64a1c0de0c0a1b2c3d4e5f02";
    public static final String ISAR = "64a1c0de0c0a1b2c3d4e5f03";

    private StandInServer server;
    /** The server's copy of its data; what the app sent is under state/. */
    public Path data;

    @Override
    protected void before() throws IOException {
        data = Files.createTempDirectory("backend-data");
        Path source = Paths.get("stubs/backend-data");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk yields a directory before its contents, so each target directory exists
            // before files are copied into it. relativize keeps the tree's layout under data.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = data.resolve(source.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target);
                else Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // Port 0 lets the server pick a free port, read back through port().
        server = StandInServer.start(0, data);
        HttpRequestHelper.backend = "http://127.0.0.1:" + server.port();
    }

    /** Also forgets WorkManager: the screens enqueue push workers, and the next test gets a WorkManager (and network tracker) of its own application. */
    @Override
    protected void after() {
        HttpRequestHelper.backend = null;
        server.stop();
        // sDefaultInstance is private and static, so only reflection can clear it. A missing field
        // fails the test with IllegalStateException instead of leaving the old instance in place.
        try {
            Field instance = WorkManagerImpl.class.getDeclaredField("sDefaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        WorkManagerImpl.setDelegate(null);
        // The trackers are cleared too, so the next WorkManager builds new ones on the next test's
        // application.
        Trackers.setInstance(null);
    }

    /** The device goes offline: it has no network, and the backend answers no more. */
    public void goOffline() {
        server.stop();
        // With no active network info the app sees no connection, and the stopped server answers
        // no request it still makes.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /** Waits up to 30 s (a loaded machine's first call loads many classes), running the main looper's tasks meanwhile, until done holds; fails if it never does. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // 600 rounds of 50 ms make the 30 s. done is checked once more after the loop, so the
        // final idle counts.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** What the server keeps under state/<name>.json, or an empty object before it keeps any. */
    public JSONObject state(String name) throws Exception {
        Path file = data.resolve("state/" + name + ".json");
        return Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
    }
}
