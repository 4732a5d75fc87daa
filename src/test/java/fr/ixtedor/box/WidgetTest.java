/*
 * Tests the storage widget BoxWidget and its WidgetConfigure screen under Robolectric's shadow
 * AppWidgetManager. Before each test a token is saved, storage of 512 out of 1024 is recorded in
 * Prefs and one widget is created. The helpers then resize the widget through its options and read
 * or tap views in the layout the provider last rendered. Per-widget look, header action and size
 * rules live in WStyle, which the tests query directly.
 */
package fr.ixtedor.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private final Context ctx = Box.ctx();
    private ShadowAppWidgetManager sh;
    private int id;

    @Before public void place() throws Exception {
        Box.connected("Alice").stop(); // jeton posé ; le ping échoue, les valeurs des réglages restent
        // Values are in Mo, as the texts below show: 1024 is shown as 1.0 Go, the free part is
        // 1024 − 512 = 512, and the bar sits at 50.
        new Prefs(ctx).setStorage(512, 1024);
        sh = shadowOf(AppWidgetManager.getInstance(ctx));
        id = sh.createWidget(BoxWidget.class, R.layout.widget_box);
    }

    /**
     * Both values are minimum sizes in dp; the tests expect the next read to show the widget
     * redrawn for the new size.
     */
    private void resize(int w, int h) {
        Bundle o = new Bundle();
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, w);
        o.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, h);
        AppWidgetManager.getInstance(ctx).updateAppWidgetOptions(id, o);
    }

    private String text(int vid) { return ((TextView) sh.getViewFor(id).findViewById(vid)).getText().toString(); }

    private int shown(int vid) { return sh.getViewFor(id).findViewById(vid).getVisibility(); }

    /**
     * Each call consumes the next started activity, so taps are read one at a time.
     */
    private Intent tap(int vid) {
        sh.getViewFor(id).findViewById(vid).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test public void placedWidgetShowsStorageAndShortcuts() {
        resize(280, 150);
        assertEquals("512 Mo utilisés sur 1.0 Go", text(R.id.w_used));
        assertEquals("512 Mo disponibles", text(R.id.w_free));
        assertEquals(50, ((ProgressBar) sh.getViewFor(id).findViewById(R.id.w_bar)).getProgress());
        assertEquals(View.VISIBLE, shown(R.id.w_title));
        // The trailing number follows the slider, which is 0 by default here and becomes 3 once
        // the configuration test sets it.
        assertEquals(R.drawable.pbw_bg_light_0, // automatique, système en clair
                shadowOf(sh.getViewFor(id).findViewById(R.id.pbw_frame).getBackground()).getCreatedFromResId());
        Intent i = tap(R.id.w_import);
        assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
        assertEquals("import", i.getStringExtra(BoxWidget.EXTRA_ACTION));
        assertEquals("open", tap(R.id.w_head).getStringExtra(BoxWidget.EXTRA_ACTION));
        // The gear carries this widget's id, so configuration applies to this widget.
        assertEquals(id, tap(R.id.pbw_gear).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    @Test public void configureChangesLookAndHeaderAction() {
        Activity a = Robolectric.buildActivity(WidgetConfigure.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        View root = a.getWindow().getDecorView();
        // Sets the dark look, the slider at 3 and the new-note header action, then applies them.
        MainScreenTest.findText(root, S.t(R.string.s_sombre)).performClick();
        MainScreenTest.find(root, SeekBar.class).setProgress(3);
        MainScreenTest.findText(root, S.t(R.string.s_ecrire_une_nouvelle_note)).performClick();
        MainScreenTest.findText(root, S.t(R.string.s_appliquer)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(R.drawable.pbw_bg_dark_3,
                shadowOf(sh.getViewFor(id).findViewById(R.id.pbw_frame).getBackground()).getCreatedFromResId());
        assertEquals(TextEditorActivity.class.getName(), tap(R.id.w_head).getComponent().getClassName());
        // PendingIntents must differ per widget id; otherwise two widgets would share one.
        assertNotEquals(WidgetConfigure.pending(ctx, id), WidgetConfigure.pending(ctx, id + 1));
        // Deleting the widget drops its settings, so both read back as defaults.
        sh.getAppWidgetProviderFor(id).onDeleted(ctx, new int[]{id});
        assertEquals(WStyle.AUTO, WStyle.get(ctx, "look", id));
        assertEquals(0, WStyle.click(ctx, id));
    }

    @Test public void withoutTokenAndSmallSize() {
        new Prefs(ctx).forgetToken();
        resize(110, 40);
        assertEquals(S.t(R.string.s_connectez_l_application), text(R.id.w_used));
        // The small layout has no progress bar at all, hence null rather than hidden.
        assertNull(sh.getViewFor(id).findViewById(R.id.w_bar));
        for (int vid : new int[]{R.id.w_free, R.id.w_note, R.id.w_open}) assertEquals(View.GONE, shown(vid));
        // Without a token, both shortcuts lead to settings instead.
        assertEquals(SettingsActivity.class.getName(), tap(R.id.w_import).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), tap(R.id.w_head).getComponent().getClassName());
    }

    @Test public void sizeRules() {
        // With no size announced yet, the size is 250 by 110.
        assertArrayEquals(new int[]{250, 110}, WStyle.sizeDp(ctx, id)); // aucune taille annoncée
        // Each case gives width, height and expected density. 250×180 gives 3 but 249×200 only 2,
        // so one dp short in width outweighs extra height. 110×300 gives 0 however tall, and
        // 300×40 gives 1.
        int[][] cases = {{110, 300, 0}, {149, 40, 0}, {300, 40, 1}, {250, 125, 1}, {249, 200, 2}, {250, 180, 3}};
        for (int[] c : cases) {
            resize(c[0], c[1]);
            assertArrayEquals(new int[]{c[0], c[1]}, WStyle.sizeDp(ctx, id));
            assertEquals(c[2], WStyle.density(ctx, id));
        }
    }
}
