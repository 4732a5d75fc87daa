/* STAND-IN server (see BoxServer): uploads and the hash check. */
package standin;

final class UploadActions {
    private UploadActions() {}

    static void register(BoxServer s) {}
}
