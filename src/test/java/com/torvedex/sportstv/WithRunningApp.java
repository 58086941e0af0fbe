package com.torvedex.sportstv;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Base of the tests that run the app: a folder for its data, and the list server stopped after. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithRunningApp {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    protected RunningApp app;

    @Before
    public void trackBackgroundWork() {
        SportsTvStart.trackBackgroundWork();
    }

    @After
    public void stopServer() {
        if (app != null) {
            app.stop();
        }
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    }
}
