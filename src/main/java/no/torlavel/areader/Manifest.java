/*
 * Holds the app's own cloud-to-device messaging permission name as a constant.
 */
package no.torlavel.areader;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="no.torlavel.areader.permission.C2D_MESSAGE";
    }
}
