/*
 * Immutable holder filled by ImageToLatexConverter, where exactly one of latex and errorCode is
 * set and confidence is 0 on error.
 */
package core.photomath.ocr;

/**
 * What the OCR service read from a photo: LaTeX with its confidence, or an error code
 */
public class ScanResult {
    private final String latex;
    private final double confidence;
    private final String errorCode;

    public ScanResult(String latex, double confidence, String errorCode) {
        this.latex = latex;
        this.confidence = confidence;
        this.errorCode = errorCode;
    }

    public String getLatex() {
        return latex;
    }

    public double getConfidence() {
        return confidence;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Only errorCode decides this, so null latex without a code still counts as success.
     */
    public boolean isError() {
        return errorCode != null;
    }
}
