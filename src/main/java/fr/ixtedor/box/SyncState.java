/*
 * The one shared picture of the sync pass in progress: SyncEngine writes its fields and publishes,
 * and the screens and the service listen. publish delivers on the main thread; a non-forced publish
 * (a percent tick) is dropped when the last delivery is under 250 ms old.
 */
package fr.ixtedor.box;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

/** État partagé de la synchronisation. */
final class SyncState {
    static final SyncState I = new SyncState();

    interface Listener { void onSyncState(SyncState s); }

    volatile boolean running;
    volatile int total;
    volatile int done;
    volatile int currentPct;
    volatile String currentName = "";
    volatile String message = "";
    volatile boolean problem;
    volatile int version;

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private long lastPublish;

    private SyncState() {}

    /** Avancement global : fichiers finis plus la part du fichier en cours. */
    int overallPct() {
        if (total <= 0) return 0;
        return Math.min(100, (done * 100 + currentPct) / total);
    }

    void add(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    void remove(Listener l) { listeners.remove(l); }

    void publish(boolean force) {
        long now = SystemClock.uptimeMillis();
        synchronized (this) {
            if (!force && now - lastPublish < 250) return;
            lastPublish = now;
        }
        main.post(() -> { for (Listener l : listeners) l.onSyncState(this); });
    }
}
