package com.welnomex.probe;

/**
 * The probe's switch: on when the system property com.welnomex.probe.enabled is "true", read
 * at each call.
 */
public class ProbeSystem {

    public static boolean isProbeEnabled() {
        return Boolean.getBoolean("com.welnomex.probe.enabled");
    }
}
