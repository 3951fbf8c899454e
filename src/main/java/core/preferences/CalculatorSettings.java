/*
 * Reads and writes the angle mode and output type in the private preferences file
 * calculator_settings. Each getInstance builds a new wrapper, but all of them share that file, so
 * a change is seen everywhere. The defaults are degrees and symbolic output.
 */
package core.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import core.evaluator.settings.mode.AngleMode;

public class CalculatorSettings {
    private final SharedPreferences preferences;

    private CalculatorSettings(Context context) {
        preferences = context.getSharedPreferences("calculator_settings", Context.MODE_PRIVATE);
    }

    public static CalculatorSettings getInstance(Context context) {
        return new CalculatorSettings(context);
    }

    public AngleMode getAngleMode() {
        // Stored as the enum's name(), not its label; a stored string matching no constant makes
        // valueOf throw IllegalArgumentException.
        return AngleMode.valueOf(preferences.getString("angle_mode", AngleMode.DEGREE.name()));
    }

    public void setAngleMode(AngleMode angleMode) {
        // apply writes to disk later, but reads in this process see the new value at once.
        preferences.edit().putString("angle_mode", angleMode.name()).apply();
    }

    public boolean isOutputSymbolic() {
        return preferences.getBoolean("output_symbolic", true);
    }

    public void setOutputSymbolic(boolean outputSymbolic) {
        preferences.edit().putBoolean("output_symbolic", outputSymbolic).apply();
    }
}
