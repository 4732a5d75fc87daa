package fr.ixtedor.box;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
    static boolean start(Context ctx) { return false; }
    static boolean isActive() { return false; }
    @Override public IBinder onBind(Intent i) { return null; }
}
