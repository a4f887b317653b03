/*
 * Checks the rules beneath paying and scanning, each test on its own. It covers parsing the
 * payment result string into its three fields, the QR encoder's size and text round trip read back
 * with ZXing, the scan screen fed camera frames through a system property, and the application's
 * location request answered with a fixed fix and the nearest gazetteer place. Only the scan and
 * location tests touch shared state: the camera.image property and the loaded place table.
 */
package com.taldabex.app.artisan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.search.core.Gazetteer;
import com.baidu.mapapi.search.core.PoiInfo;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.taldabex.app.artisan.util.pay.Result;
import com.zbar.lib.PPScanActivity;
import com.zbar.lib.encode.EncodingHandler;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Rules under paying and scanning: the Alipay answer, the QR codes the app makes and reads, the location fix. */
public class PayAndScanRulesTest extends AppTestBase {

    @Test
    public void alipayAnswerGivesItsStatusInAnyOrder() {
        // The braces around each value are dropped, while the quotes inside result are kept.
        Result paid = new Result("resultStatus={9000};memo={处理成功};result={out_trade_no=\"O1\"&success=\"true\"}");
        assertEquals("9000", paid.resultStatus);
        assertEquals("处理成功", paid.memo);
        assertEquals("out_trade_no=\"O1\"&success=\"true\"", paid.result);
        assertEquals("8000", new Result("resultStatus={8000};memo={正在处理中};result={}").resultStatus);
        // Fields may come in any order and may be missing; only resultStatus is checked here.
        assertEquals("6000", new Result("memo={};resultStatus={6000}").resultStatus);
        // Null input leaves the fields null instead of throwing.
        assertNull(new Result(null).resultStatus);
    }

    @Test
    public void qrCodeHasTheAskedSizeAndReadsBackInUtf8() throws Exception {
        Bitmap code = EncodingHandler.createQRCode("邀请码 ABC123", 240);
        assertEquals(240, code.getWidth());
        assertEquals(240, code.getHeight());
        int[] pixels = new int[240 * 240];
        // getPixels copies ARGB ints row by row, the layout RGBLuminanceSource expects.
        code.getPixels(pixels, 0, 240, 0, 0, 240, 240);
        BinaryBitmap read = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(240, 240, pixels)));
        // The round trip uses non-Latin text, so the decoded string matches only if the encoder
        // wrote it in UTF-8.
        assertEquals("邀请码 ABC123", new QRCodeReader().decode(read).getText());
    }

    @Test
    public void scannerGoesOnPastFramesWithoutACodeAndReturnsTheText() throws Exception {
        File blank = File.createTempFile("blank", ".png");
        blank.deleteOnExit();
        // The image is filled with the graphics' default colour over the whole frame, so the frame
        // holds no code.
        BufferedImage white = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        white.getGraphics().fillRect(0, 0, 200, 200);
        ImageIO.write(white, "png", blank);
        // The scan screen takes its camera frames from the file named by this property.
        System.setProperty("camera.image", blank.getPath());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PPScanActivity.class).putExtra("from", "rules");
        PPScanActivity scan = Robolectric.buildActivity(PPScanActivity.class, intent).setup().get();
        // After a second of blank frames the screen is still open, so frames without a code are
        // passed over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(scan.isFinishing());
        ImageView preview = (ImageView) scan.findViewById(R.id.capture_preview);
        // The preview shows the 200-pixel-wide frame from the file.
        assertEquals(200, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        // cameraSees replaces the frame with one that holds the given text as a code.
        cameraSees("美甲券 NAIL20");
        waitFor("scanned", () -> scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("美甲券 NAIL20", shadowOf(scan).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void appLocatesAtTheDefaultFixInItsCityAndFindsThePlace() {
        NailApplication app = (NailApplication) RuntimeEnvironment.getApplication();
        Gazetteer.load(); // the place table the tests otherwise clear
        final PoiInfo[] place = new PoiInfo[1];
        app.setOnRequestLocationListener(new NailApplication.OnRequestLocationListener() {
            @Override
            public void onFinish(BDLocation location) {
            }

            @Override
            public void onGetPoi(PoiInfo info) {
                place[0] = info;
            }
        });
        // onGetPoi answers asynchronously; onFinish is left empty because only the place is
        // checked.
        waitFor("place", () -> place[0] != null);
        BDLocation fix = app.getCurrentLocation();
        // With a tolerance of 1e-9 the fix must match these default coordinates exactly.
        assertEquals(23.1291, fix.getLatitude(), 1e-9);
        assertEquals(113.2644, fix.getLongitude(), 1e-9);
        // The fix reports the name of the city held in Common.gCurrentCity.
        assertEquals(Common.gCurrentCity.name, fix.getCity());
        assertEquals("北京路步行街", place[0].name); // the nearest in the table
    }
}
