// Stand-in for the game (Minecraft): Mth, only the members the mod uses.
package net.minecraft.util;

public class Mth {
    public static int floor(double value) { return (int) Math.floor(value); }

    public static float abs(float value) { return Math.abs(value); }

    public static float sqrt(float value) { return (float) Math.sqrt(value); }

    public static double square(double value) { return value * value; }

    /**
     * Exact here; the game's version is a one-step approximation, so results differ slightly.
     */
    public static double fastInvSqrt(double value) { return 1.0 / Math.sqrt(value); }

    public static int clamp(int value, int min, int max) { return Math.min(Math.max(value, min), max); }

    public static float clamp(float value, float min, float max) { return Math.min(Math.max(value, min), max); }

    public static double clamp(double value, double min, double max) { return Math.min(Math.max(value, min), max); }

    public static float lerp(float delta, float start, float end) { return start + delta * (end - start); }

    public static double lerp(double delta, double start, double end) { return start + delta * (end - start); }

    public static double clampedLerp(double delta, double start, double end) {
        return delta < 0.0 ? start : delta > 1.0 ? end : lerp(delta, start, end);
    }

    /** Maps value from [fromMin, fromMax] onto [toMin, toMax]. */
    public static double map(double value, double fromMin, double fromMax, double toMin, double toMax) {
        return lerp((value - fromMin) / (fromMax - fromMin), toMin, toMax);
    }

    public static double clampedMap(double value, double fromMin, double fromMax, double toMin, double toMax) {
        return clampedLerp((value - fromMin) / (fromMax - fromMin), toMin, toMax);
    }
}
