package ru.melnonor.tracker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> main;

    @After
    public void tearDown() {
        if (main != null)
            main.pause().stop().destroy();
    }

    @Test
    public void mainScreenShowsWaitingTextAndStartsService() {
        Setup.consentAndPermissions();
        main = Robolectric.buildActivity(MainActivity.class).setup();

        TextView id = main.get().findViewById(R.id.IMEI);
        assertEquals(app.getString(R.string.waiting_gps), id.getText().toString());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RitmService.class.getName(), service.getComponent().getClassName());
    }
}
