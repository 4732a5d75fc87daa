/*
 * Build constants: VERSION is the name shown to users and CODE an integer build number.
 */
package fr.ixtedor.box;

/** Version embarquée dans ce build. */
public final class BuildInfo {
    /** Nom de version affiché aux utilisateurs (MAJOR.MINOR.PATCH). */
    public static final String VERSION = "1.18.0";
    public static final int CODE = 21;
    private BuildInfo() {}
}
