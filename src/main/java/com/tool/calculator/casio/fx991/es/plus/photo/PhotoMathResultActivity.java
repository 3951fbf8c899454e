/*
 * Shows a scanned photo of math, converts it to LaTeX in the background, parses the LaTeX into an
 * Expression and calculates it, listing each result in a RecyclerView. onCreate shows the image
 * held by ScanImageHolder and starts ConvertingImageToLaTeXTask, whose onPostExecute stops the
 * scan animation and calls onScanResult or onError on this activity. The stored scanResult is
 * replayed through handleScanResult whenever the angle mode or output type is toggled, so each
 * toggle reparses and recalculates with the current settings. CalculateTask delivers results to
 * onCalculateResult, and the edit button ends the activity, returning the expression as JSON.
 * onDestroy cancels both tasks and releases the shared image bytes.
 */
package com.tool.calculator.casio.fx991.es.plus.photo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import core.ads.BannerAdManager;
import core.evaluator.serialization.ExpressionJsonConverter;
import core.evaluator.settings.mode.AngleMode;
import core.evaluator.settings.mode.OutputType;
import core.math.expression.Expression;
import core.photomath.CalculateResultAdapter;
import core.photomath.CalculateTask;
import core.photomath.ScanImageHolder;
import core.photomath.ScanResultListener;
import core.photomath.listener.CalculateListener;
import core.photomath.ocr.ImageToLatexConverter;
import core.photomath.ocr.ScanResult;
import core.photomath.result.CalculateResult;
import core.preferences.CalculatorSettings;
import core.report.BugReporter;

import com.duy.common.debug.DebugLog;
import com.duy.common.purchase.PremiumChecker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.latex.parser.LatexExpressionParser;
import com.tool.calculator.casio.fx991.es.plus.R;
import com.tool.calculator.casio.fx991.es.plus.view.display.ExpressionDisplayView;
import com.tool.calculator.casio.fx991.es.plus.BaseActivity;

import java.util.HashMap;

/**
 * Activity display result of scan image
 */
public class PhotoMathResultActivity extends BaseActivity
        implements CalculateListener, CalculateResultAdapter.Listener, ScanResultListener {

    private TextView outputTypeView;
    private CalculatorSettings settings;
    private TextView angleModeView;

    private ImageView imageView;
    private TextView errorText;
    private ViewGroup resultContainer;
    private View scanEffectView;
    /**
     * Only the latest calculation is kept here, so calculateExpression can cancel it before
     * starting another and onDestroy can cancel it on exit.
     */
    private CalculateTask calculateTask;
    private CalculateResultAdapter adapter;
    /**
     * Last OCR result; stays null until the conversion task succeeds, and handleScanResult does
     * nothing while it is null.
     */
    private ScanResult scanResult;
    /**
     * Keys are banner indexes (1 or 2); a present key means that banner was already shown in this
     * activity instance, so each banner is shown and logged at most once.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Boolean> bannerShown = new HashMap<>();
    /**
     * Held so onDestroy can cancel the conversion if the activity closes first.
     */
    private ConvertingImageToLaTeXTask convertTask;

    /**
     * Must run after setContentView and after settings is assigned, since the click handlers read
     * and write settings.
     */
    private void initViews() {
        scanEffectView = findViewById(R.id.scanner_effect_view);
        scanEffectView.setVisibility(View.GONE);

        imageView = findViewById(R.id.image);

        resultContainer = findViewById(R.id.container_scan_result);
        resultContainer.setVisibility(View.GONE);

        errorText = findViewById(R.id.txt_error);
        errorText.setVisibility(View.GONE);

        TextView txtTitle = findViewById(R.id.txt_title);
        txtTitle.setText(R.string.input_expression);

        adapter = new CalculateResultAdapter(this);
        adapter.setListener(this);
        RecyclerView resultsView = findViewById(R.id.recycler_view);
        resultsView.setHasFixedSize(false);
        resultsView.setLayoutManager(new LinearLayoutManager(this));
        resultsView.setAdapter(adapter);
        resultsView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        resultsView.setNestedScrollingEnabled(false);

        angleModeView = findViewById(R.id.txt_angle_mode);
        angleModeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AngleMode angleMode = settings.getAngleMode();

                //switch to next mode
                int ordinal = (angleMode.ordinal() + 1) % 3;
                // Steps through the first three AngleMode values in order and wraps around:
                // ordinal 2 gives (2 + 1) % 3 = 0, back to the first.
                AngleMode newAngleMode = AngleMode.values()[ordinal];
                settings.setAngleMode(newAngleMode);
                updateAngleModeText();
                // Reapplies the stored scan result so the expression is recalculated under the new
                // angle mode; before the scan finishes this does nothing.
                handleScanResult();
            }
        });
        outputTypeView = findViewById(R.id.txt_output_type);
        outputTypeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean outputSymbolic = settings.isOutputSymbolic();
                // Flips between symbolic and decimal output; the new value is saved in settings
                // and read back by updateOutputTypeText and by the next calculation.
                settings.setOutputSymbolic(!outputSymbolic); //toggle
                updateOutputTypeText();
                handleScanResult();
            }
        });
    }

    /**
     * The null check guards calls made before initViews has found the view.
     */
    private void updateOutputTypeText() {
        if (outputTypeView != null) {
            boolean outputSymbolic = settings.isOutputSymbolic();
            OutputType outputType = outputSymbolic ? OutputType.SYMBOLIC : OutputType.DECIMAL;
            outputTypeView.setText(outputType.getDisplayName());
        }
    }

    private void updateAngleModeText() {
        if (angleModeView != null) {
            AngleMode angleMode = settings.getAngleMode();
            angleModeView.setText(angleMode.getDisplayName());
        }
    }

    /**
     * Shows the captured photo in the image view and also uses it as the background, with a color
     * layer drawn over it by the LayerDrawable.
     */
    private void showScannedImage() {
        imageView.setVisibility(View.VISIBLE);

        byte[] bytes = ScanImageHolder.getImageBytes();
        // With no bytes the image view stays visible but empty and the activity keeps running.
        if (bytes == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Bytes that BitmapFactory cannot decode close the activity, because there is nothing to
        // show or scan.
        if (bitmap == null) {
            finish();
            return;
        }
        imageView.setImageBitmap(bitmap);

        //show image
        LayerDrawable drawable = new LayerDrawable(
                new Drawable[]{
                        new BitmapDrawable(bitmap),
                        new ColorDrawable(0x7E000000),
                });
        // Layers are drawn in array order, so the color layer sits above the bitmap.
        imageView.setBackgroundDrawable(drawable);
    }

    /**
     * Runs the OCR off the main thread; the result comes back through this activity as
     * ScanResultListener.
     */
    private void startConversion() {
        convertTask = new ConvertingImageToLaTeXTask(this);
        convertTask.execute(ScanImageHolder.getImageBytes());
    }

    /**
     * Called on first arrival of the scan result and again after each settings toggle; an error
     * result shows its message, otherwise the error text is hidden and the expression is shown and
     * calculated again.
     */
    private void handleScanResult() {
        if (scanResult == null)
            return;
        // An error result is never parsed or calculated.
        if (scanResult.isError()) {
            showErrorMessage(getErrorMessage(scanResult.getErrorCode()));
        } else {
            errorText.setVisibility(View.GONE);
            showScanResult(scanResult);
        }
    }

    /**
     * The effect view slides from the top of its parent to the bottom over one second, then back,
     * repeating until stopScanAnimation cancels it.
     */
    private void startScanAnimation() {
        if (DebugLog.DEBUG) {
            DebugLog.debug("ytivitcAtluseRhtaMotohP_oTscjoXsqLOoMYLBblZynXxuViGVnf", "startAnimation() called");
        }
        scanEffectView.setVisibility(View.VISIBLE);
        // X stays at 0; Y moves from 0 to 1 times the parent height.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, 0f,
                Animation.RELATIVE_TO_PARENT, 0.f,
                Animation.RELATIVE_TO_PARENT, 1f);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setDuration(1_000);
        scanEffectView.startAnimation(animation);
    }

    private void stopScanAnimation() {
        if (DebugLog.DEBUG) {
            DebugLog.debug("ytivitcAtluseRhtaMotohP_oTscjoXsqLOoMYLBblZynXxuViGVnf", "stopAnimation() called");
        }
        // Cancels the running animation before hiding the view; when none is attached only the
        // visibility changes.
        if (scanEffectView.getAnimation() != null)
            scanEffectView.getAnimation().cancel();
        scanEffectView.setVisibility(View.GONE);
    }

    private void showErrorResource(int message) {
        showErrorMessage(getString(message));
    }

    /**
     * Shows the message in the single error view, replacing any earlier message.
     */
    private void showErrorMessage(String message) {
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message);
    }

    /**
     * Get text of error code
     */
    private String getErrorMessage(String code) {
        //"image_no_content" or "image_not_supported" or "math_confidence" or "math_syntax" to indicate why this calculation failed
        int error = R.string.unexpected_error2; // default
        // A null code or one not matched below keeps the generic unexpected_error2 message.
        if (code != null) {
            switch (code) {
                case "image_no_content":
                    error = R.string.no_content_found;
                    break;
                case "image_not_supported":
                    error = R.string.image_not_supported;
                    break;
                case "math_confidence":
                    error = R.string.math_confidence;
                    break;
                case "math_syntax":
                    error = R.string.math_syntax;
                    break;
            }
        }
        return getString(error);
    }

    /**
     * Skips when the banner index was already shown or the user is premium; index 1 uses
     * container_ad and any other index container_ad_2, and a missing container also skips.
     */
    private void showBannerAd(int index) {
        if (bannerShown.containsKey(index))
            return;
        if (PremiumChecker.isPremium(this))
            return;
        int adId = index == 1 ? R.id.container_ad : R.id.container_ad_2;
        View adContainer = findViewById(adId);
        if (adContainer == null) return;
        adContainer.setVisibility(View.VISIBLE);
        adManager.showBanner((ViewGroup) adContainer);
        bannerShown.put(index, true);
        // Each banner logs its own event name, for example photo_math_showed_banner_2.
        FirebaseAnalytics.getInstance(this)
                .logEvent("photo_math_showed_banner_" + index, new Bundle());
    }

    private void calculateExpression(Expression expression) {
        if (DebugLog.DEBUG) {
            DebugLog.debug("ytivitcAtluseRhtaMotohP_oTscjoXsqLOoMYLBblZynXxuViGVnf", "ytivitcAtluseRhtaMotohP_oTscjoXsqLOoMYLBblZynXxuViGVnf.resolveTypeAndCalculate");
        }
        ProgressBar progressBar = findViewById(R.id.progress_bar);
        // Cancels a run still going and clears earlier results so output from a previous angle
        // mode or output type is not mixed with the new run.
        if (calculateTask != null) {
            calculateTask.cancel(true);
        }
        adapter.clear();
        calculateTask = new CalculateTask(getApplicationContext(), this, progressBar);
        calculateTask.execute(expression);
    }


    /**
     * An expression that fails to parse or is empty shows the unsupported-type message; confidence
     * below 0.7 (for example 0.65) waits for the user to accept before calculating, while 0.7 or
     * more calculates at once.
     */
    private void showScanResult(ScanResult result) {
        final Expression expression = parseExpression(result.getLatex());
        if (expression == null || expression.isEmpty()) {
            showErrorResource(R.string.unsupported_type_of_expression);
        } else {
            showExpression(expression);
            // The buttons' listeners are set again on every call and capture the newly parsed
            // expression, so accepting after a toggle uses the latest parse.
            if (result.getConfidence() < 0.7) {
                final View question = findViewById(R.id.container_consider_input);
                question.setVisibility(View.VISIBLE);
                findViewById(R.id.btn_accept_input).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        question.setVisibility(View.GONE);
                        // Rejecting closes the activity without a result; accepting hides the
                        // question and runs the calculation.
                        calculateExpression(expression);
                    }
                });
                findViewById(R.id.btn_not_accept).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            } else {
                calculateExpression(expression);
            }
        }
    }

    /**
     * Returns null when parsing throws; onError then shows the generic error, and showScanResult
     * replaces that text with the unsupported-type message.
     */
    private Expression parseExpression(String latex) {
        Expression expression = null;
        try {
            LatexExpressionParser parser = new LatexExpressionParser();
            expression = parser.parse(latex);
        } catch (Exception e) {
            e.printStackTrace();
            onError(e);
        }
        return expression;
    }

    /**
     * Makes the result area visible and wires the edit button to hand this expression back to the
     * caller.
     */
    private void showExpression(final Expression expression) {
        resultContainer.setVisibility(View.VISIBLE);
        ExpressionDisplayView displayInput = resultContainer.findViewById(R.id.display_input);
        displayInput.setExpression(expression);
        resultContainer.findViewById(R.id.btn_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEditExpression(expression);
            }
        });
    }

    @Override
    public void onResultsUpdated() {
        // The second banner appears once four or more results are listed; the first banner appears
        // with the first result.
        if (adapter.getItemCount() >= 4) {
            showBannerAd(2);
        }
    }

    @Override
    public void onEditExpression(Expression expression) {
        // The caller receives the expression serialized as JSON, with the type extra saying how to
        // read the string.
        String json = ExpressionJsonConverter.toJson(expression);
        Intent data = new Intent();
        data.putExtra("EXTRA_EXPRESSION_STRING", json);
        data.putExtra("EXTRA_EXPRESSION_TYPE", "JSON");
        setResult(RESULT_OK, data);
        finish();
    }

    //callback for scanResult is ready
    @Override
    public void onScanResult(ScanResult result) {
        // Stored before handling so later angle or output toggles can reuse it.
        this.scanResult = result;
        handleScanResult();
        // Failure and success are logged as separate analytics events.
        if (result.isError()) {
            FirebaseAnalytics.getInstance(this).logEvent("photo_math_scan_failed", new Bundle());
        } else {
            FirebaseAnalytics.getInstance(this).logEvent("photo_math_scan_success", new Bundle());
        }
    }

    //callback for calculator success
    @Override
    public void onCalculateResult(CalculateResult calculateResult) {
        // Each result is appended; the list is cleared only when a new calculation starts.
        adapter.addResult(calculateResult);
        showBannerAd(1);
        // Marks the activity as succeeded once any result arrives, but without data, unlike
        // onEditExpression.
        setResult(RESULT_OK);
    }

    //callback when task failed
    @Override
    public void onError(Exception e) {
        if (DebugLog.DEBUG) {
            DebugLog.error("ytivitcAtluseRhtaMotohP_oTscjoXsqLOoMYLBblZynXxuViGVnf", "onError: ", e);
        }
        // Every failure, from the OCR task or the parser, shows the same generic message.
        showErrorResource(R.string.unexpected_error2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_result);
        setupToolbar();
        setupWindow();

        setTitle(R.string.scan_result);
        // Settings must be assigned before initViews and the text updates, which all read it.
        settings = CalculatorSettings.getInstance(this);

        initViews();
        updateAngleModeText();
        updateOutputTypeText();

        // The banner ad manager is created here only when the package name contains "ti36".
        if (getPackageName().contains("ti36")) {
            adManager = new BannerAdManager(this);
        }

        // The image is shown before conversion starts, so a decode failure finishes the activity
        // before any OCR runs.
        showScannedImage();
        startConversion();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo_result, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Cancelling both tasks keeps their callbacks from touching views after destruction; the
        // image bytes are then released for the next scan.
        if (convertTask != null) {
            convertTask.cancel(true);
        }
        if (calculateTask != null) {
            calculateTask.cancel(true);
        }
        //release resource
        ScanImageHolder.release();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The report-bug item is handled here; any other item goes to the base class.
        int itemId = item.getItemId();
        if (itemId == R.id.action_report_bug) {
            BugReporter.report(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //convert image to Latex in background
    @SuppressLint("StaticFieldLeak")
    private class ConvertingImageToLaTeXTask extends AsyncTask<byte[], Void, ScanResult> {
        /**
         * Set on the background thread when conversion throws and read in onPostExecute to pass to
         * onError; it stays null if the converter returns null without throwing.
         */
        private Exception conversionError;
        private ScanResultListener listener;

        ConvertingImageToLaTeXTask(ScanResultListener listener) {
            this.listener = listener;
        }

        @Override
        protected ScanResult doInBackground(byte[]... params) {
            // Only the first byte array passed to execute is converted.
            try {
                ImageToLatexConverter converter = new ImageToLatexConverter(params[0]);
                return converter.convert();
            } catch (Exception e) {
                // Returning null marks failure; onPostExecute routes it to onError.
                conversionError = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(ScanResult result) {
            super.onPostExecute(result);
            // A cancelled task skips all UI work, including stopping the animation.
            if (isCancelled())
                return;
            stopScanAnimation();
            // A non-null result goes to onScanResult, and a null one to onError with the stored
            // exception.
            if (listener != null) {
                if (result != null) {
                    listener.onScanResult(result);
                } else {
                    listener.onError(conversionError);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //start animation
            if (!isCancelled()) {
                // Runs on the main thread before doInBackground, so the animation is visible for
                // the whole conversion.
                startScanAnimation();
            }
        }
    }
}
