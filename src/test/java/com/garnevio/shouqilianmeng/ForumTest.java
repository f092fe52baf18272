package com.garnevio.shouqilianmeng;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.garnevio.shouqilianmeng.stubs.ForumServer;
import com.garnevio.shouqilianmeng.stubs.SignIn;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test runs against a fresh server stand-in, with member u2 signed in. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTest {
    protected ForumServer server;

    @Before
    public void startServer() throws Exception {
        server = new ForumServer("stubs/sample.json");
        SignIn.signIn(RuntimeEnvironment.getApplication(), "u2");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper until the network threads are done, five seconds at most. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
    }
}
