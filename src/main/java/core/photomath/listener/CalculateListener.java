/*
 * Called on the UI thread once per result, and onError at most once.
 */
package core.photomath.listener;

import core.photomath.result.CalculateResult;

public interface CalculateListener {
    void onCalculateResult(CalculateResult calculateResult);

    void onError(Exception e);
}
