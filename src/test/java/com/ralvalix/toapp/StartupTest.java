package com.ralvalix.toapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void startFetchesSettingsSetsUpParseAndLoadsGameSystems() {
        TestSupport.appReady();
        assertEquals("toapp-local", TOApplication.applicationID);
        assertTrue(BCPGameSystem.ALL_GAME_SYSTEMS.containsKey(1));
    }
}
