/*
 * Writes a debug-level message to the Android log under the given tag.
 */
package belretia.touchtoremoveobjectsautotoucheraser.Subfile;

import android.util.Log;

public class ROBWANNR_SystemOperations {

    public static void ShowLog(String tag, String message) {
        Log.d(tag, message);
    }
}
