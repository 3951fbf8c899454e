/*
 * Turns LaTeX into an Expression with the matheclipse TeXParser, rejecting input the parser
 * answers with $Aborted.
 */
package com.latex.parser;

import org.matheclipse.core.expression.S;
import org.matheclipse.core.form.tex.TeXParser;
import org.matheclipse.core.interfaces.IExpr;

import core.math.expression.Expression;

public class LatexExpressionParser {
    public Expression parse(String latex) {
        IExpr expr = new TeXParser().parse(latex);
        // The exception message carries the whole input, so the caller can show what failed.
        if (expr == S.$Aborted) {
            throw new IllegalArgumentException("Unsupported LaTeX: " + latex);
        }
        return new Expression(expr);
    }
}
