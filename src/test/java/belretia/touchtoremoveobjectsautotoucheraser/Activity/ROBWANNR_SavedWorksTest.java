/*
 * Checks the screens that show saved works: ROBWANNR_Preview for one file, ROBWANNR_MyWork's grid
 * of the app folder, and ROBWANNR_WorkPreview for paging through that folder. Before each test,
 * three 4x4 JPEGs are written to the folder named after the app under external storage, the same
 * folder the editor saves to. A share is checked through the chooser's ACTION_SEND intent, whose
 * stream Uri must use the app's FileProvider authority. A delete must wait for the popup's ok
 * button. ROBWANNR_MyWork.imagePaths is static, so tests read the work order from it after a grid
 * is built.
 */
package belretia.touchtoremoveobjectsautotoucheraser.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import belretia.touchtoremoveobjectsautotoucheraser.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ROBWANNR_SavedWorksTest {

    private File folder;

    @Before
    public void makeThreeWorks() throws Exception {
        // FileProvider keeps the roots of the first test's storage folder; each test has its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();

        // Each test's storage starts empty, so the folder is new and mkdirs must return true.
        folder = new File(Environment.getExternalStorageDirectory(), RuntimeEnvironment.getApplication().getString(R.string.app_name));
        assertTrue(folder.mkdirs());
        for (int i = 1; i <= 3; i++) {
            try (OutputStream out = new FileOutputStream(new File(folder, i + ".jpg"))) {
                // Blank pictures are enough here, because only the files and their names matter.
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }

    /**
     * Unwraps a share chooser and returns a File holding only the Uri's last path segment, which
     * is enough to compare names.
     */
    private static File sharedFile(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("belretia.touchtoremoveobjectsautotoucheraser.provider", stream.getAuthority());
        return new File(stream.getLastPathSegment());
    }

    /**
     * Starts a preview for one work through the ImagePath extra, the same extra the editor's Save
     * passes.
     */
    private ROBWANNR_Preview preview(File work) {
        Intent intent = new Intent().putExtra("ImagePath", work.getPath());
        return Robolectric.buildActivity(ROBWANNR_Preview.class, intent).setup().get();
    }

    @Test
    public void previewSharesTheSavedPictureThroughTheFileProvider() {
        ROBWANNR_Preview preview = preview(new File(folder, "2.jpg"));
        preview.findViewById(R.id.iv_share).performClick();

        assertEquals("2.jpg", sharedFile(shadowOf(preview).getNextStartedActivity()).getName());
    }

    @Test
    public void previewDeletesOnlyAfterOkAndGoesBackToTheMainScreen() {
        File work = new File(folder, "2.jpg");
        ROBWANNR_Preview preview = preview(work);
        preview.findViewById(R.id.iv_delete).performClick();
        // Closing the popup with its close button must leave the file in place.
        preview.popupWindow.getContentView().findViewById(R.id.close).performClick();
        assertFalse(preview.popupWindow.isShowing());
        assertTrue(work.exists());

        preview.findViewById(R.id.iv_delete).performClick();
        // The ok button deletes the file, shows a toast and returns to the main screen with
        // CLEAR_TOP while the preview finishes.
        preview.popupWindow.getContentView().findViewById(R.id.ok).performClick();
        assertFalse(work.exists());
        assertEquals("Delete Successfully..", ShadowToast.getTextOfLatestToast());
        Intent main = shadowOf(preview).getNextStartedActivity();
        assertEquals(ROBWANNR_MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(preview.isFinishing());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void shareAndBackWorkWhileConsentIsStillAsked() {
        ROBWANNR_Preview preview = preview(new File(folder, "2.jpg"));
        // Under the de-rDE locale, where consent is asked, sharing and back must still work on
        // both preview screens.
        preview.findViewById(R.id.iv_share).performClick();
        assertEquals("2.jpg", sharedFile(shadowOf(preview).getNextStartedActivity()).getName());
        preview.findViewById(R.id.iv_back).performClick();
        assertEquals(ROBWANNR_MainActivity.class.getName(), shadowOf(preview).getNextStartedActivity().getComponent().getClassName());

        ROBWANNR_WorkPreview pager = tapWork(Robolectric.setupActivity(ROBWANNR_MyWork.class), 0);
        pager.findViewById(R.id.shareBtn).performClick();
        assertEquals(new File(ROBWANNR_MyWork.imagePaths.get(0)).getName(),
                sharedFile(shadowOf(pager).getNextStartedActivity()).getName());
        pager.onBackPressed();
        assertTrue(pager.isFinishing());
    }

    @Test
    public void myWorkShowsEveryWorkInReverseListingOrderAndBackCloses() {
        // The expected order is the reverse of whatever order listFiles returns for the folder.
        ArrayList<String> listed = new ArrayList<String>();
        for (File work : folder.listFiles()) {
            listed.add(work.getAbsolutePath());
        }
        Collections.reverse(listed);

        ROBWANNR_MainActivity main = Robolectric.setupActivity(ROBWANNR_MainActivity.class);
        // Clears the permission request started during setup so that the next started activity is
        // the My Work one.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.creation).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ROBWANNR_MyWork.class.getName(), opened.getComponent().getClassName());

        // My Work is built from the exact intent the main screen sent.
        ROBWANNR_MyWork myWork = Robolectric.buildActivity(ROBWANNR_MyWork.class, opened).setup().get();
        assertEquals(listed, ROBWANNR_MyWork.imagePaths);
        assertEquals(3, ((GridView) myWork.findViewById(R.id.WorkImageGrid)).getAdapter().getCount());

        myWork.findViewById(R.id.backBtn).performClick();
        assertTrue(myWork.isFinishing());
    }

    @Test
    public void myWorkWithoutTheFolderShowsAnEmptyGrid() {
        for (File work : folder.listFiles()) {
            assertTrue(work.delete());
        }
        assertTrue(folder.delete());

        ROBWANNR_MyWork myWork = Robolectric.setupActivity(ROBWANNR_MyWork.class);
        assertEquals(0, ((GridView) myWork.findViewById(R.id.WorkImageGrid)).getAdapter().getCount());
    }

    private ROBWANNR_WorkPreview tapWork(ROBWANNR_MyWork myWork, int position) {
        GridView grid = myWork.findViewById(R.id.WorkImageGrid);
        // performItemClick with no view still reaches the grid's item listener with the given
        // position.
        grid.performItemClick(null, position, position);
        ShadowActivity.IntentForResult started = shadowOf(myWork).getNextStartedActivityForResult();
        assertEquals(10, started.requestCode);
        return Robolectric.buildActivity(ROBWANNR_WorkPreview.class, started.intent).setup().get();
    }

    @Test
    public void workPreviewOpensAtTheTappedWorkAndTheArrowsMoveTheCounter() {
        ROBWANNR_WorkPreview pager = tapWork(Robolectric.setupActivity(ROBWANNR_MyWork.class), 1);
        TextView current = pager.findViewById(R.id.txtCurPo);
        // The counter is 1-based, so position 1 shows "2" of "3".
        assertEquals("2", current.getText().toString());
        assertEquals("3", ((TextView) pager.findViewById(R.id.txtTotal)).getText().toString());

        pager.findViewById(R.id.btnRight).performClick();
        assertEquals("3", current.getText().toString());
        // Two steps left from the third work land on the first, so the share below uses
        // imagePaths.get(0).
        pager.findViewById(R.id.btnLeft).performClick();
        pager.findViewById(R.id.btnLeft).performClick();
        assertEquals("1", current.getText().toString());

        pager.findViewById(R.id.shareBtn).performClick();
        assertEquals(new File(ROBWANNR_MyWork.imagePaths.get(0)).getName(),
                sharedFile(shadowOf(pager).getNextStartedActivity()).getName());
    }

    @Test
    public void workPreviewDeleteRemovesTheWorkAndMyWorkRebuildsItsGrid() {
        // A controller keeps My Work alive so the pager's result can be delivered back to it.
        ActivityController<ROBWANNR_MyWork> controller = Robolectric.buildActivity(ROBWANNR_MyWork.class).setup();
        ROBWANNR_WorkPreview pager = tapWork(controller.get(), 2);
        File work = new File(ROBWANNR_MyWork.imagePaths.get(2));

        pager.findViewById(R.id.deleteBtn).performClick();
        pager.popupWindow.getContentView().findViewById(R.id.ok).performClick();
        assertFalse(work.exists());
        // The pager reports a deletion with result code 10, the same number as the request code.
        assertEquals(10, shadowOf(pager).getResultCode());
        assertTrue(pager.isFinishing());

        // Handing the pager's result to My Work makes it rebuild its grid, which now holds two
        // works.
        shadowOf(controller.get()).receiveResult(pager.getIntent(), 10, shadowOf(pager).getResultIntent());
        assertEquals(2, ((GridView) controller.get().findViewById(R.id.WorkImageGrid)).getAdapter().getCount());
    }
}
