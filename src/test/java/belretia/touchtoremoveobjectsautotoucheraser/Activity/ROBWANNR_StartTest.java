/*
 * Checks that the package's launcher intent opens the main screen, and that the screen's three
 * buttons are clickable and sized in proportion to the display.
 */
package belretia.touchtoremoveobjectsautotoucheraser.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import belretia.touchtoremoveobjectsautotoucheraser.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ROBWANNR_StartTest {

    @Test
    public void launcherStartsMainScreenWithItsThreeButtons() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name comes from the launcher intent, so the test follows whatever the manifest
        // declares, and asSubclass throws if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        assertTrue(activity instanceof ROBWANNR_MainActivity);
        // The expected sizes scale a 1080x1920 design: a 540-pixel-wide screen gives 540*325/1080
        // = 162. Integer division truncates, so the layout must round the same way for the
        // equality checks to pass.
        int width = context.getResources().getDisplayMetrics().widthPixels * 325 / 1080;
        int height = context.getResources().getDisplayMetrics().heightPixels * 480 / 1920;
        for (int id : new int[]{R.id.obj_remove, R.id.quick_remove, R.id.creation}) {
            View button = activity.findViewById(id);
            assertTrue(button.isClickable());
            assertEquals(width, button.getLayoutParams().width);
            assertEquals(height, button.getLayoutParams().height);
        }
    }
}
