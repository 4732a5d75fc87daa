/*
 * Holds the view-tree helpers the other tests share, and checks the main screen's first layout.
 * texts collects the strings of shown TextViews; find returns the first view of a type; findText
 * returns the first TextView whose text matches exactly. All three visit children in index order,
 * so "first" means first in a pre-order walk, and a search that finds nothing returns null.
 */
package fr.ixtedor.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import standin.BoxServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private BoxServer server;

    /**
     * The null check covers a run that fails before server is assigned.
     */
    @After public void stop() { if (server != null) server.stop(); }

    static List<String> texts(View v, List<String> out) {
        // Only shown views count, so text in hidden views is left out, and buttons are included
        // because they are TextViews.
        if (v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    static TextView findText(View v, String text) {
        // The match is exact string equality, with no trimming or case folding.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        return null;
    }

    @Test public void opensWithHeaderTabsAndGear() throws Exception {
        server = Box.connected("Alice");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        List<String> t = texts(root, new ArrayList<>());
        assertTrue(t.contains("Ixtedor Box"));
        // Each tab label is an emoji, a newline, then the label text.
        assertTrue(t.contains("☁️\n" + S.t(R.string.s_ma_box)));
        assertTrue(t.contains("📱\n" + a.getString(R.string.s_telephone_synchro)));
        // The gear is the first ImageButton in the tree, and its drawable must come from
        // ic_settings.
        ImageButton gear = find(root, ImageButton.class);
        assertEquals(R.drawable.ic_settings, Shadows.shadowOf(gear.getDrawable()).getCreatedFromResId());
    }
}
