/*
 * Wraps one matheclipse IExpr; isEmpty is true for both a null tree and the Null symbol, and a
 * null tree prints as "null".
 */
package core.math.expression;

import org.matheclipse.core.expression.S;
import org.matheclipse.core.interfaces.IExpr;

public class Expression {
    private final IExpr expr;

    public Expression(IExpr expr) {
        this.expr = expr;
    }

    public IExpr getExpr() {
        return expr;
    }

    public boolean isEmpty() {
        return expr == null || expr == S.Null;
    }

    @Override
    public String toString() {
        return String.valueOf(expr);
    }
}
