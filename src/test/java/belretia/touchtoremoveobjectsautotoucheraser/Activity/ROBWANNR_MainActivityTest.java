/*
 * Runs ROBWANNR_MainActivity under Robolectric and checks where each entry point leads. The two
 * remove buttons open an image chooser and set ROBWANNR_Glob.position, a picked or camera picture
 * opens ROBWANNR_TouchRetouchActivity, and a cache folder that cannot be made shows the storage
 * error. Other tests cover the consent dialog under a German locale, the storage permission
 * request and its repeats, the back key, and clearing the cache folder on destroy. JUnit makes a
 * new instance per test, so each test gets a freshly set-up activity, while the static position is
 * set again by each test that checks it.
 */
package belretia.touchtoremoveobjectsautotoucheraser.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import belretia.touchtoremoveobjectsautotoucheraser.R;
import belretia.touchtoremoveobjectsautotoucheraser.Subfile.ROBWANNR_Glob;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ROBWANNR_MainActivityTest {

    private final ROBWANNR_MainActivity activity = Robolectric.setupActivity(ROBWANNR_MainActivity.class);

    @Before
    public void forgetThePermissionRequest() {
        // Setup already asked for storage permissions, which starts an activity. Clearing it makes
        // the next started activity the one a test causes.
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Clicks a remove button and returns the chooser it started, after checking request code 301
     * and that the chooser wraps a GET_CONTENT pick of any image type.
     */
    private ShadowActivity.IntentForResult pickerFrom(int buttonId) {
        activity.findViewById(buttonId).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(301, chooser.requestCode);
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        return chooser;
    }

    @Test
    public void objectRemovePicksAPictureAndOpensTheEditorWithIt() {
        ShadowActivity.IntentForResult chooser = pickerFrom(R.id.obj_remove);
        assertEquals(1, ROBWANNR_Glob.position);

        Uri picture = Uri.parse("content://media/external/images/media/7");
        // Feeding the chooser's own intent back delivers the result to the activity as the answer
        // to request 301.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picture));

        ShadowActivity.IntentForResult editor = shadowOf(activity).getNextStartedActivityForResult();
        // The editor starts for a result with request code 302 and gets the picked Uri as its
        // data, not as the picpath extra.
        assertEquals(302, editor.requestCode);
        assertEquals(ROBWANNR_TouchRetouchActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(picture, editor.intent.getData());
    }

    @Test
    public void quickRemoveSetsQuickModeAndACancelledPickStartsNothing() {
        ShadowActivity.IntentForResult chooser = pickerFrom(R.id.quick_remove);
        assertEquals(2, ROBWANNR_Glob.position);

        // A cancelled result with no data must start nothing.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cameraPictureGoesToTheEditorThroughTheCacheFolder() {
        // A camera result carrying an 8x6 bitmap in "data" takes the bitmap-extra path.
        Intent result = new Intent().putExtra("data", Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888));
        activity.onActivityResult(303, Activity.RESULT_OK, result);

        Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ROBWANNR_TouchRetouchActivity.class.getName(), editor.getComponent().getClassName());
        File picture = new File(editor.getStringExtra("picpath"));
        // The saved copy must sit in the folder GetTempDirectory names, and picorient is "0"
        // because a bitmap extra has no EXIF.
        assertEquals(ROBWANNR_MainActivity.GetTempDirectory(), picture.getParentFile());
        assertTrue(picture.isFile());
        assertEquals("0", editor.getStringExtra("picorient"));
        assertEquals(303, editor.getIntExtra("picsource", 0));

        // An empty result has neither a bitmap nor a Uri, so a toast is shown and no editor
        // starts.
        activity.onActivityResult(303, Activity.RESULT_OK, new Intent());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void cacheFolderThatCannotBeMadeShowsTheStorageCardError() throws Exception {
        // A plain file in the place of the TOUCHRETOUCH_FOLDER directory makes the cache folder
        // impossible to create.
        assertTrue(new File(Environment.getExternalStorageDirectory(), ROBWANNR_TouchRetouchActivity.TOUCHRETOUCH_FOLDER).createNewFile());

        activity.onActivityResult(303, Activity.RESULT_OK, new Intent());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.text_sd_card_error), shadowOf(dialog).getMessage());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void consentIsAskedOnceInTheEeaAndKeptForTheNextStart() {
        // With the de-rDE locale, the consent dialog is open right after start and no interstitial
        // exists yet.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertNull(activity.interstitialAd1);

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets work queued by the click run before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The answer is kept in the consentpreff preferences under isDone.
        assertTrue(activity.getSharedPreferences("consentpreff", Context.MODE_PRIVATE).getBoolean("isDone", false));
        assertTrue(activity.interstitialAd1.isLoaded());

        // A second start reads that flag, has its ad loaded and shows no new dialog, so the latest
        // dialog is still the first one.
        ROBWANNR_MainActivity next = Robolectric.setupActivity(ROBWANNR_MainActivity.class);
        assertTrue(next.interstitialAd1.isLoaded());
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void theButtonsWorkWhileConsentIsStillAsked() {
        // The consent dialog is still open here, yet the picker and My Work buttons must respond.
        assertNull(activity.interstitialAd1);
        pickerFrom(R.id.obj_remove);

        activity.findViewById(R.id.creation).performClick();
        assertEquals(ROBWANNR_MyWork.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storagePermissionsAreAskedAtStartAgainAfterARefusalAndNotAfterDontAskAgain() {
        // A local activity is used because the Before method cleared the field's permission
        // request. This activity's request is still pending for refuse to answer.
        ROBWANNR_MainActivity activity = Robolectric.setupActivity(ROBWANNR_MainActivity.class);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(storage, request.requestedPermissions);

        // With a rationale allowed, a refusal leads to a new request for the same two permissions.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        refuse(activity, storage);
        ShadowActivity.PermissionsRequest again = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(request, again);
        assertArrayEquals(storage, again.requestedPermissions);

        // Without a rationale, which stands for don't ask again, a refusal leads to no further
        // request, so the last request is unchanged.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        refuse(activity, storage);
        assertSame(again, shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * Answers the pending permission request activity with both permissions denied, using the
     * extras the platform's request result carries.
     */
    private static void refuse(Activity activity, String[] storage) {
        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", storage)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", refused));
    }

    @Test
    public void backGoesHomeAndLeavesTheScreenOpen() {
        activity.onBackPressed();

        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void destroyingTheScreenEmptiesTheCacheFolder() throws Exception {
        // A controller keeps hold of the activity so the same instance can later be paused,
        // stopped and destroyed.
        ActivityController<ROBWANNR_MainActivity> controller = Robolectric.buildActivity(ROBWANNR_MainActivity.class).setup();
        File cache = new File(Environment.getExternalStorageDirectory(), ROBWANNR_TouchRetouchActivity.TOUCHRETOUCH_FOLDER + "/.temp/.cache");
        assertTrue(cache.mkdirs());
        File picture = new File(cache, "1.jpg");
        assertTrue(picture.createNewFile());

        controller.pause().stop().destroy();
        assertFalse(picture.exists());
    }
}
