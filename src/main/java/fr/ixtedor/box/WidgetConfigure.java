package fr.ixtedor.box;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class WidgetConfigure extends Activity {
    static PendingIntent pending(Context ctx, int widgetId) {
        return PendingIntent.getActivity(ctx, widgetId, new Intent(ctx, WidgetConfigure.class),
                PendingIntent.FLAG_IMMUTABLE);
    }
}
