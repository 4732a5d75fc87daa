package fr.ixtedor.box;

import android.content.Context;
import android.widget.RemoteViews;

final class WStyle {
    static WStyle of(Context ctx, int id) { return new WStyle(); }
    void frame(RemoteViews v) {}
    void texts(RemoteViews v, int... ids) {}
    void muteds(RemoteViews v, int... ids) {}
    void buttons(RemoteViews v, int... ids) {}
    void chips(RemoteViews v, int... ids) {}
    static int density(Context ctx, int id) { return 2; }
    static int[] sizeDp(Context ctx, int id) { return new int[]{250, 110}; }
    static void show(RemoteViews v, int id, boolean visible) {}
    static void sizeSp(RemoteViews v, int id, float sp) {}
    static int click(Context ctx, int id) { return 0; }
    static void forget(Context ctx, int[] ids) {}
}
