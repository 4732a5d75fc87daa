package fr.ixtedor.box;

import android.app.Activity;
import android.view.View;

final class AutoUpdate {
    private AutoUpdate() {}
    static View controls(Activity a) { return new View(a); }
    static void onResume(Activity a) {}
    static boolean installStaged(Activity a) { return false; }
}
