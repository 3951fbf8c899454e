/*
 * Angle units; getDisplayName gives the short label (DEG, RAD, GRAD), while settings store name().
 */
package core.evaluator.settings.mode;

public enum AngleMode {
    DEGREE("DEG"), RADIAN("RAD"), GRADIAN("GRAD");

    private final String displayName;

    AngleMode(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
