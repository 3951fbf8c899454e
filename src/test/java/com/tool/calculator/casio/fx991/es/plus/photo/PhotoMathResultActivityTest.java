/*
 * Robolectric tests of the photo result screen against a local OCR server. Each test puts a
 * picture's bytes in ScanImageHolder, builds the activity and waits until scanning and calculating
 * have finished before checking views, results, saved settings and the intent handed back. The
 * server starts once per class and is found through the ocr.url property that
 * ImageToLatexConverter reads. Settings live in SharedPreferences, so a mode chosen in one
 * activity shows in the next one opened within a test.
 */
package com.tool.calculator.casio.fx991.es.plus.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import com.tool.calculator.casio.fx991.es.plus.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.ServerSocket;

import core.photomath.ScanImageHolder;
import ocr.OcrServer;

@RunWith(RobolectricTestRunner.class)
public class PhotoMathResultActivityTest {
    /**
     * Kept so a test that points ocr.url elsewhere can restore it.
     */
    private static String ocrUrl;
    private PhotoMathResultActivity activity;

    @BeforeClass
    public static void startOcrService() throws IOException {
        // Runs once before all tests; every test then talks to this server.
        ocrUrl = OcrServer.start().getUrl();
        System.setProperty("ocr.url", ocrUrl);
    }

    /** Opens the screen on a picture of src/test/resources/scans, or on other bytes */
    private static ActivityController<PhotoMathResultActivity> open(String picture) throws IOException {
        // A name with a space, such as "no image", is sent as its own text bytes, which are not a
        // PNG; other names load a PNG resource. The bytes are set before the activity is built, so
        // the new screen finds them in ScanImageHolder.
        ScanImageHolder.setImageBytes(picture.contains(" ") ? picture.getBytes()
                : PhotoMathResultActivityTest.class.getResourceAsStream("/scans/" + picture + ".png").readAllBytes());
        // setup runs create, start, postCreate, resume and visible, so the scan is under way when
        // this returns.
        return Robolectric.buildActivity(PhotoMathResultActivity.class).setup();
    }

    private void scan(String picture) throws Exception {
        activity = open(picture).get();
        awaitIdle();
    }

    private void awaitIdle() throws InterruptedException {
        // Waiting gives up after 30 seconds, so a hang fails an assertion instead of blocking the
        // run.
        long deadline = System.currentTimeMillis() + 30_000;
        do {
            // Running the main looper delivers posted work such as AsyncTask progress and results;
            // the sleep gives the background threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while ((view(R.id.scanner_effect_view).getVisibility() == View.VISIBLE
                || view(R.id.progress_bar).getVisibility() == View.VISIBLE)
                && System.currentTimeMillis() < deadline);
        // One more pass runs whatever was posted after both indicators went away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private void click(int id) throws InterruptedException {
        view(id).performClick();
        awaitIdle();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String results() {
        // Collects the attached rows' text in order, one per line, matching the "title = value"
        // rows the adapter builds.
        RecyclerView list = (RecyclerView) view(R.id.recycler_view);
        StringBuilder results = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            results.append(((TextView) list.getChildAt(i)).getText()).append('\n');
        }
        return results.toString();
    }

    @Test
    public void opensWithDimmedPhotoAndScansWhileConverting() throws Exception {
        activity = open("fraction").get();
        // Fresh settings give the CalculatorSettings defaults: degrees and symbolic.
        assertEquals("Scan result", activity.getTitle().toString());
        assertEquals("DEG", text(R.id.txt_angle_mode));
        assertEquals("SYMBOLIC", text(R.id.txt_output_type));
        // The photo is expected as a LayerDrawable background, and the scanner animation runs
        // while the OCR reply is pending.
        assertTrue(view(R.id.image).getBackground() instanceof LayerDrawable);
        assertNotNull(view(R.id.scanner_effect_view).getAnimation());

        awaitIdle();
        assertEquals(View.GONE, view(R.id.scanner_effect_view).getVisibility());
        // The display shows the parsed expression, 1/6+1/3, not the scanned LaTeX.
        assertEquals("1/6+1/3", text(R.id.display_input));
    }

    @Test
    public void equationListsEachSolutionWithBannersForUnpaidUsers() throws Exception {
        scan("equation");
        // x^4-5x^2+4=0 has four real roots, each listed by Solve as one row titled x.
        assertEquals("x = -2\nx = -1\nx = 1\nx = 2\n", results());
        // PremiumChecker.isPremium gives false, so each container gets exactly one BannerAdManager
        // placeholder.
        assertEquals(1, ((ViewGroup) view(R.id.container_ad)).getChildCount());
        assertEquals(1, ((ViewGroup) view(R.id.container_ad_2)).getChildCount());
        // logEvent writes each event to Log.i, which ShadowLog records.
        assertTrue(ShadowLog.getLogs().toString().contains("photo_math_showed_banner_2"));
    }

    @Test
    public void angleModeAndOutputTypeAreSavedAndRecalculate() throws Exception {
        scan("sin");
        // In degrees Sin(30) becomes Sin(30*Degree) = 1/2; the title keeps the input as scanned.
        assertEquals("Sin(30) = 1/2\n", results());
        click(R.id.txt_angle_mode);
        assertEquals("RAD", text(R.id.txt_angle_mode));
        // In radians Sin(30) has no exact symbolic value and stays as it is.
        assertEquals("Sin(30) = Sin(30)\n", results());
        view(R.id.txt_angle_mode).performClick(); // its run is still going when output changes
        click(R.id.txt_output_type);
        assertEquals("DECIMAL", text(R.id.txt_output_type));
        // Gradians and decimal: Sin(30*Pi/200) = Sin(0.4712...) = 0.45399..., and only one row
        // shows.
        assertTrue(results().matches("Sin\\(30\\) = 0\\.45399\\d*\n"));

        activity = open("blank").get();
        // A new activity reads the saved GRAD; one click wraps round to DEG.
        assertEquals("GRAD", text(R.id.txt_angle_mode));
        click(R.id.txt_angle_mode);
        assertEquals("DEG", text(R.id.txt_angle_mode));
    }

    @Test
    public void lowConfidenceAsksBeforeCalculating() throws Exception {
        scan("fraction_unsure");
        View question = view(R.id.container_consider_input);
        // Low confidence holds calculation back until the user accepts the input, so the list
        // stays empty.
        assertEquals(View.VISIBLE, question.getVisibility());
        assertEquals("", results());

        click(R.id.btn_accept_input);
        assertEquals(View.GONE, question.getVisibility());
        assertEquals("1/6+1/3 = 1/2\n", results());
        click(R.id.btn_not_accept);
        // Rejecting the input closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorsShowTheirMessages() throws Exception {
        // Each picture is paired with the name of the string its error should show, resolved at
        // runtime with getIdentifier; every case must also leave the list empty.
        String[][] cases = {{"blank", "no_content_found"}, {"unparsable", "unsupported_type_of_expression"},
                {"unsolvable", "unexpected_error2"}, {"no image", "image_not_supported"}};
        for (String[] errorCase : cases) {
            scan(errorCase[0]);
            int message = activity.getResources().getIdentifier(errorCase[1], "string", activity.getPackageName());
            assertEquals(activity.getString(message), text(R.id.txt_error));
            assertEquals("", results());
        }

        // Port 0 binds a free port and leaving the try closes it, so the URL points at a port
        // nothing listens on and the connection fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("ocr.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        scan("fraction");
        // Restored before the assertion, so a failure still leaves the later tests with the
        // server.
        System.setProperty("ocr.url", ocrUrl);
        assertEquals(activity.getString(R.string.unexpected_error2), text(R.id.txt_error));
    }

    @Test
    public void editHandsTheExpressionBackAsJson() throws Exception {
        scan("equation");
        // Edit is expected to finish the screen with RESULT_OK and the scanned expression written
        // by ExpressionJsonConverter.
        click(R.id.btn_edit);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals("JSON", data.getStringExtra("EXTRA_EXPRESSION_TYPE"));
        // Heads come first and numbers stay strings: the left side is Plus(4, Times(-5, x^2),
        // x^4), set Equal to 0.
        assertEquals("[\"Equal\",[\"Plus\",\"4\",[\"Times\",\"-5\",[\"Power\",\"x\",\"2\"]],"
                + "[\"Power\",\"x\",\"4\"]],\"0\"]", data.getStringExtra("EXTRA_EXPRESSION_STRING"));

        scan("fraction");
        ((RecyclerView) view(R.id.recycler_view)).getChildAt(0).performClick();
        assertTrue(activity.isFinishing());
        // A row click hands back only that row's value, 1/2, as a quoted JSON string.
        assertEquals("\"1\\/2\"", shadowOf(activity).getResultIntent().getStringExtra("EXTRA_EXPRESSION_STRING"));
    }

    @Test
    public void reportBugSendsTheAppsPackage() throws Exception {
        scan("blank");
        assertNotNull(((Toolbar) view(R.id.toolbar)).getMenu().findItem(R.id.action_report_bug));
        shadowOf(activity).clickMenuItem(R.id.action_report_bug);
        // The chooser is what gets started; the ACTION_SEND built by BugReporter sits in its
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));
    }

    @Test
    public void closingReleasesThePhotoAndUnreadableBytesClose() throws Exception {
        open("fraction").destroy();
        // Destroying the screen must drop the photo from ScanImageHolder.
        assertNull(ScanImageHolder.getImageBytes());
        // With invalid image data disallowed, Robolectric's BitmapFactory cannot decode the text
        // bytes, and the screen is expected to close itself.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertTrue(open("no image").get().isFinishing());
    }
}
