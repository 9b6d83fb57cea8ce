package wdm.util;

public class BuildName {

    /** The version written in the jar's manifest, or "dev" when run from classes. */
    public static String get() {
        // Comes from the manifest's Implementation-Version, which is absent outside a jar or when
        // the manifest lacks it.
        String v = BuildName.class.getPackage().getImplementationVersion();
        return v != null ? v : "dev";
    }
}
