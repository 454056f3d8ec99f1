/*
 * Drives the retouch editor end to end under Robolectric. Each test writes a generated picture to
 * external storage, has the main screen start the editor for it, and builds the editor from the
 * intent the main screen fired. Strokes are sent as touch events given in bitmap coordinates and
 * mapped through the image view's matrix, so the assertions can read pixels at those same
 * coordinates. The tests cover the two removal modes chosen through the shared
 * ROBWANNR_Glob.position, saving a JPEG and opening its preview, turning a picture by a given
 * orientation, and a file that is not an image.
 */
package belretia.touchtoremoveobjectsautotoucheraser.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import belretia.touchtoremoveobjectsautotoucheraser.R;
import belretia.touchtoremoveobjectsautotoucheraser.Subfile.ROBWANNR_Glob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ROBWANNR_TouchRetouchActivityTest {

    /**
     * This is the background the removal must reproduce; the tests expect a fill taken from the
     * plain surroundings to give back exactly this value.
     */
    private static final int GREY = Color.rgb(120, 130, 140);

    /**
     * A grey PNG with a blue disc of radius 4 at (60, 50).
     */
    private File picture(int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(GREY);
        // Rows 46..54 and columns 56..64 bound the disc, and y < height stops short pictures; for
        // the 80x40 picture no row qualifies, so no disc is drawn.
        for (int y = 46; y <= 54 && y < height; y++) {
            for (int x = 56; x <= 64; x++) {
                // This keeps points within distance 4 of the centre: (64,50) gives 16 and is
                // painted, while (64,51) gives 17 and is skipped.
                if ((x - 60) * (x - 60) + (y - 50) * (y - 50) <= 16) {
                    bitmap.setPixel(x, y, Color.BLUE);
                }
            }
        }
        // Every call writes the same name, so each call replaces the previous picture.
        File file = new File(Environment.getExternalStorageDirectory(), "picked.png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private ROBWANNR_TouchRetouchActivity editor(ROBWANNR_MainActivity main) {
        // This takes the intent the main screen passed to startActivityForResult, so the editor is
        // built as the app launches it; it throws a NullPointerException if nothing was started.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ROBWANNR_TouchRetouchActivity.class, intent).setup().get();
    }

    private ROBWANNR_TouchRetouchActivity editorForPicked(int position) throws IOException {
        // This static is shared with the app and must be set before the editor starts; the tests
        // expect 1 to show the Remove button and 2 to remove when the finger lifts.
        ROBWANNR_Glob.position = position;
        ROBWANNR_MainActivity main = Robolectric.setupActivity(ROBWANNR_MainActivity.class);
        main.StartPhotoEditorActivity(Uri.fromFile(picture(200, 100)));
        return editor(main);
    }

    private void touch(ROBWANNR_TouchRetouchActivity editor, int action, float x, float y) {
        float[] point = {x, y};
        // The point is mapped from bitmap to view coordinates, so a touch given as bitmap (54,50)
        // arrives where that pixel is drawn on screen.
        editor.picture.getImageMatrix().mapPoints(point);
        editor.picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, point[0], point[1], 0));
    }

    private void strokeOverTheDisc(ROBWANNR_TouchRetouchActivity editor) {
        // The stroke runs along row 50 from x 54 to 66, two pixels past each side of the disc's
        // span of 56..64.
        touch(editor, MotionEvent.ACTION_DOWN, 54, 50);
        touch(editor, MotionEvent.ACTION_MOVE, 66, 50);
        touch(editor, MotionEvent.ACTION_UP, 66, 50);
    }

    @Test
    public void markedDiscIsFilledFromItsSurroundingsWhenRemoveIsTapped() throws IOException {
        ROBWANNR_TouchRetouchActivity editor = editorForPicked(1);
        strokeOverTheDisc(editor);
        // Marking alone leaves the source bitmap blue, and the shown copy must differ at the
        // centre, so the stroke appears only on the shown copy.
        assertEquals(Color.BLUE, editor.bitmap.getPixel(60, 50));
        assertNotEquals(editor.bitmap.getPixel(60, 50), editor.shown.getPixel(60, 50));

        editor.findViewById(R.id.removeBtn).performClick();
        // After removal, every pixel under the stroke must match the background, and a far pixel
        // at (150,20) must still be untouched grey.
        for (int x = 54; x <= 66; x++) {
            assertEquals(GREY, editor.bitmap.getPixel(x, 50));
        }
        assertEquals(GREY, editor.shown.getPixel(60, 50));
        assertEquals(GREY, editor.bitmap.getPixel(150, 20));
    }

    @Test
    public void quickModeRemovesAsTheFingerLifts() throws IOException {
        ROBWANNR_TouchRetouchActivity editor = editorForPicked(2);
        // Quick mode hides the Remove button, so the lift that ends the stroke has to do the
        // removal itself.
        assertEquals(View.GONE, editor.findViewById(R.id.removeBtn).getVisibility());

        strokeOverTheDisc(editor);
        assertEquals(GREY, editor.bitmap.getPixel(60, 50));
    }

    @Test
    public void saveWritesAJpegIntoTheWorksFolderAndOpensItsPreview() throws IOException {
        ROBWANNR_TouchRetouchActivity editor = editorForPicked(1);
        editor.findViewById(R.id.saveBtn).performClick();

        // Saved works go into a folder named after the app on external storage, and the test
        // expects exactly one file there.
        File[] saved = new File(Environment.getExternalStorageDirectory(), editor.getString(R.string.app_name)).listFiles();
        assertEquals(1, saved.length);
        try (FileInputStream in = new FileInputStream(saved[0])) {
            // FF D8 is the JPEG start-of-image marker.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
        Intent preview = shadowOf(editor).getNextStartedActivity();
        assertEquals(ROBWANNR_Preview.class.getName(), preview.getComponent().getClassName());
        assertEquals(saved[0].getPath(), preview.getStringExtra("ImagePath"));
        // The editor must finish itself after handing off to the preview.
        assertTrue(editor.isFinishing());
    }

    @Test
    public void cameraPictureIsTurnedByItsOrientation() throws IOException {
        ROBWANNR_MainActivity main = Robolectric.setupActivity(ROBWANNR_MainActivity.class);
        // This variant takes a path, an orientation string and a request code; "90" should turn
        // the 80x40 picture a quarter turn.
        main.StartPhotoEditorActivity(picture(80, 40).getPath(), "90", 303);

        ROBWANNR_TouchRetouchActivity editor = editor(main);
        // A quarter turn swaps the sides, so 80x40 becomes 40 wide and 80 tall.
        assertEquals(40, editor.bitmap.getWidth());
        assertEquals(80, editor.bitmap.getHeight());
    }

    @Test
    public void pictureThatCannotBeReadEndsInAToast() throws IOException {
        File text = new File(Environment.getExternalStorageDirectory(), "note.txt");
        try (OutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes());
        }
        ROBWANNR_MainActivity main = Robolectric.setupActivity(ROBWANNR_MainActivity.class);
        // An undecodable file must not crash the editor; it shows a toast and finishes.
        main.StartPhotoEditorActivity(text.getPath(), "0", 303);

        ROBWANNR_TouchRetouchActivity editor = editor(main);
        assertEquals("Cannot open this picture", ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
    }
}
