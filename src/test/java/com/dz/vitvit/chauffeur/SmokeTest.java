package com.dz.vitvit.chauffeur;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void screensOpen() {
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertNotNull(Robolectric.buildActivity(PutPhoneActivity.class).setup().get());
        assertNotNull(Robolectric.buildActivity(WaitActivity.class).setup().get());
        assertNotNull(Robolectric.buildActivity(ConditionActivity.class).setup().get());
        assertNotNull(Robolectric.buildActivity(AccountCheckActivity.class).setup().get());
        assertNotNull(Robolectric.buildActivity(CoursesActivity.class).setup().get());
        assertNotNull(Robolectric.buildActivity(AccountActivity.class).setup().get());
        assertNotNull(Robolectric.buildActivity(SendSmsActivity.class).setup().get());
        assertNotNull(Robolectric.buildActivity(PageActivity.class).setup().get());
    }
}
