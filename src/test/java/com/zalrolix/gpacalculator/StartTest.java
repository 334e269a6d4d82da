package com.zalrolix.gpacalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstRunOpensWelcome() {
        App.allowSounds();
        Activity next = App.launch();
        assertTrue(next instanceof WelcomeScreenActivity);
    }
}
