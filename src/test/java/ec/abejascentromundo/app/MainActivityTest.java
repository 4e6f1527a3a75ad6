/*
 * Exercises MainActivity under Robolectric by calling the WebView clients it installs as if the
 * page fired them, and by answering permission prompts, choosers and save dialogs through the
 * activity shadow. Each test starts from a fresh launch through Start.launch, so no state carries
 * over between tests. Layout, link routing, pop-up windows, media permissions, file upload, camera
 * capture, downloads, blob saving, the back key and teardown are each checked against what the
 * user or page should see.
 */
package ec.abejascentromundo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the page's part by calling the clients that MainActivity installs on its WebView, and the
 * system's part through Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Must match the URL the activity loads first; several tests compare against it and build
     * request URLs under it.
     */
    static final String START = "https://portal.example/app";
    /**
     * Reassigned before every test by launch; the helpers below read them, so they always refer to
     * the current activity.
     */
    ActivityController<? extends Activity> controller; Activity a; ShadowActivity sa; ViewGroup root;

    /**
     * root is the first child of the content view; the helpers below expect the WebView, loading
     * panel and error panel at indexes 0, 1 and 2.
     */
    @Before public void launch() throws Exception { controller = Start.launch(); a = controller.get(); sa = shadowOf(a); root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0); }
    WebView web() { return (WebView) root.getChildAt(0); }
    View loading() { return root.getChildAt(1); }
    View error() { return root.getChildAt(2); }
    /**
     * The shadow hands back the client objects MainActivity set, so tests call the app's real
     * callbacks.
     */
    WebViewClient client() { return shadowOf(web()).getWebViewClient(); }
    WebChromeClient chrome() { return shadowOf(web()).getWebChromeClient(); }

    /**
     * Only the URL and the main-frame flag vary between tests; every request claims a user gesture
     * and a plain GET with no headers.
     */
    static WebResourceRequest req(String url, boolean main) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); } public boolean isForMainFrame() { return main; } public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; } public String getMethod() { return "GET"; } public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
    /**
     * Records whether the app granted, and what, or denied, so assertions can tell an untouched
     * request from a refused one.
     */
    static class Media extends PermissionRequest {
        final String origin; final String[] resources; String[] granted; boolean denied;
        Media(String origin, String... resources) { this.origin = origin; this.resources = resources; }
        public Uri getOrigin() { return Uri.parse(origin); } public String[] getResources() { return resources; }
        public void grant(String[] r) { granted = r; } public void deny() { denied = true; }
    }
    /**
     * Offers one accept type and never asks for capture; createIntent returns null.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        final String type; final int mode; Params(String type, int mode) { this.type = type; this.mode = mode; }
        public int getMode() { return mode; } public String[] getAcceptTypes() { return new String[]{type}; } public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; } public String getFilenameHint() { return null; } public Intent createIntent() { return null; }
    }
    /**
     * Keeps every answer in order, so got.size() shows how many times the page was answered and a
     * null entry shows a cancel.
     */
    static class Answers implements ValueCallback<Uri[]> { final List<Uri[]> got = new ArrayList<>(); public void onReceiveValue(Uri[] v) { got.add(v); } }

    /** Grants the named permissions, then answers the open prompt the way Android does. */
    void answerPrompt(String... grant) {
        // Grants go into the shadow application first, so checkSelfPermission below reports them
        // as Android would after the prompt.
        shadowOf(a.getApplication()).grantPermissions(grant); ShadowActivity.PermissionsRequest p = sa.getLastRequestedPermission(); int[] r = new int[p.requestedPermissions.length];
        // Each result is read back per requested permission, so anything not named in grant comes
        // back as denied.
        for (int i = 0; i < r.length; i++) r[i] = a.checkSelfPermission(p.requestedPermissions[i]);
        // Activity routes results under this internal key to onRequestPermissionsResult, which
        // reproduces how the system delivers a prompt's answer.
        sa.internalCallDispatchActivityResult("@android:requestPermissions:", p.requestCode, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, p.requestedPermissions).putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, r));
    }

    /**
     * Right after launch the loading panel covers the WebView and the error panel is hidden.
     */
    @Test public void startShowsLoadingOverWebViewAndLoadsStart() {
        assertEquals(View.VISIBLE, loading().getVisibility()); assertEquals(View.GONE, error().getVisibility());
        assertEquals(START, shadowOf(web()).getLastLoadedUrl());
    }

    /**
     * Only main-frame failures may show the error panel: a subframe network error, a main-frame
     * 403 and a subresource 500 all leave it hidden.
     */
    @Test public void pageOutcomeSwitchesPanels() {
        client().onPageFinished(web(), START); assertEquals(View.GONE, loading().getVisibility());
        client().onReceivedError(web(), req(START + "/frame", false), null); assertEquals(View.GONE, error().getVisibility());
        client().onReceivedHttpError(web(), req(START, true), new WebResourceResponse("text/html", "utf-8", 403, "No", null, null)); assertEquals(View.GONE, error().getVisibility());
        client().onReceivedHttpError(web(), req(START + "/img", false), new WebResourceResponse("text/html", "utf-8", 500, "No", null, null)); assertEquals(View.GONE, error().getVisibility());
        // The panel is hidden again before each status so that each of 404 and 503 proves it can
        // show the panel by itself.
        for (int status : new int[]{404, 503}) { error().setVisibility(View.GONE); client().onReceivedHttpError(web(), req(START, true), new WebResourceResponse("text/html", "utf-8", status, "No", null, null)); assertEquals(View.VISIBLE, error().getVisibility()); }
        error().setVisibility(View.GONE); client().onReceivedError(web(), req(START, true), null); assertEquals(View.VISIBLE, error().getVisibility());
    }

    @Test public void retryReloadsStartAndRebuildsAfterCrash() {
        web().loadUrl(START + "/other"); client().onReceivedError(web(), req(START, true), null);
        // The retry control is the fourth child of the error panel.
        View retry = ((ViewGroup) error()).getChildAt(3); retry.performClick();
        assertEquals(START, shadowOf(web()).getLastLoadedUrl()); assertEquals(View.VISIBLE, loading().getVisibility()); assertEquals(View.GONE, error().getVisibility());
        // Returning true tells WebView the app handled the dead renderer, and the old instance
        // must then be replaced rather than reused.
        WebView old = web(); assertTrue(client().onRenderProcessGone(old, null)); assertEquals(View.VISIBLE, error().getVisibility());
        retry.performClick();
        // After the rebuild the root still holds exactly three children, with the new WebView at
        // index 0 and a client installed on it.
        assertNotSame(old, web()); assertTrue(shadowOf(old).wasDestroyCalled()); assertEquals(3, root.getChildCount());
        assertEquals(START, shadowOf(web()).getLastLoadedUrl()); assertNotNull(client());
    }

    /**
     * Same-host links stay in the WebView, and a subframe link to another host is left to the
     * WebView without starting anything.
     */
    @Test public void linksStayOrGoOut() {
        assertFalse(client().shouldOverrideUrlLoading(web(), req("https://portal.example/perfil", true)));
        assertFalse(client().shouldOverrideUrlLoading(web(), req("https://otro.example/", false))); assertNull(sa.getNextStartedActivity());
        assertTrue(client().shouldOverrideUrlLoading(web(), req("tel:+593200", true))); Intent i = sa.getNextStartedActivity(); assertEquals(Intent.ACTION_VIEW, i.getAction()); assertEquals("tel:+593200", i.getDataString());
        // intent: links are refused with a toast and never handed to another app.
        assertTrue(client().shouldOverrideUrlLoading(web(), req("intent://x", true))); assertNull(sa.getNextStartedActivity()); assertEquals("Enlace no compatible", ShadowToast.getTextOfLatestToast());
        // With this set, Robolectric's startActivity throws when no activity resolves the intent,
        // so the next link exercises the "no app" toast.
        shadowOf(a.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(web(), req("https://otro.example/", true))); assertEquals("No hay una aplicación para abrir este enlace", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the child WebView when onCreateWindow accepts the request and null when it refuses.
     */
    WebView openWindow(boolean user) {
        // The transport travels in the Message's obj, as WebView expects; the app places its child
        // WebView there before returning true.
        WebView.WebViewTransport transport = web().new WebViewTransport(); Message msg = Message.obtain(new Handler(Looper.getMainLooper())); msg.obj = transport;
        return chrome().onCreateWindow(web(), false, user, msg) ? transport.getWebView() : null;
    }
    /**
     * A window opened without a user gesture is refused.
     */
    @Test public void newWindowsNeedGestureAndAreRedirected() {
        assertNull(openWindow(false));
        // The child's first navigation is loaded in the main WebView instead, and the child is
        // destroyed.
        WebView child = openWindow(true); assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, req("https://portal.example/ventana", true)));
        assertEquals("https://portal.example/ventana", shadowOf(web()).getLastLoadedUrl()); assertTrue(shadowOf(child).wasDestroyCalled()); assertNull(sa.getNextStartedActivity());
        // A foreign link from a new window goes to an outside app and leaves the main WebView's
        // last URL as it was.
        child = openWindow(true); shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, req("https://otro.example/", true));
        assertEquals("https://otro.example/", sa.getNextStartedActivity().getDataString()); assertEquals("https://portal.example/ventana", shadowOf(web()).getLastLoadedUrl());
    }

    @Test public void mediaRequestsFollowPermissions() {
        // A request from another origin is denied at once, without any permission prompt.
        Media evil = new Media("https://otro.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE); chrome().onPermissionRequest(evil); assertTrue(evil.denied); assertNull(sa.getLastRequestedPermission());
        // Video and audio capture map to CAMERA and RECORD_AUDIO, asked for in that order.
        Media first = new Media("https://portal.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE); chrome().onPermissionRequest(first);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, sa.getLastRequestedPermission().requestedPermissions);
        // Only the resources whose permission was granted are passed on, so a partial grant still
        // gives the page the camera.
        answerPrompt(Manifest.permission.CAMERA); assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, first.granted); assertFalse(first.denied);
        Media older = new Media("https://portal.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE); chrome().onPermissionRequest(older);
        Media newer = new Media("https://portal.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE); chrome().onPermissionRequest(newer);
        // A newer request supersedes the pending one, which is denied; video is granted without
        // another answer because CAMERA is already held.
        assertTrue(older.denied); assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, newer.granted);
        // answerPrompt with no names clears the outstanding prompt with nothing granted before the
        // next request is made.
        answerPrompt(); Media canceled = new Media("https://portal.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE); chrome().onPermissionRequest(canceled); chrome().onPermissionRequestCanceled(canceled);
        // Once the page cancels a request, a later grant must neither grant it nor deny it.
        answerPrompt(Manifest.permission.RECORD_AUDIO); assertNull(canceled.granted); assertFalse(canceled.denied);
    }

    /**
     * Every chooser callback must be answered exactly once, whether it is replaced, canceled or
     * answered twice.
     */
    @Test public void fileUploadAnswersThePageOnce() {
        Answers earlier = new Answers(), cb = new Answers(); Uri one = Uri.parse("content://docs/1"), two = Uri.parse("content://docs/2");
        // answerPrompt denies whatever was last asked, so the chooser opens without camera access.
        chrome().onShowFileChooser(web(), earlier, new Params("image/*", WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)); answerPrompt();
        Intent chooser = sa.getNextStartedActivityForResult().intent; Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("image/*", pick.getType()); assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Opening a second chooser while the first is open answers the first with null.
        chrome().onShowFileChooser(web(), cb, new Params("", WebChromeClient.FileChooserParams.MODE_OPEN)); answerPrompt();
        assertEquals(1, earlier.got.size()); assertNull(earlier.got.get(0));
        // An empty accept type falls back to any type, and single mode does not allow multiple
        // picks.
        chooser = sa.getNextStartedActivityForResult().intent; pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class); assertEquals("*/*", pick.getType()); assertFalse(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        ClipData clip = ClipData.newRawUri("a", one); clip.addItem(new ClipData.Item(two)); Intent data = new Intent(); data.setClipData(clip);
        // The same chooser gets two results; only the first, with two items in its ClipData, may
        // reach the page.
        sa.receiveResult(chooser, Activity.RESULT_OK, data); sa.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(one));
        // The second result is dropped, and the replaced callback still has its single null
        // answer.
        assertEquals(1, cb.got.size()); assertArrayEquals(new Uri[]{one, two}, cb.got.get(0)); assertEquals(1, earlier.got.size());
        Answers single = new Answers(), canceled = new Answers();
        // Mode 0 is single open; a result carrying only data yields a one-element array.
        chrome().onShowFileChooser(web(), single, new Params("application/pdf", 0)); answerPrompt(); sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(one)); assertArrayEquals(new Uri[]{one}, single.got.get(0));
        // A canceled chooser answers the page once, with null.
        chrome().onShowFileChooser(web(), canceled, new Params("application/pdf", 0)); answerPrompt(); sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null); assertEquals(1, canceled.got.size()); assertNull(canceled.got.get(0));
        // Extensions are mapped to MIME types, a MIME type passes through, and an unknown
        // extension falls back to any type.
        chrome().onShowFileChooser(web(), new Answers(), new Params(".pdf", 0) { public String[] getAcceptTypes() { return new String[]{".pdf", "image/*", ".zzz"}; } }); answerPrompt();
        pick = sa.getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class); assertArrayEquals(new String[]{"application/pdf", "image/*", "*/*"}, pick.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    }

    @Test public void cameraPhotoReachesThePage() throws Exception {
        // Registers a fake camera app for ACTION_IMAGE_CAPTURE so the app can find one to offer.
        ResolveInfo camera = new ResolveInfo(); camera.activityInfo = new ActivityInfo(); camera.activityInfo.name = "cam.Shoot"; camera.activityInfo.packageName = "cam"; camera.activityInfo.applicationInfo = new ApplicationInfo(); camera.activityInfo.applicationInfo.packageName = "cam";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Answers cb = new Answers(); chrome().onShowFileChooser(web(), cb, new Params("image/*", 0)); answerPrompt();
        // Without the CAMERA permission no capture intent is added to the chooser.
        assertNull(sa.getNextStartedActivityForResult().intent.getExtras().get(Intent.EXTRA_INITIAL_INTENTS));
        // The same callback is reused, so its first answer is the null from being replaced and the
        // photo arrives as the second.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA); chrome().onShowFileChooser(web(), cb, new Params("image/*", 0));
        Intent chooser = sa.getNextStartedActivityForResult().intent; Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class); assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction()); assertTrue(photo.toString().startsWith("content://ec.abejascentromundo.app.camera/capture-"));
        // Writes through the content resolver, the same route the camera app takes through
        // CameraProvider.openFile.
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3}; try (OutputStream out = a.getContentResolver().openOutputStream(photo)) { out.write(jpeg); }
        // The result carries no data because the camera writes to EXTRA_OUTPUT; the app must
        // answer with that URI itself.
        sa.receiveResult(chooser, Activity.RESULT_OK, null); assertArrayEquals(new Uri[]{photo}, cb.got.get(1));
        // Reading back through the provider returns exactly the bytes written.
        try (InputStream in = a.getContentResolver().openInputStream(photo)) { assertArrayEquals(jpeg, in.readAllBytes()); }
    }

    /**
     * Downloads from the start host go to DownloadManager with the session cookie and the app's
     * user agent tag.
     */
    @Test public void trustedDownloadsAreEnqueued() {
        CookieManager.getInstance().setCookie("https://portal.example/", "sesion=1");
        shadowOf(web()).getDownloadListener().onDownloadStart("https://portal.example/files/r.pdf", "ua", "attachment; filename=\"r.pdf\"", "application/pdf", 10);
        DownloadManager dm = (DownloadManager) a.getSystemService(Activity.DOWNLOAD_SERVICE); assertEquals(1, shadowOf(dm).getRequestCount());
        // The title comes from the filename in the Content-Disposition header.
        Cursor c = dm.query(new DownloadManager.Query()); c.moveToFirst(); var request = shadowOf(shadowOf(dm).getRequest(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)))); assertEquals("r.pdf", request.getTitle().toString());
        assertTrue(request.getRequestHeaders().toString().contains("Cookie sesion=1")); assertTrue(request.getRequestHeaders().toString().contains("AbejasAndroid/1.0.1"));
        // A download from another host is refused with a toast, and the request count stays at 1.
        shadowOf(web()).getDownloadListener().onDownloadStart("https://otro.example/r.pdf", "ua", "", "application/pdf", 10);
        assertEquals(1, shadowOf(dm).getRequestCount()); assertEquals("Descarga no permitida", ShadowToast.getTextOfLatestToast());
    }

    /** Answers the blob poll with what the page's slot holds, JSON-encoded as evaluateJavascript returns it. */
    void pageSlot(String slot) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(slot)); }
    /**
     * Blob downloads are fetched by polling the page through evaluateJavascript and are saved
     * through a create-document dialog.
     */
    @Test public void blobDownloadsAreSaved() throws Exception {
        shadowOf(web()).getDownloadListener().onDownloadStart("blob:https://portal.example/1", "ua", "", "application/pdf", 5);
        // A slot still holding null starts nothing and keeps the download pending, as the busy
        // toast after it shows.
        pageSlot("null"); assertNull(sa.getNextStartedActivityForResult());
        // Only one blob download may be in progress, so a second one is refused with a toast.
        shadowOf(web()).getDownloadListener().onDownloadStart("blob:https://portal.example/0", "ua", "", "text/plain", 5); assertEquals("Termina de guardar el archivo anterior", ShadowToast.getTextOfLatestToast());
        // A data URL in the slot opens the save dialog with the slot's MIME type and a title
        // ending in the matching extension.
        pageSlot("{\"data\":\"data:application/pdf;base64,JVBERi0=\",\"mime\":\"application/pdf\"}");
        Intent save = sa.getNextStartedActivityForResult().intent; assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction()); assertEquals("application/pdf", save.getType()); assertTrue(save.getStringExtra(Intent.EXTRA_TITLE).endsWith(".pdf"));
        // The download stays busy while the save dialog is open.
        shadowOf(web()).getDownloadListener().onDownloadStart("blob:https://portal.example/2", "ua", "", "application/pdf", 5); assertEquals("Termina de guardar el archivo anterior", ShadowToast.getTextOfLatestToast());
        File chosen = File.createTempFile("saved", ".pdf"); sa.receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        // The base64 part of the data URL is decoded and written to the chosen document, which
        // then holds the asserted bytes.
        assertEquals("%PDF-", new String(Files.readAllBytes(chosen.toPath()))); assertEquals("Archivo guardado", ShadowToast.getTextOfLatestToast());
        shadowOf(web()).getDownloadListener().onDownloadStart("blob:https://portal.example/3", "ua", "", "application/pdf", 5);
        // An error in the slot ends the download with a toast and opens no dialog.
        pageSlot("{\"error\":true}"); assertEquals("No se pudo preparar la descarga", ShadowToast.getTextOfLatestToast()); assertNull(sa.getNextStartedActivityForResult());
    }

    /**
     * Both key actions are sent so that handlers reacting to either the press or the release see a
     * full press.
     */
    void pressBack() { a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); }
    /**
     * With history to go back to, back navigates the WebView and shows no prompt.
     */
    @Test public void backGoesBackOrAsksToLeave() {
        shadowOf(web()).setCanGoBack(true); pressBack(); assertEquals(1, shadowOf(web()).getGoBackInvocations()); assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // While the error panel is shown, back asks to leave instead of going back, even though
        // history exists.
        client().onReceivedError(web(), req(START, true), null); pressBack(); assertEquals(1, shadowOf(web()).getGoBackInvocations());
        // Declining the prompt keeps the activity open.
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog(); assertTrue(prompt.isShowing()); prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); assertFalse(a.isFinishing());
        // Accepting finishes the activity once the main looper has run its queued work.
        shadowOf(web()).setCanGoBack(false); error().setVisibility(View.GONE); pressBack(); ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle(); assertTrue(a.isFinishing());
    }

    /**
     * Pausing the activity pauses the WebView, and destroying it must settle everything the page
     * is still waiting for.
     */
    @Test public void lifecyclePausesAndAnswersBeforeDestroy() {
        Answers cb = new Answers(); chrome().onShowFileChooser(web(), cb, new Params("*/*", 0)); answerPrompt();
        Media media = new Media("https://portal.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE); chrome().onPermissionRequest(media);
        controller.pause(); assertTrue(shadowOf(web()).wasOnPauseCalled());
        // The open chooser is answered with null and the pending media request is denied before
        // the WebView is destroyed.
        controller.stop().destroy(); assertEquals(1, cb.got.size()); assertNull(cb.got.get(0)); assertTrue(media.denied); assertTrue(shadowOf(web()).wasDestroyCalled());
    }
}
