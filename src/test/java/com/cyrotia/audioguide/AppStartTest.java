package com.cyrotia.audioguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;

import app.prefs.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launchCreatesApplicationAndPreferences() {
        AGApplication app = (AGApplication) RuntimeEnvironment.getApplication();
        assertSame(app, AGApplication.instance);
        assertSame(app, AGApplication.appContext);
        AppPreferences.getInstance().setHotelLanguage("de");
        assertEquals("de", AppPreferences.getInstance().getHotelLanguage());
    }
}
