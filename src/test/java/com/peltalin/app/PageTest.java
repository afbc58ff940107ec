/*
 * Robolectric tests that drive AppActivity the way the running app is driven: touches dispatched
 * to its WebView, calls on the WebChromeClient it installed, and direct calls on the YamApp bridge
 * object. setUp makes a fresh, set-up activity for every test through Page.controller, which also
 * empties JsLog.all, so script assertions see only that test's output. Results are read back
 * through Robolectric shadows (started intents, toasts, window flags, the vibrator, the content
 * resolver, widget views) and through the scripts the app handed the page.
 */
package com.peltalin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The page's jobs, each from where the app starts it: a touch, a chrome callback or a YamApp call. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Kept beside the activity so a test can run later lifecycle steps, as the battery check does
     * with pause and resume.
     */
    ActivityController<AppActivity> ctl;
    AppActivity a;
    AppActivity.Bridge yam;

    @Before public void setUp() {
        ctl = Page.controller(Page.launcher());
        a = ctl.get();
        yam = Page.bridge(a);
    }

    void touch(int action, float y) {
        a.web.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0));
    }

    void drag() {
        // A downward pull from y 100 to 330 at a fixed x of 100: a short first move of 30 pixels,
        // then one to 330, for 230 in all, then release where it ended.
        touch(MotionEvent.ACTION_DOWN, 100);
        touch(MotionEvent.ACTION_MOVE, 130);
        touch(MotionEvent.ACTION_MOVE, 330);
        touch(MotionEvent.ACTION_UP, 330);
    }

    @Test public void pullToRefreshReloadsOnlyWhenThePageAllowsIt() {
        // The page's flag decides, not the gesture: the same drag must give no reload while the
        // flag is false and exactly one after ptr(true).
        yam.ptr(false);
        drag();
        assertEquals(0, shadowOf(a.web).getReloadInvocations());
        yam.ptr(true);
        drag();
        assertEquals(1, shadowOf(a.web).getReloadInvocations());
    }

    void back(String pageAnswer) {
        // onBackPressed must call evaluateJavascript with a callback; the test answers that
        // callback itself with pageAnswer, as the page's reply.
        a.onBackPressed();
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue(pageAnswer);
    }

    @Test public void backGoesThroughHistoryThenAsksTwiceToExit() {
        back("true");   // the page closed an overlay itself
        assertEquals(0, shadowOf(a.web).getGoBackInvocations());
        shadowOf(a.web).setCanGoBack(true);
        back("false");
        assertEquals(1, shadowOf(a.web).getGoBackInvocations());
        shadowOf(a.web).setCanGoBack(false);
        // With no history left, the first press only shows the exit toast and the activity stays;
        // the next press in a row finishes it.
        back("false");
        assertEquals("לחץ שוב על \"חזור\" כדי לצאת", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        back("false");
        assertTrue(a.isFinishing());
    }

    @Test public void setBarsRepaintsTheStatusStripAndIgnoresNames() {
        // Only the hex form is taken; idle lets a repaint posted to the main looper run before the
        // background color is read.
        yam.setBars("#102030");
        Page.idle();
        assertEquals(Color.parseColor("#102030"), ((ColorDrawable) a.topBar.getBackground()).getColor());
        // Color.parseColor would accept the name red, so the unchanged color shows that the app
        // itself refuses names.
        yam.setBars("red");
        Page.idle();
        assertEquals(Color.parseColor("#102030"), ((ColorDrawable) a.topBar.getBackground()).getColor());
    }

    /**
     * File-chooser parameters fixed to picking several images; capture is the one switch the test
     * flips, choosing between camera and picker.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        final boolean capture;
        Params(boolean capture) { this.capture = capture; }
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return capture; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    }

    static class Answer implements ValueCallback<Uri[]> {
        Uri[] got; boolean called;
        @Override public void onReceiveValue(Uri[] v) { got = v; called = true; }
    }

    @Test public void cameraCaptureShrinksThePhotoAndPlainInputsUseThePicker() throws Exception {
        Page.grant(Manifest.permission.CAMERA);
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        Answer cb = new Answer();
        // Returning true means the app keeps the callback and owes it an answer later, even on a
        // cancel.
        assertTrue(chrome.onShowFileChooser(a.web, cb, new Params(true)));
        ShadowActivity.IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        assertEquals(CaptureProvider.URI, cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The camera app writes its photo through the provider
        try (OutputStream out = a.getContentResolver().openOutputStream(CaptureProvider.URI)) {
            // A 4000 by 3000 JPEG written through the provider URI, as a camera app writes to
            // EXTRA_OUTPUT. The file is then expected re-encoded so that its longer side is 1600.
            Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The data intent is null, so the answer must be the URI the app handed out, not anything
        // read from the result.
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{CaptureProvider.URI}, cb.got);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(CaptureProvider.file(a).getPath(), o);
        assertEquals(1600, Math.max(o.outWidth, o.outHeight));

        cb = new Answer();
        chrome.onShowFileChooser(a.web, cb, new Params(true));
        // A cancel must still answer the callback, with null.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(cb.called);
        assertNull(cb.got);

        cb = new Answer();
        chrome.onShowFileChooser(a.web, cb, new Params(false));
        // Without capture the app wraps a picker in a chooser. The result carries two URIs in
        // ClipData, as a multi-select picker returns them, and both must reach the page in order.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent picked = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        picked.setClipData(clip);
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{Uri.parse("content://media/1"), Uri.parse("content://media/2")}, cb.got);
    }

    static class Request extends PermissionRequest {
        /**
         * A request fixed to video and audio capture, with an origin the test sets; grant and deny
         * only record what the app chose.
         */
        final String origin; String[] granted; boolean denied;
        Request(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    @Test public void cameraMicAndLocationOnlyForOurOrigin() {
        WebChromeClient chrome = shadowOf(a.web).getWebChromeClient();
        Page.grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // With CAMERA and RECORD_AUDIO already held, our origin gets exactly the resources it
        // asked for, while a foreign origin is denied.
        Request ours = new Request("https://www.peltalin.com/");
        chrome.onPermissionRequest(ours);
        assertArrayEquals(ours.getResources(), ours.granted);
        Request foreign = new Request("https://evil.example/");
        chrome.onPermissionRequest(foreign);
        assertTrue(foreign.denied);

        Boolean[] allowed = new Boolean[1];
        GeolocationPermissions.Callback cb = (origin, allow, retain) -> allowed[0] = allow;
        chrome.onGeolocationPermissionsShowPrompt("https://www.peltalin.com/", cb);
        // Without the location permission the prompt is not answered at once. The app requests the
        // permission under REQ_GEO and answers only when that result comes back.
        assertNull(allowed[0]);
        assertEquals(AppActivity.REQ_GEO, shadowOf(a).getLastRequestedPermission().requestCode);
        Page.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        a.onRequestPermissionsResult(AppActivity.REQ_GEO, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(allowed[0]);
    }

    @Test public void saveFileWritesToDownloadsUnderASafeName() throws Exception {
        // Robolectric's content resolver gives the first insert row 1
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Bytes the app writes to that row land in saved, so the decoded payload can be compared.
        shadowOf(a.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1"), saved);
        yam.saveFile("../דוח:מרץ.pdf", "application/pdf", Base64.encodeToString("%PDF-1.4".getBytes(), Base64.NO_WRAP));
        assertEquals("%PDF-1.4", saved.toString("UTF-8"));
        // The name is cleaned, not refused. Tracing ../דוח:מרץ.pdf, the slash and the colon each
        // become an underscore, giving .._דוח_מרץ.pdf, and file is put in front.
        assertEquals("file.._דוח_מרץ.pdf", shadowOf(a.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("✅ נשמר בתיקיית ההורדות: file.._דוח_מרץ.pdf", ShadowToast.getTextOfLatestToast());
        // An empty payload must end in the failure toast.
        yam.saveFile("a.pdf", "application/pdf", "");
        assertEquals("ההורדה נכשלה — נסו שוב", ShadowToast.getTextOfLatestToast());
    }

    @Test public void shareKeepScreenAndBuzz() {
        yam.shareText("רשימת קניות: חלב");
        // shareText goes out as a chooser; the ACTION_SEND carrying the text is the intent wrapped
        // in its EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("רשימת קניות: חלב", send.getStringExtra(Intent.EXTRA_TEXT));

        yam.keepScreen(true);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        yam.keepScreen(false);
        assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // buzz(1000) is expected to vibrate for 300 ms, not the 1000 asked.
        yam.buzz(1000);
        assertEquals(300, shadowOf((Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test public void setIconSwitchesTheLauncherAlias() {
        PackageManager pm = a.getPackageManager();
        // The mint icon enables the .IconMint alias and disables the .MainActivity entry; idle
        // lets a change posted to the main looper run first.
        yam.setIcon("mint");
        Page.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(Icons.comp(a, ".IconMint")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(Icons.comp(a, ".MainActivity")));
        assertEquals("com.peltalin.app.IconMint", Icons.launcher(a));
        // A name that isn't taken, such as gold, leaves the launcher on IconMint.
        yam.setIcon("gold");
        Page.idle();
        assertEquals("com.peltalin.app.IconMint", Icons.launcher(a));
    }

    @Test public void setWidgetDrawsTheListOnTheHomeScreen() {
        AppWidgetManager mgr = AppWidgetManager.getInstance(a);
        int id = shadowOf(mgr).createWidget(Widget.class, R.layout.widget_list);
        // With five items and more set to 3, the title gets a cart prefix, and row w_i4 holds the
        // fourth item, יין, after a circle and two spaces, so rows count from 1.
        yam.setWidget("{\"title\":\"לשבת\",\"items\":[\"חלב\",\"לחם\",\"ביצים\",\"יין\",\"חלה\"],\"more\":3}");
        View v = shadowOf(mgr).getViewFor(id);
        assertEquals("🛒 לשבת", ((TextView) v.findViewById(R.id.w_title)).getText().toString());
        assertEquals("○  יין", ((TextView) v.findViewById(R.id.w_i4)).getText().toString());
        assertEquals(View.VISIBLE, v.findViewById(R.id.w_i4).getVisibility());
        assertEquals("ועוד 3…", ((TextView) v.findViewById(R.id.w_more)).getText().toString());
        // Empty JSON hides the item rows; w_i1 is checked as GONE.
        yam.setWidget("{}");
        v = shadowOf(mgr).getViewFor(id);
        assertEquals(View.GONE, v.findViewById(R.id.w_i1).getVisibility());
    }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField finds only fields declared on the object's exact runtime class, not
        // inherited ones; setAccessible opens private ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test public void bluetoothSyncListensConnectsAndPassesFrames() throws Exception {
        Page.grant(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A two-character code is refused at once: the failure is asserted without waiting, and
        // its m is code.
        yam.btListen("12", false);
        assertTrue(Page.told("offBt({\"t\":\"state\",\"s\":\"fail\",\"m\":\"code\"})"));

        yam.btListen("1234", false);
        // Listening goes on off the main thread, so the test polls until the page hears wait with
        // the code echoed back.
        Page.waitFor(() -> Page.told("\"s\":\"wait\",\"code\":\"1234\""));
        // The framework's private socket fields are read reflectively to check the UUID and the
        // encryption flag.
        BluetoothServerSocket server = (BluetoothServerSocket) field(a.bt, "server");
        assertEquals(new ParcelUuid(Bt.uuidFor("1234")), field(field(server, "mSocket"), "mUuid"));
        assertEquals(true, field(field(server, "mSocket"), "mEncrypt"));   // paired and encrypted, not open to any device
        // deviceConnected plays an incoming connection from that address and returns the accepted
        // socket, whose streams the test drives from the far side.
        BluetoothSocket peer = shadowOf(server).deviceConnected(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55"));
        Page.waitFor(() -> Page.told("\"s\":\"live\""));

        byte[] msg = "{\"list\":[\"חלב\"]}".getBytes(StandardCharsets.UTF_8);
        DataOutputStream in = new DataOutputStream(shadowOf(peer).getInputStreamFeeder());
        // One frame as the test writes it: Bt.MAGIC, then the body's byte length as an int, then
        // the UTF-8 body.
        in.writeInt(Bt.MAGIC); in.writeInt(msg.length); in.write(msg); in.flush();
        // The page gets the body as a string inside data, so each quote in it arrives escaped with
        // a backslash.
        Page.waitFor(() -> Page.told("\"t\":\"msg\",\"data\":\"{\\\"list\\\":[\\\"חלב\\\"]}\""));

        for (int n = 0; n < 30; n++) assertTrue(yam.btSend("{\"ok\":" + n + "}"));
        DataInputStream out = new DataInputStream(shadowOf(peer).getOutputStreamSink());
        for (int n = 0; n < 30; n++) {   // in the order they were sent
            assertEquals(Bt.MAGIC, out.readInt());
            byte[] b = new byte[out.readInt()];
            out.readFully(b);
            assertEquals("{\"ok\":" + n + "}", new String(b, StandardCharsets.UTF_8));
        }
        yam.btStop();
    }

    @Test public void speechUsesTheSystemRecognizerAndEndsOnce() {
        Page.grant(Manifest.permission.RECORD_AUDIO);
        yam.speechStart(3, "he-IL", false);
        ShadowActivity.IntentForResult rec = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, rec.intent.getAction());
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("חלב ולחם")));
        shadowOf(a).receiveResult(rec.intent, Activity.RESULT_OK, result);
        // A copy, so the last two entries come from a fixed list: final with the recognized text,
        // then a single end, both tagged 3.
        List<String> js = new ArrayList<>(JsLog.all);
        assertEquals("window.__yamSR&&__yamSR(3,\"final\",\"חלב ולחם\")", js.get(js.size() - 2));
        assertEquals("window.__yamSR&&__yamSR(3,\"end\",\"\")", js.get(js.size() - 1));

        // With the mic denied, the denied result under Speech.REQ_MIC must give error not-allowed
        // and then end, both tagged 4.
        shadowOf(Page.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        yam.speechStart(4, "he-IL", false);
        a.onRequestPermissionsResult(Speech.REQ_MIC, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(Page.told("__yamSR(4,\"error\",\"not-allowed\")"));
        assertTrue(Page.told("__yamSR(4,\"end\",\"\")"));
    }

    @Test public void notificationPermissionBatteryAutostartAndAppInfo() throws Exception {
        // askNotify requests POST_NOTIFICATIONS under REQ_NOTIF; the granted result is passed on
        // to the page as a yamNat66 perm granted call.
        yam.askNotify();
        assertEquals(AppActivity.REQ_NOTIF, shadowOf(a).getLastRequestedPermission().requestCode);
        Page.allowNotifications();
        a.onRequestPermissionsResult(AppActivity.REQ_NOTIF, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(Page.told("yamNat66(\"perm\",\"granted\")"));

        yam.askBattery();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf((PowerManager) a.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        // Pausing and resuming plays the return from the settings screen. The exemption set above
        // is expected to be read again on resume and reported as ok.
        ctl.pause().resume();
        assertTrue(Page.told("yamNat66(\"battery\",\"ok\")"));

        yam.openAutostart();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

        // appInfo returns a JSON string: version 2.2, notifications granted, offline true, and the
        // battery state found above.
        JSONObject info = new JSONObject(yam.appInfo());
        assertEquals("2.2", info.getString("ver"));
        assertEquals("granted", info.getString("notif"));
        assertTrue(info.getBoolean("offline"));
        assertEquals("ok", info.getString("battery"));
    }
}
