/*
 * Checks the trial period under Robolectric. The first MainActivity launch stores a start time in
 * the "trial" preferences. The tests move that time back by more than Trial.LENGTH_MS and check
 * that the main screen and the home-screen widget swap the countdown banner for the expiry notice.
 * The first test reads the start only after setup, because that launch is what writes it; the
 * second rewinds before creating the widget, so the widget's first render is already expired.
 */
package fr.ixtedor.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class TrialTest {
    private final Application app = RuntimeEnvironment.getApplication();


    /** Place le premier démarrage plus loin dans le passé, comme Trial le garde. */
    private void startBack(long ms) {
        // commit() writes at once, so the activity or widget that reads the preferences right
        // after sees the rewound start.
        app.getSharedPreferences("trial", Context.MODE_PRIVATE).edit()
                .putLong("start", System.currentTimeMillis() - ms).commit();
    }

    @Test public void bannerDuringTrialNoticeAfter() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        View root = c.get().getWindow().getDecorView();
        List<String> t = MainScreenTest.texts(root, new ArrayList<>());
        long start = app.getSharedPreferences("trial", Context.MODE_PRIVATE).getLong("start", 0);
        // The banner comes first and names the end instant, start plus LENGTH_MS, as formatted by
        // Ui.dateTime.
        assertEquals("⏳ " + Ui.dateTime(start + Trial.LENGTH_MS) + " · " + S.t(R.string.trial_needs), t.get(0));
        // An index above zero means the title is present but sits below the banner.
        assertTrue(t.indexOf("Ixtedor Box") > 0);


        // One second past LENGTH_MS, so the trial has been over for a second.
        startBack(Trial.LENGTH_MS + 1000);
        // Pause and resume, with no new launch, must be enough to replace the whole screen with
        // exactly these three texts.
        c.pause().resume();
        assertEquals(Arrays.asList(S.t(R.string.trial_expired), S.t(R.string.trial_needs), S.t(R.string.trial_open)),
                MainScreenTest.texts(root, new ArrayList<>()));
        // Drops the intents started earlier, so the next one read is the one the button starts.
        shadowOf(app).clearNextStartedActivities();
        MainScreenTest.find(root, Button.class).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("https://service.example", i.getDataString());

        // Un nouveau lancement ne déplace pas le début : toujours l'avis.
        View again = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        assertEquals(S.t(R.string.trial_expired), MainScreenTest.texts(again, new ArrayList<>()).get(0));
    }

    @Test public void widgetShowsTrialNoticeAfter() {
        startBack(Trial.LENGTH_MS + 1000);
        ShadowAppWidgetManager sh = shadowOf(AppWidgetManager.getInstance(app));
        int id = sh.createWidget(BoxWidget.class, R.layout.widget_box);
        View v = sh.getViewFor(id);
        assertEquals(S.t(R.string.trial_expired), ((TextView) v.findViewById(R.id.pbt_title)).getText().toString());
        assertEquals(S.t(R.string.trial_needs), ((TextView) v.findViewById(R.id.pbt_sub)).getText().toString());
        v.findViewById(R.id.pbt_root).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
