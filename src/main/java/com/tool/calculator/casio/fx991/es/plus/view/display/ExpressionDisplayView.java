/*
 * A TextView that shows an Expression as its text form and is built from layout XML through the
 * two-argument constructor.
 */
package com.tool.calculator.casio.fx991.es.plus.view.display;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import core.math.expression.Expression;

public class ExpressionDisplayView extends TextView {
    public ExpressionDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setExpression(Expression expression) {
        // A null expression throws NullPointerException here.
        setText(expression.toString());
    }
}
