/*
 * Immutable pair made by CalculateTask and shown by CalculateResultAdapter as "title = result",
 * e.g. "x = -2"; a tap hands on only the result.
 */
package core.photomath.result;

import core.math.expression.Expression;

/**
 * One result of a calculation: what it is (the variable of a solution, or the input) and its value
 */
public class CalculateResult {
    private final String title;
    private final Expression result;

    public CalculateResult(String title, Expression result) {
        this.title = title;
        this.result = result;
    }

    public String getTitle() {
        return title;
    }

    public Expression getResult() {
        return result;
    }
}
