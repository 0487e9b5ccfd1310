/*
 * Starts PermissionActivity with the permissions and a random request code, parking the callback
 * in a static map under that code; takeCallback later returns and removes it, so each stored
 * callback is handed out once. Below Android M, or with no permissions, onGranted runs at once and
 * no activity starts.
 */
package app.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.SparseArray;

import com.selnorel.intorrent.app.ui.PermissionActivity;

import java.util.Random;

public final class PermissionRequester {

    private static final SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();
    private static final Random random = new Random();

    public interface PermissionCallback {
        void onDenied(String[] permissions);

        void onGranted(String[] permissions);

        void onRationale(String[] permissionsRequiredRationale);
    }

    public static void request(Context context, PermissionCallback callback, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || permissions.length == 0) {
            if(callback != null) {
                callback.onGranted(permissions);
            }
            return;
        }
        // Codes fall in 0 to 1023; if two pending requests draw the same code, the later put
        // replaces the earlier callback.
        int requestId = random.nextInt(1024);
        pendingCallbacks.put(requestId, callback);

        Intent request = new Intent(context, PermissionActivity.class);
        request.putExtra("PERMISSIONS", permissions);
        request.putExtra("REQUEST_CODE", requestId);
        context.startActivity(request);
    }

    public static PermissionCallback takeCallback(int requestCode) {
        // Null when nothing is stored under the code, including a second take of the same code.
        PermissionCallback callback = pendingCallbacks.get(requestCode, null);
        pendingCallbacks.remove(requestCode);
        return callback;
    }
}
