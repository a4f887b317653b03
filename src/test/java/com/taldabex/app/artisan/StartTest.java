package com.taldabex.app.artisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsGuideThenHomeTabs() throws Exception {
        PPWelcomePageActivity welcome = start(PPWelcomePageActivity.class);
        PPGuideActivity guide = startNext(welcome, PPGuideActivity.class);
        guide.findViewById(R.id.guide_btn).performClick();
        PPTabhostMainActivity_ tabs = startNext(guide, PPTabhostMainActivity_.class);
        assertEquals(PPMainActivity_.class, tabs.getLocalActivityManager().getCurrentActivity().getClass());
        assertEquals(false, ((NailApplication) guide.getApplication()).isFirstRunOrUpdate());
    }
}
