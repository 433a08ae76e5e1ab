package com.evtetec.opt;

/** Switch between the normal and the diet values; off unless the system property is set. */
public final class RefereeDiet {

    /** Set with -Dstructure_omg_optimization.referee_diet=true. */
    public static final boolean ON = Boolean.getBoolean("structure_omg_optimization.referee_diet");

    private RefereeDiet() {}

    /** First run delay (ticks). */
    public static long first(long normal, long diet) {
        // ON is read once at class load; changing the property later has no effect.
        return ON ? diet : normal;
    }

    /** Outer loop period. */
    public static long every(long normal, long diet) {
        return ON ? diet : normal;
    }
}
