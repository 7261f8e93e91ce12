package fr.weldelia.vikazimut;

import org.jacoco.agent.rt.internal_8ff85ea.Offline;

public final class BuildConfig {
    private static transient boolean[] $jacocoData;
    public static final String APPLICATION_ID = "fr.weldelia.vikazimut";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG;
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 46;
    public static final String VERSION_NAME = "2.0";

    static {
        boolean[] $jacocoInit = $jacocoInit();
        DEBUG = Boolean.parseBoolean("true");
        $jacocoInit[1] = true;
    }

    public BuildConfig() {
        $jacocoInit()[0] = true;
    }

    private static boolean[] $jacocoInit() {
        boolean[] cached = $jacocoData;
        if (cached != null) {
            return cached;
        }
        boolean[] probes = Offline.getProbes(-6516292087399057404L, "fr/weldelia/vikazimut/BuildConfig", 2);
        $jacocoData = probes;
        return probes;
    }
}
