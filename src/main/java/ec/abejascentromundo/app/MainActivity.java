/*
 * Hosts one web portal inside a full-screen WebView and connects the page to Android features:
 * file picking and camera capture, camera and microphone grants, file downloads, opening other
 * apps and a back-button exit prompt. Loading and error panels sit above the WebView, and WebView
 * client callbacks switch between them. Navigation, downloads, new windows and media requests are
 * all checked against the same `trusted` host test. Work that goes out to other activities or
 * permission prompts is kept in fields and finished in `onActivityResult` or
 * `onRequestPermissionsResult`, so each field holds at most one pending job.
 */
package ec.abejascentromundo.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends Activity {
    private static final String ORIGIN = "https://portal.example";
    private static final String START = ORIGIN + "/app";
    /**
     * Request codes passed to startActivityForResult and requestPermissions. The result callbacks
     * use them to tell the file picker, blob save, media-permission and camera-permission flows
     * apart.
     */
    private static final int PICK = 10, SAVE = 11, MEDIA = 12, CAPTURE = 13;
    /**
     * Main-thread handler that schedules the blob polls. onDestroy clears it so no poll runs
     * against a destroyed WebView.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * `crashed` is set only when the renderer process dies. It tells the retry button to build a
     * new WebView instead of reloading the old one.
     */
    private WebView web; private FrameLayout root; private LinearLayout loading, error; private boolean crashed = false;
    /**
     * `picker` is the page's file-chooser callback, and it must get exactly one answer.
     * `pendingPicker` holds the chooser parameters while the camera permission prompt is open.
     * `cameraUri` is where a camera photo would be written.
     */
    private ValueCallback<Uri[]> picker; private WebChromeClient.FileChooserParams pendingPicker; private Uri cameraUri;
    /**
     * `pendingDownload` is empty while a blob is being read, then holds its decoded bytes until
     * the save dialog returns. While it is non-null, a second blob download is refused.
     */
    private PermissionRequest mediaRequest; private byte[] pendingDownload; private String pendingName, pendingMime;

    private boolean trusted(String url) {
        try { Uri u = Uri.parse(url); return "https".equals(u.getScheme()) && Uri.parse(ORIGIN).getHost().equals(u.getHost()) && (u.getPort() == -1 || u.getPort() == 443); }
        catch (Exception ignored) { return false; }
    }

    @Override public void onCreate(Bundle b) {
        // The root's background matches the panel color, so no flash shows behind the panels.
        super.onCreate(b); root = new FrameLayout(this); root.setBackgroundColor(Color.rgb(255,253,247)); setContentView(root);
        // Pads the root by the system bar insets so the page and panels are not drawn under the
        // status or navigation bars.
        root.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets.consumeSystemWindowInsets(); });
        setupWeb(); loading = panel("Abejas Centro Mundo", "Conectando con tu cuenta…", false); error = panel("No se pudo conectar", "Comprueba tu conexión a Internet e inténtalo otra vez.", true);
        root.addView(loading); root.addView(error); error.setVisibility(View.GONE); web.loadUrl(START);
    }
    private LinearLayout panel(String title, String msg, boolean retry) {
        LinearLayout p = new LinearLayout(this); p.setOrientation(LinearLayout.VERTICAL); p.setGravity(Gravity.CENTER); p.setPadding(28,28,28,28); p.setBackgroundColor(Color.rgb(255,253,247)); p.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView logo = new ImageView(this); logo.setImageResource(R.mipmap.ic_launcher); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(100), dp(100)); lp.bottomMargin = dp(24); p.addView(logo, lp);
        TextView t = new TextView(this); t.setText(title); t.setTextSize(24); t.setTextColor(Color.rgb(23,77,58)); t.setGravity(Gravity.CENTER); p.addView(t);
        TextView m = new TextView(this); m.setText(msg); m.setTextSize(16); m.setTextColor(Color.rgb(82,104,95)); m.setGravity(Gravity.CENTER); m.setPadding(0,dp(14),0,dp(24)); p.addView(m);
        // A dead renderer leaves the WebView unusable, so retry removes it, destroys it and builds
        // a fresh one. A plain failure only reloads START.
        if (retry) { Button btn = new Button(this); btn.setText("Volver a intentar"); btn.setOnClickListener(v -> { if (crashed) { root.removeView(web); web.destroy(); setupWeb(); crashed = false; } error.setVisibility(View.GONE); loading.setVisibility(View.VISIBLE); web.loadUrl(START); }); p.addView(btn); }
        else p.addView(new ProgressBar(this)); return p;
    }
    /**
     * Converts dp to pixels. On a density of 2.0, dp(100) gives 200.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }

    private void setupWeb() {
        // Adds the view at index 0 so it stays beneath the loading and error panels, including
        // when it is rebuilt after a crash.
        web = new WebView(this); root.addView(web, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setCacheMode(WebSettings.LOAD_NO_CACHE); s.setAllowFileAccess(false); s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setMediaPlaybackRequiresUserGesture(true); s.setSupportMultipleWindows(true); s.setJavaScriptCanOpenWindowsAutomatically(false);
        // Appends an app marker to the default user agent. The same string is sent with
        // DownloadManager requests.
        s.setUserAgentString(s.getUserAgentString() + " AbejasAndroid/1.0.1"); s.setSafeBrowsingEnabled(true);
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false); WebView.setWebContentsDebuggingEnabled(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) { loading.setVisibility(View.GONE); CookieManager.getInstance().flush(); }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) { if (r.isForMainFrame()) { loading.setVisibility(View.GONE); error.setVisibility(View.VISIBLE); } }
            // Only main-frame failures switch to the error panel, and only for 404 or 5xx
            // statuses. A 401 or 403 leaves the page as served.
            @Override public void onReceivedHttpError(WebView v, WebResourceRequest r, WebResourceResponse s) { if ((r.isForMainFrame() && s.getStatusCode() >= 500) || (r.isForMainFrame() && s.getStatusCode() == 404)) { loading.setVisibility(View.GONE); error.setVisibility(View.VISIBLE); } }
            // Returning true keeps the app process alive after the renderer dies, and the retry
            // button then rebuilds the view.
            @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) { crashed = true; loading.setVisibility(View.GONE); error.setVisibility(View.VISIBLE); return true; }
            // Subframe navigations are never intercepted. Main-frame ones go through navigate.
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return r.isForMainFrame() && navigate(r.getUrl().toString()); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onCreateWindow(WebView v, boolean dialog, boolean user, Message msg) {
                // Refuses windows not opened by a user gesture. The child WebView is never shown:
                // its first navigation is loaded into the main view if it passes `trusted`, or
                // otherwise handed to another app, and then the child is destroyed.
                if (!user) return false; WebView child = new WebView(MainActivity.this); child.setWebViewClient(new WebViewClient() { @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) { String target = req.getUrl().toString(); if (trusted(target)) web.loadUrl(target); else external(target); view.destroy(); return true; } }); ((WebView.WebViewTransport) msg.obj).setWebView(child); msg.sendToTarget(); return true;
            }
            // Moves the request to the UI thread before requestMedia reads and changes
            // mediaRequest.
            @Override public void onPermissionRequest(PermissionRequest r) { runOnUiThread(() -> requestMedia(r)); }
            @Override public void onPermissionRequestCanceled(PermissionRequest r) { if (mediaRequest == r) mediaRequest = null; }
            // Any earlier callback is answered with null first, so the page's earlier chooser is
            // closed with no files. The camera permission is asked for before the picker opens.
            // openPicker runs from the permission result whether or not it was granted.
            @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) { if (picker != null) picker.onReceiveValue(null); picker = cb; if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) { pendingPicker = p; requestPermissions(new String[]{Manifest.permission.CAMERA}, CAPTURE); } else openPicker(p); return true; }
        });
        web.setDownloadListener((url, ua, cd, mime, len) -> download(url, cd, mime));
    }
    /**
     * Blob URLs are only handled while the current page passes `trusted`. Returning false lets the
     * WebView load a trusted URL itself, and anything else goes to another app.
     */
    private boolean navigate(String url) { if (url.startsWith("blob:") && trusted(web.getUrl())) { downloadBlob(url, "application/octet-stream"); return true; } if (trusted(url)) return false; external(url); return true; }
    /**
     * Only https, http, tel and mailto links are handed to other apps. Other schemes get a toast,
     * and a link no app can handle lands in the catch.
     */
    private void external(String url) { try { Uri u = Uri.parse(url); if (Arrays.asList("https", "http", "tel", "mailto").contains(u.getScheme())) startActivity(new Intent(Intent.ACTION_VIEW, u)); else Toast.makeText(this, "Enlace no compatible", Toast.LENGTH_SHORT).show(); } catch (Exception e) { Toast.makeText(this, "No hay una aplicación para abrir este enlace", Toast.LENGTH_LONG).show(); } }

    private void requestMedia(PermissionRequest r) {
        // A newer request from the same origin replaces the pending one, which is denied so it
        // does not stay unanswered.
        if (!trusted(r.getOrigin().toString())) { r.deny(); return; } if (mediaRequest != null) mediaRequest.deny(); mediaRequest = r;
        // Maps each requested web resource to its Android permission and collects the ones not yet
        // granted. Any other resource type adds nothing.
        ArrayList<String> missing = new ArrayList<>(); for (String res : r.getResources()) { if (res.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.CAMERA); if (res.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE) && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) missing.add(Manifest.permission.RECORD_AUDIO); }
        if (missing.isEmpty()) grantMedia(); else requestPermissions(missing.toArray(new String[0]), MEDIA);
    }
    /**
     * Grants only the video and audio resources whose permission is held now. For example, if
     * camera and mic were asked for and only camera was allowed, just video capture is granted. If
     * nothing qualifies the request is denied, and the field is cleared either way.
     */
    private void grantMedia() { if (mediaRequest == null) return; ArrayList<String> ok = new ArrayList<>(); for (String res : mediaRequest.getResources()) { if (res.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE) && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) ok.add(res); if (res.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE) && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) ok.add(res); } if (ok.isEmpty()) mediaRequest.deny(); else mediaRequest.grant(ok.toArray(new String[0])); mediaRequest = null; }
    /**
     * The camera-permission result only releases the waiting picker. openPicker adds the camera
     * option only if the permission was granted.
     */
    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) { super.onRequestPermissionsResult(code, p, r); if (code == MEDIA) grantMedia(); if (code == CAPTURE && pendingPicker != null) { WebChromeClient.FileChooserParams params = pendingPicker; pendingPicker = null; openPicker(params); } }
    private void openPicker(WebChromeClient.FileChooserParams p) { try { Intent i = new Intent(Intent.ACTION_GET_CONTENT); i.addCategory(Intent.CATEGORY_OPENABLE); String accepts[] = p.getAcceptTypes(); String type = accepts.length > 0 && accepts[0] != null && !accepts[0].isEmpty() ? accepts[0] : "*/*"; if (type.contains(",") || type.startsWith(".")) type = "*/*"; i.setType(type); if (accepts.length > 1) { for (int k = 0; k < accepts.length; k++) if (accepts[k] != null && accepts[k].startsWith(".")) { String m = MimeTypeMap.getSingleton().getMimeTypeFromExtension(accepts[k].substring(1).toLowerCase()); accepts[k] = m != null ? m : "*/*"; } i.putExtra(Intent.EXTRA_MIME_TYPES, accepts); } i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, p.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE); Intent chooser = Intent.createChooser(i, "Seleccionar archivo"); cameraUri = null; if ((type.equals("*/*") || type.startsWith("image/")) && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) { cameraUri = Uri.parse("content://ec.abejascentromundo.app.camera/capture-" + System.currentTimeMillis() + ".jpg"); Intent capture = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE); capture.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, cameraUri); capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION); capture.setClipData(ClipData.newRawUri("Foto", cameraUri)); if (capture.resolveActivity(getPackageManager()) != null) chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture}); }
        // On failure the page's callback is answered with null so the chooser is not left waiting.
        startActivityForResult(chooser, PICK); } catch (Exception e) { picker.onReceiveValue(null); picker = null; Toast.makeText(this, "No se pudo abrir el selector", Toast.LENGTH_LONG).show(); } }
    /**
     * Blob URLs go through the in-page read path. Other URLs must pass `trusted`, or the download
     * is refused with a toast.
     */
    private void download(String url, String cd, String mime) { if (url.startsWith("blob:") && trusted(web.getUrl())) { downloadBlob(url, mime); return; } if (!trusted(url)) { Toast.makeText(this, "Descarga no permitida", Toast.LENGTH_LONG).show(); return; } try {
        // Passes the WebView's cookies and user agent so the server sees the same session. From
        // SDK 29 the file goes to the public Downloads folder. Earlier versions use the app's own
        // external Downloads folder.
        String name = URLUtil.guessFileName(url, cd, mime); DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url)); String cookie = CookieManager.getInstance().getCookie(url); if (cookie != null) req.addRequestHeader("Cookie", cookie); req.addRequestHeader("User-Agent", web.getSettings().getUserAgentString()); req.setTitle(name); req.setMimeType(mime); req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name); else req.setDestinationInExternalFilesDir(this, Environment.DIRECTORY_DOWNLOADS, name); ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(req); Toast.makeText(this, "Descargando. Revisa la notificación de Android", Toast.LENGTH_LONG).show(); } catch (Exception e) { Toast.makeText(this, "No se pudo descargar el archivo", Toast.LENGTH_LONG).show(); } }
    // Reads the blob in the page as a data URL into a window slot, then polls that slot until it is filled.
    private void downloadBlob(String url, String mime) { if (pendingDownload != null) { Toast.makeText(this, "Termina de guardar el archivo anterior", Toast.LENGTH_SHORT).show(); return; } pendingDownload = new byte[0]; String marker = "abejasDownload" + System.currentTimeMillis(); String js = "(()=>{window[" + JSONObject.quote(marker) + "]=null;fetch(" + JSONObject.quote(url) + ").then(r=>r.blob()).then(b=>{if(b.size>20971520)throw Error('size');let f=new FileReader();f.onload=()=>window[" + JSONObject.quote(marker) + "]={data:f.result,mime:b.type};f.readAsDataURL(b)}).catch(()=>window[" + JSONObject.quote(marker) + "]={error:true})})()"; web.evaluateJavascript(js, null); pollBlob(marker, mime, 0);
    }
    /**
     * The inner evaluateJavascript result is JSON-encoded twice. An empty slot reads as the string
     * "null", and parsing that again gives NULL, so polling is retried every 250 ms up to 60
     * times, about 15 s. A first-level NULL or a page that is no longer trusted stops polling
     * silently. Both, like a timeout, free the download slot. On success the base64 part after the
     * data URL's first comma is decoded, the extension is chosen by MIME substring (a spreadsheet
     * type gives xlsx), the page slot is deleted and a save dialog opens.
     */
    private void pollBlob(String marker, String fallbackMime, int tries) { handler.postDelayed(() -> { if (!trusted(web.getUrl())) { pendingDownload = null; return; } String read = "JSON.stringify(window[" + JSONObject.quote(marker) + "]||null)"; web.evaluateJavascript(read, raw -> { try { Object first = new JSONTokener(raw).nextValue(); if (first == JSONObject.NULL) { pendingDownload = null; return; } Object second = new JSONTokener(String.valueOf(first)).nextValue(); if (second == JSONObject.NULL) { if (tries < 60) pollBlob(marker, fallbackMime, tries + 1); else { pendingDownload = null; Toast.makeText(this, "La descarga tardó demasiado", Toast.LENGTH_LONG).show(); } return; } JSONObject item = (JSONObject) second; if (item.optBoolean("error")) throw new IOException(); String data = item.getString("data"); pendingDownload = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT); pendingMime = item.optString("mime", fallbackMime); String ext = pendingMime.contains("spreadsheet") ? "xlsx" : pendingMime.contains("jpeg") ? "jpg" : pendingMime.contains("pdf") ? "pdf" : "bin"; pendingName = "abejas-" + System.currentTimeMillis() + "." + ext; web.evaluateJavascript("delete window[" + JSONObject.quote(marker) + "]", null); Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType(pendingMime.isEmpty() ? "application/octet-stream" : pendingMime); i.putExtra(Intent.EXTRA_TITLE, pendingName); startActivityForResult(i, SAVE); } catch (Exception e) { pendingDownload = null; Toast.makeText(this, "No se pudo preparar la descarga", Toast.LENGTH_LONG).show(); } }); }, 250); }
    /**
     * For PICK, multi-select results come in ClipData and a single file in getData. If neither is
     * present after RESULT_OK, the camera URI is used. A cancel answers null. For SAVE,
     * pendingDownload is cleared on every outcome, which allows the next blob download.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) { super.onActivityResult(code, result, data); if (code == PICK && picker != null) { Uri[] uris = null; if (result == RESULT_OK) { if (data != null && data.getClipData() != null) { ClipData clip = data.getClipData(); uris = new Uri[clip.getItemCount()]; for (int i = 0; i < clip.getItemCount(); i++) uris[i] = clip.getItemAt(i).getUri(); } else if (data != null && data.getData() != null) uris = new Uri[]{data.getData()}; else if (cameraUri != null) uris = new Uri[]{cameraUri}; } picker.onReceiveValue(uris); picker = null; cameraUri = null; } if (code == SAVE) { if (result == RESULT_OK && data != null && data.getData() != null && pendingDownload != null) { try (OutputStream out = getContentResolver().openOutputStream(data.getData())) { out.write(pendingDownload); Toast.makeText(this, "Archivo guardado", Toast.LENGTH_LONG).show(); } catch (Exception e) { Toast.makeText(this, "No se pudo guardar el archivo", Toast.LENGTH_LONG).show(); } } pendingDownload = null; } }
    /**
     * Back moves through history unless the error panel is showing. Otherwise it asks before
     * finishing, and the session cookies are kept.
     */
    @Override public void onBackPressed() { if (web.canGoBack() && error.getVisibility() != View.VISIBLE) web.goBack(); else new AlertDialog.Builder(this).setTitle("Salir de Abejas Centro Mundo").setMessage("Tu sesión permanecerá activa. Puedes cerrarla desde el menú de tu cuenta.").setNegativeButton("Continuar", null).setPositiveButton("Salir", (d, x) -> finish()).show(); }
    /**
     * Answers any open chooser or media request and drops scheduled polls before the WebView is
     * destroyed.
     */
    @Override protected void onDestroy() { if (picker != null) picker.onReceiveValue(null); if (mediaRequest != null) mediaRequest.deny(); handler.removeCallbacksAndMessages(null); web.destroy(); super.onDestroy(); }
    /**
     * Flushes cookies on pause so the signed-in session is written to storage if the process is
     * killed.
     */
    @Override protected void onPause() { super.onPause(); web.onPause(); CookieManager.getInstance().flush(); }
    /**
     * The null check guards a resume that comes before the WebView exists.
     */
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }
}
