package fr.ixtedor.box;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

final class Trial {
    private Trial() {}
    static View wrap(Activity a, View content) { return content; }
    static void refreshBanner() {}
    static void push(Context ctx, AppWidgetManager m, int id, RemoteViews v) { m.updateAppWidget(id, v); }
}
