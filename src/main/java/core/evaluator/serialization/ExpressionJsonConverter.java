/*
 * toJson walks the tree once through toJsonValue, which recurses into every argument, so nesting
 * depth follows the expression's depth.
 */
package core.evaluator.serialization;

import org.json.JSONArray;
import org.json.JSONObject;
import org.matheclipse.core.interfaces.IAST;
import org.matheclipse.core.interfaces.IExpr;

import core.math.expression.Expression;

/**
 * Writes an expression tree as JSON: an atom as its text, a compound as an array of its head and
 * arguments
 */
public class ExpressionJsonConverter {
    public static String toJson(Expression expression) {
        Object json = toJsonValue(expression.getExpr());
        // An atom comes back as a bare String and needs JSONObject.quote to become valid JSON,
        // e.g. x becomes "x"; an array prints itself.
        return json instanceof String ? JSONObject.quote((String) json) : json.toString();
    }

    private static Object toJsonValue(IExpr expr) {
        if (!expr.isAST()) {
            return expr.toString();
        }
        // The head goes first, so x^2 becomes ["Power","x","2"], with numbers kept as strings.
        JSONArray array = new JSONArray().put(expr.head().toString());
        for (IExpr arg : (IAST) expr) {
            array.put(toJsonValue(arg));
        }
        return array;
    }
}
