/*
 * Drives FuctionActivity under Robolectric with native graphics. It checks the URL the activity
 * loads into its WebView, what the page's JavaScript bridge does, and how results from the camera
 * and the barcode scanner come back to the page. Each test opens the activity through open(),
 * which builds it from type and url extras, finds the WebView and runs the main looper. js() then
 * calls bridge methods by name, as page script would, and page() reads the last URL loaded. The
 * @Before method fixes the device id, line number, SIM state and stored guid that the URLs and
 * bridge replies echo, and the @After method clears a system property that one test sets.
 */
package com.cylelor.hao.xjsya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.baidu.lightapp.plugin.videoplayer.demoapp.PlayActivity;
import com.cylelor.hao.xjsya.sdk.ListActivity;
import com.cylelor.mps.xjsya.baidu.PoiSearchList;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xjsya.app.zxing.view.View_Zxing;

import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** A6 the web page and its bridge, A7 the photo with watermark, A8 the barcode. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FuctionActivityTest {
    /**
     * Base page most tests open; the expected URLs are this string with query parameters appended,
     * so the "?src=" here is why the additions start with "&".
     */
    private static final String PAGE = "http://www.appserver.example:1626/mobileand/sy.aspx?src=bgt";
    private FuctionActivity activity;
    private WebView webView;

    /**
     * Runs before each test so every opened activity sees the same identity: the guid "g-1" and
     * the device id reappear in the loaded URL and in the setuuid and setDeviceId replies.
     */
    @Before
    public void phone() {
        Context app = RuntimeEnvironment.getApplication();
        // The permission is granted first; the tests expect the device id and line number to reach
        // the URLs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("860000000000001");
        shadowOf(tm).setLine1Number("+8613912345678");
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        app.getSharedPreferences("xjguid", Context.MODE_PRIVATE).edit().putString("guid", "g-1").commit();
    }

    @After
    public void located() {
        // Clears the property that withoutNetworkTheUserIsToldOnce sets, so the next test does not
        // inherit it.
        System.clearProperty("standin.location");
    }

    private void open(String type, String url) {
        open(new Intent(RuntimeEnvironment.getApplication(), FuctionActivity.class).putExtra("type", type).putExtra("url", url));
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume, so the WebView has loaded
        // its first URL before the test looks at it.
        activity = Robolectric.buildActivity(FuctionActivity.class, intent).setup().get();
        webView = activity.findViewById(R.id.webviewjb);
        // Idling the main looper runs work the activity posted while starting, so page() reflects
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the bridge as the page does: only methods that the page may call. */
    private void js(String name, Object... args) throws Exception {
        // The bridge is the object the activity registered under the name "myfunction".
        Object bridge = shadowOf(webView).getJavascriptInterface("myfunction");
        for (Method m : bridge.getClass().getMethods()) {
            // Matches on name and argument count only, so the first public method found with that
            // shape is the one called.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // Fails the test if the matching method lacks @JavascriptInterface, since a
                // WebView exposes only annotated methods to page script.
                assertTrue(name + " is hidden from the page", m.isAnnotationPresent(JavascriptInterface.class));
                m.invoke(bridge, args);
                // Bridge methods may post their loadUrl to the main thread, so the looper is idled
                // before the caller reads page().
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no public method has that name and argument count.
        fail(name);
    }

    private void back() {
        // A full press, down then up, so the activity sees the key whichever of the two events it
        // handles.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private String page() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The activity that a bridge call started, also from its own thread. */
    private Intent started() throws InterruptedException {
        // Polls up to 100 times, 20 ms apart, about 2 s, because a bridge call may start the
        // activity from a worker thread after js() has returned.
        for (int i = 0; i < 100; i++) {
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("nothing started");
    }

    @Test
    public void thePageGetsGuidImeiAndLocationAndOpensTheOtherScreens() throws Exception {
        open("other", PAGE);
        // The guid comes from shared preferences and the imei from the TelephonyManager values set
        // in phone(); the "other" type adds no phone number.
        assertEquals(PAGE + "&guid=g-1&imei=860000000000001", page());
        js("getuuid");
        // Each getter replies by loading a javascript: URL that calls a setter on the page, with
        // the value quoted in single quotes.
        assertEquals("javascript:setuuid('g-1');", page());
        js("getDeviceId");
        assertEquals("javascript:setDeviceId('860000000000001');", page());
        js("getLocation");
        assertEquals("javascript:setLocation('120.15515','30.27415','示范市中山路1号');", page());

        // The integer argument is passed on to PoiSearchList as its "type" extra.
        js("search", 2);
        Intent search = started();
        assertEquals(PoiSearchList.class.getName(), search.getComponent().getClassName());
        assertEquals(2, search.getIntExtra("type", -1));

        // The five arguments are ip, port, user, password and one more; the first four reach
        // ListActivity under the extras checked below.
        js("mclzNew", "10.1.1.1", "8000", "user", "pwd", "1");
        Intent list = started();
        assertEquals(ListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("user", list.getStringExtra("username"));
        assertEquals("pwd", list.getStringExtra("passwd"));
        assertEquals("10.1.1.1", list.getStringExtra("ip"));
        assertEquals("8000", list.getStringExtra("port"));

        // A share id of "0" only shows a toast and starts nothing, which the null check two lines
        // below confirms.
        js("mclz", "0", "uk", "3");
        assertEquals("该机构暂未接入明厨亮灶平台！！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        // Any other share id starts PlayActivity, with the share id carried as "username" and the
        // second argument as "passwd".
        js("mclz", "share-1", "uk-1", "3");
        Intent play = started();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("share-1", play.getStringExtra("username"));
        assertEquals("uk-1", play.getStringExtra("passwd"));
    }

    @Test
    public void complaintAndRatingPagesAlsoGetThePhoneNumber() {
        open("tsjb", PAGE);
        // The complaint type also appends tel, and the expected value is the line number without
        // its leading +86.
        assertEquals(PAGE + "&tel=13912345678&guid=g-1&imei=860000000000001", page());
        // The rating type takes no url extra; the activity builds the page from the name, qylx and
        // distance extras.
        open(new Intent(RuntimeEnvironment.getApplication(), FuctionActivity.class).putExtra("type", "dp")
                .putExtra("name", "老街面馆").putExtra("qylx", 0).putExtra("distance", 287.12));
        assertEquals("http://www.food-app.example:1626/mobileand/raty.aspx?qyid=老街面馆&guid=g-1&qylx=0"
                + "&tel=13912345678&distance=287.12&imei=860000000000001", page());
    }

    @Test
    public void aPageNotOpenYetIsOnlyAnnounced() {
        // A url of "#" only shows a toast: nothing is loaded, so page() stays null.
        open("other", "#");
        assertEquals("项目正在建设中，尚未开通！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, page());
    }

    @Test
    public void linksStayInsideErrorsShowTheNoticeAndBackWalksTheHistory() {
        open("other", PAGE);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Both links are taken over (true): a link on the app's own host is loaded in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.appserver.example:1626/mobileand/more.aspx"));
        assertEquals("http://www.appserver.example:1626/mobileand/more.aspx", page());
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.elsewhere.example/news.html"));
        assertEquals("http://www.appserver.example:1626/mobileand/more.aspx", page()); // not given the bridge
        // A link to any other host is handed to the system as an ACTION_VIEW intent.
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.elsewhere.example/news.html", browser.getDataString());

        // A load error replaces the page with a plain notice through loadData, checked here for
        // text, MIME type and encoding.
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "down", page());
        assertEquals("网络不可访问，请稍后再试", shadowOf(webView).getLastLoadData().data);
        assertEquals("text/html", shadowOf(webView).getLastLoadData().mimeType);
        assertEquals("UTF-8", shadowOf(webView).getLastLoadData().encoding);

        // Back steps through the WebView history while there is some and leaves the activity open;
        // with no history left, back finishes it.
        shadowOf(webView).setCanGoBack(true);
        back();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        back();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutNetworkTheUserIsToldOnce() {
        // The property is set before open() so the activity sees it while starting; the test then
        // expects one dialog with the no-network message.
        System.setProperty("standin.location", "");
        open("other", PAGE);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("目前木有打开网络", shadowOf(dialog).getMessage());
        // Exactly one dialog counts as told once; a second alert would make the size 2.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aPhotoReachesThePageWithItsWatermark() throws Exception {
        // A mounted external storage is set up front; the camera intent checked below carries a
        // file Uri in EXTRA_OUTPUT for the photo.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("other", PAGE);
        js("takephoto");
        IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        // The first round returns RESULT_OK without writing a file: the dialog that is shown is
        // dismissed and the page keeps its first URL.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null); // the camera saved no photo
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(PAGE + "&guid=g-1&imei=860000000000001", page());

        js("takephoto");
        camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // An 800 by 600 solid blue JPEG is written to the file the camera intent named, as a
        // camera app would.
        Bitmap shot = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The result arrives as javascript:getsss('image','address','lon','lat'); dropping the
        // prefix and the trailing "');" (3 characters) and splitting on "','" gives the four
        // values in that order.
        String[] args = page().substring("javascript:getsss('".length(), page().length() - 3).split("','");
        assertEquals("示范市中山路1号", args[1]);
        assertEquals("120.15515", args[2]);
        assertEquals("30.27415", args[3]);
        // The image travels as Base64; decoded, it is 400 pixels wide, half the 800 of the shot.
        byte[] png = android.util.Base64.decode(args[0], android.util.Base64.DEFAULT);
        Bitmap sent = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(400, sent.getWidth());
        // Counts bright yellow pixels (red and green above 200, blue below 80) in the top 80 rows;
        // more than 100 means the watermark was drawn there.
        int yellow = 0;
        for (int x = 0; x < sent.getWidth(); x++) {
            for (int y = 0; y < 80; y++) {
                int c = sent.getPixel(x, y);
                yellow += Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) < 80 ? 1 : 0;
            }
        }
        assertTrue("no watermark", yellow > 100);
        // A pixel further down, at (200, 250), must still be the photo's blue, so the watermark
        // did not cover the whole image.
        int photo = sent.getPixel(200, 250);
        assertTrue(Color.blue(photo) > 200 && Color.red(photo) < 60);
    }

    @Test
    public void aScannedCodeGoesToThePage() throws Exception {
        open("other", PAGE);
        js("jybg");
        IntentForResult scan = null;
        // Same wait as started(), up to 100 tries 20 ms apart, because the scanner is started for
        // a result from the bridge call.
        for (int i = 0; i < 100 && scan == null; i++, Thread.sleep(20)) {
            scan = shadowOf(activity).getNextStartedActivityForResult();
        }
        assertEquals(View_Zxing.class.getName(), scan.intent.getComponent().getClassName());

        View_Zxing scanner = Robolectric.buildActivity(View_Zxing.class, scan.intent).setup().get();
        SurfaceHolder holder = ((SurfaceView) scanner.findViewById(R.id.preview_view)).getHolder();
        // The fake SurfaceView never creates a surface by itself, so its callbacks are invoked by
        // hand; the scanner's camera field is read only after they run.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) scanner.findViewById(R.id.preview_view))
                .getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A preview frame in NV21 holds a full luma plane plus half as many chroma bytes; a 640 by
        // 480 preview gives 307200 plus 153600, or 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        // An all-white frame holds no code, so the scanner must stay open; a copy is sent so the
        // buffer can be reused below.
        shadowOf(camera).invokePreviewCallback(frame.clone());
        assertFalse(scanner.isFinishing());
        BitMatrix code = new QRCodeWriter().encode("JY-2024-001 'A'", BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // The QR code is written into the luma plane at an offset of 50 pixels, so rows
                // and columns 50 to 349 must fit inside the preview size.
                frame[(y + 50) * size.width + x + 50] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        assertTrue(scanner.isFinishing());

        // The scanner's result code and intent are handed back to FuctionActivity as its activity
        // result.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The scanned text is passed in double quotes, so the single quotes it contains reach the
        // page intact.
        assertEquals("javascript:viewcall(\"JY-2024-001 'A'\")", page());
    }
}
