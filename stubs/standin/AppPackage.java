/* STAND-IN server (see BoxServer): the app package it announces in ping and serves. */
package standin;

import org.json.JSONObject;

final class AppPackage {
    private AppPackage() {}

    static void register(BoxServer s) {}

    /** The "app" object of ping, or null when no package was given. */
    static Object announce(BoxServer s) { return JSONObject.NULL; }
}
