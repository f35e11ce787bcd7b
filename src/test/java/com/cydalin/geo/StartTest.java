/*
 * Starts the launcher with no saved account and follows each activity it opens, expecting the
 * splash screen, then the sign-in screen, then nothing. The server starts once for the class so
 * the app's API host points at it during the test.
 */
package com.cydalin.geo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.cydalin.geo.stub.StubServer;
import com.cydalin.geo.ui.SplashActivity;
import com.cydalin.geo.ui.login.NewLoginActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** A1, and the README's start command: the launcher as a new user reaches the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Screens.server();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void newUserGoesFromSplashToSignIn() throws Exception {
        // Three is only an upper bound; the size check shows the chain stops after two screens.
        List<Activity> screens = Screens.fromLauncher(3);
        assertEquals(SplashActivity.class, screens.get(0).getClass());
        assertEquals(NewLoginActivity.class, screens.get(1).getClass());
        assertEquals(2, screens.size());
    }
}
