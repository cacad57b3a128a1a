package androidx.core.content;

import android.content.Context;
import android.os.Process;

/**
 * Stand-in for androidx core, an AAR that Maven Central does not serve: asks the Context whether
 * this process holds a permission.
 */
public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
