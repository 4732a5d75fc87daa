/*
 * The application object: gives S its context before any screen, service, job or widget update
 * reads a string (S.t reads the field that init sets).
 */
package fr.ixtedor.box;

import android.app.Application;

public class BoxApp extends Application {
    @Override public void onCreate() {
        super.onCreate();
        S.init(this);
    }
}
