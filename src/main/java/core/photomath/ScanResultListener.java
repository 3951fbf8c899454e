/*
 * Receives a ScanResult, which may carry an error code, or an exception.
 */
package core.photomath;

import core.photomath.ocr.ScanResult;

public interface ScanResultListener {
    void onScanResult(ScanResult result);

    void onError(Exception e);
}
