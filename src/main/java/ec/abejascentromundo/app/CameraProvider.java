/*
 * Serves content://ec.abejascentromundo.app.camera/<name> for the camera photos that openPicker
 * asks for. The last path segment names a file in getCacheDir(): the camera app writes the photo
 * through openFile, and the WebView reads it back the same way once the chooser returns.
 */
package ec.abejascentromundo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class CameraProvider extends ContentProvider {
    private File file(Uri uri) { return new File(getContext().getCacheDir(), uri.getLastPathSegment()); }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "image/jpeg"; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException { return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode)); }
    /**
     * Answers the display name and size that the WebView and camera apps read.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { File f = file(uri); MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}); c.addRow(new Object[]{f.getName(), f.length()}); return c; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
