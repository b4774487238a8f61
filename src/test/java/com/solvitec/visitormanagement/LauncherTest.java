/*
 * Starts the app from its launcher in a fresh Robolectric run and checks that the first screen
 * opened is exactly an AppUrlActivity.
 */
package com.solvitec.visitormanagement;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherWithNoSavedSpaceOpensTheSpaceNameScreen() {
        Activity screen = AppRun.launch();
        assertEquals(AppUrlActivity.class, screen.getClass());
    }
}
