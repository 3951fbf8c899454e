/*
 * Runs as an AsyncTask: onPreExecute shows the progress bar; doInBackground rewrites trig calls
 * for the angle unit, evaluates, and sends each result to the UI thread through publishProgress;
 * onPostExecute hides the bar and reports any exception. The angle mode and output type are read
 * in the background, so the values saved when the task runs are the ones used. Only the first
 * expression passed to execute is used.
 */
package core.photomath;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import org.matheclipse.core.eval.ExprEvaluator;
import org.matheclipse.core.expression.F;
import org.matheclipse.core.expression.S;
import org.matheclipse.core.interfaces.IAST;
import org.matheclipse.core.interfaces.IExpr;

import core.evaluator.settings.mode.AngleMode;
import core.math.expression.Expression;
import core.photomath.listener.CalculateListener;
import core.photomath.result.CalculateResult;
import core.preferences.CalculatorSettings;

/**
 * Calculates an expression in the background with the saved angle mode and output type: an
 * equation gives one result per solution, anything else one result
 */
public class CalculateTask extends AsyncTask<Expression, CalculateResult, Exception> {
    private final CalculatorSettings settings;
    private final CalculateListener listener;
    private final ProgressBar progressBar;

    public CalculateTask(Context context, CalculateListener listener, ProgressBar progressBar) {
        this.settings = CalculatorSettings.getInstance(context);
        this.listener = listener;
        this.progressBar = progressBar;
    }

    @Override
    protected void onPreExecute() {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected Exception doInBackground(Expression... expressions) {
        try {
            ExprEvaluator evaluator = new ExprEvaluator();
            // The title of a non-equation result is the unrewritten input, so Sin(30) stays
            // Sin(30) in the list.
            IExpr input = inAngleUnit(expressions[0].getExpr(), angleUnit(settings.getAngleMode()));
            if (input.isAST(S.Equal)) {
                // Solve is asked for every variable of the equation; e.g. x^4-5x^2+4==0 gives one
                // rule list per root, {x->-2}, {x->-1}, {x->1} and {x->2}.
                IExpr solutions = evaluator.eval(F.Solve(input, F.Variables(input)));
                // Any answer that is not a list counts as unsolvable and reaches onError through
                // the catch below.
                if (!solutions.isList()) {
                    throw new ArithmeticException("Cannot solve " + input);
                }
                for (IExpr solution : (IAST) solutions) {
                    for (IExpr rule : (IAST) solution) {
                        // Each rule var->value becomes one result titled by the variable, so a
                        // system gives one row per variable per solution.
                        publishProgress(new CalculateResult(rule.first().toString(), output(evaluator, rule.second())));
                    }
                }
            } else {
                publishProgress(new CalculateResult(expressions[0].toString(), output(evaluator, evaluator.eval(input))));
            }
            return null;
        } catch (Exception e) {
            // Errors are returned, not thrown, so onPostExecute can report them on the UI thread;
            // results already published stay shown.
            return e;
        }
    }

    private Expression output(ExprEvaluator evaluator, IExpr answer) {
        // Decimal output evaluates the exact answer numerically with N; e.g. 1/2 becomes 0.5.
        return new Expression(settings.isOutputSymbolic() ? answer : evaluator.eval(F.N(answer)));
    }

    private static IExpr angleUnit(AngleMode angleMode) {
        // The factor that turns one unit of the mode into radians: Degree for degrees, 1 for
        // radians, Pi/200 for gradians (400 per turn).
        return angleMode == AngleMode.DEGREE ? S.Degree : angleMode == AngleMode.RADIAN ? F.C1 : F.Divide(S.Pi, 200);
    }

    /** sin, cos, tan take their argument in the angle unit; arcsin, arccos, arctan answer in it */
    private static IExpr inAngleUnit(IExpr expr, IExpr unit) {
        // The argument is rewritten by the recursive call, so nested calls such as Sin(ArcSin(x))
        // get the unit too; when nothing matches, orElse keeps the input unchanged.
        return expr.replaceAll(e -> {
            IExpr head = e.head();
            if (e.isAST1() && (head == S.Sin || head == S.Cos || head == S.Tan)) {
                // E.g. in degrees Sin(30) becomes Sin(30*Degree), which evaluates to 1/2; in
                // gradians Sin(30*Pi/200).
                return F.unaryAST1(head, F.Times(inAngleUnit(e.first(), unit), unit));
            }
            if (e.isAST1() && (head == S.ArcSin || head == S.ArcCos || head == S.ArcTan)) {
                // The inverse functions answer in radians, so dividing by the unit converts back;
                // e.g. ArcSin(1/2)/Degree gives 30.
                return F.Divide(F.unaryAST1(head, inAngleUnit(e.first(), unit)), unit);
            }
            return F.NIL;
        }).orElse(expr);
    }

    @Override
    protected void onProgressUpdate(CalculateResult... results) {
        // Results arriving after cancel are dropped, so they never reach the listener.
        if (!isCancelled()) {
            listener.onCalculateResult(results[0]);
        }
    }

    @Override
    protected void onPostExecute(Exception error) {
        // The bar is hidden on success and error alike; after cancel, AsyncTask calls onCancelled
        // instead, so this step does not run.
        progressBar.setVisibility(View.GONE);
        if (error != null) {
            listener.onError(error);
        }
    }
}
