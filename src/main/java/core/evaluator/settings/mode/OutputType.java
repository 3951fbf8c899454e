/*
 * Symbolic or decimal answers; the display name is the constant's name.
 */
package core.evaluator.settings.mode;

public enum OutputType {
    SYMBOLIC, DECIMAL;

    public String getDisplayName() {
        return name();
    }
}
