package com.km.faceswap;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WelcomeScreenTest {

    @Test
    public void startsWithItsToolbar() {
        WelcomeScreen activity = Robolectric.buildActivity(WelcomeScreen.class).setup().get();
        assertEquals("Face Swap", activity.getSupportActionBar().getTitle().toString());
    }
}
