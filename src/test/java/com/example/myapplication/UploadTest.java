/*
 * Runs the payment screen's picture upload end to end. Each test starts an UploadApi that knows
 * user id 77 and points the app's HTTPS through its local proxy. It then taps the upload link,
 * returns a picked PNG as the picker's result, waits for the toast and inspects what the API kept.
 * Only the user id and the picker's result code differ between the three tests.
 */
package com.example.myapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import uploadapi.UploadApi;

// The picture upload against the stand-in of the upload API, which the app reaches over TLS through
// the standard https.proxyHost / https.proxyPort settings, trusting the stand-in's certificate.
@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private UploadApi api;
    /**
     * The default is saved so stopApi can restore it. Without that, later tests in the same JVM
     * would keep trusting only the API's certificate.
     */
    private final SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void startApi() throws Exception {
        // "77" is the only id the API accepts, and it answers 400 for any other.
        api = new UploadApi("77");
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(api.port()));
        // Set before any upload opens a connection, since HttpsURLConnection picks up the default
        // factory when it is created.
        HttpsURLConnection.setDefaultSSLSocketFactory(api.tls.getSocketFactory());
    }

    @After
    public void stopApi() {
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        api.close();
    }

    // Taps the upload link, then hands an 800x600 picture file back as the picker's result.
    private void pickPicture(String userId, int resultCode) throws IOException {
        Payment_Activity activity = ScreensTest.paymentScreen();
        ScreensTest.tap(activity, ScreensTest.SITE + "upload.html?UserID-" + userId);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();

        // The file sits in the app's own cache directory, so the Uri built from it points to a
        // file the app can read.
        File file = new File(activity.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(file);
        // Robolectric's bitmap decoding does not read real pixels, so these hints make a decode of
        // this Uri report 800x600.
        ShadowBitmapFactory.provideWidthAndHeightHints(uri, 800, 600);
        // The result is matched to the picker's intent and request code 203, which hands the Uri
        // to the activity's onActivityResult.
        shadowOf(activity).receiveResult(picker.intent, resultCode, new Intent().setData(uri));
    }

    private static String awaitToast(int millis) throws InterruptedException {
        // Polls every 50 ms and idles the main looper each round so a toast posted from another
        // thread gets shown. It stops at the first toast or once millis has passed, so 10000
        // allows up to 200 rounds.
        for (int waited = 0; waited < millis && ShadowToast.getLatestToast() == null; waited += 50) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void pickedPictureReachesApiAsJpeg512WideWithUserIdAndToastSaysUploaded() throws Exception {
        pickPicture("77", Activity.RESULT_OK);

        assertEquals("Picture uploaded successfully.", awaitToast(10000));
        byte[] jpeg = api.pictures.get("77");
        // FF D8 is the JPEG start-of-image marker, which shows the PNG was re-encoded as JPEG.
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Scaling 800x600 down to 512 wide keeps the 4:3 shape: 600 × 512 / 800 = 384.
        assertEquals(512, sent.getWidth());
        assertEquals(384, sent.getHeight());
    }

    @Test
    public void unknownUserIdGivesInvalidUserToast() throws Exception {
        // The API answers 400 for "13", and the app must show that as the invalid-user toast.
        pickPicture("13", Activity.RESULT_OK);

        assertEquals("Userid invalid.Please try again later.", awaitToast(10000));
        assertTrue(api.pictures.isEmpty());
    }

    @Test
    public void cancelledPickerSendsNothing() throws Exception {
        pickPicture("77", Activity.RESULT_CANCELED);

        // A short wait is enough here because no toast should come at all. Null means none
        // appeared.
        assertNull(awaitToast(1500));
        assertTrue(api.pictures.isEmpty());
    }
}
