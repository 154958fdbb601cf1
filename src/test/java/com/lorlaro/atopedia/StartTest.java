package com.lorlaro.atopedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.lorlaro.atopedia.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as the README's start command runs it: the launcher leads to the home screen,
 * whose three buttons are saved in target/screens/home.png (and home-tablet.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startsOnHomePhone() throws Exception {
        start("home.png");
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    public void startsOnHomeTablet() throws Exception {
        start("home-tablet.png");
    }

    private void start(String screenName) throws Exception {
        Activity shown = Screens.launch();
        System.out.println("Shown: " + shown.getClass().getName() + " - " + shown.getTitle());
        assertEquals(HomeActivity.class, shown.getClass());
        assertEquals("Comprendre", ((TextView) shown.findViewById(R.id.buttonHomeUnderstand)).getText().toString());
        assertTrue(Screens.screenshot(shown, screenName).length() > 0);
    }
}
