/*
 * Stand-in for android.util.FloatMath, which the SDK dropped: the Android jar that the build and
 * Robolectric use no longer holds it. Float versions of the java.lang.Math calls the app makes.
 */
package android.util;

public final class FloatMath {

    private FloatMath() {
    }

    public static float sin(float angle) {
        return (float) Math.sin(angle);
    }

    public static float cos(float angle) {
        return (float) Math.cos(angle);
    }

    public static float sqrt(float value) {
        return (float) Math.sqrt(value);
    }

    public static float floor(float value) {
        return (float) Math.floor(value);
    }
}
