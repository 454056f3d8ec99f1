/*
 * Saves the picture from a camera result as a JPEG in a hidden cache folder. It reports the path,
 * the EXIF rotation in degrees and PICK_FROM_CAMERA to the listener set through
 * SetImagePickerListener. The listener must be set first and must be a Context, since it opens a
 * returned Uri. Each return reports through the listener: a folder error, a missing picture or
 * IOException, or the saved path.
 */
package belretia.touchtoremoveobjectsautotoucheraser.Subfile;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import belretia.touchtoremoveobjectsautotoucheraser.Activity.ROBWANNR_TouchRetouchActivity;

public class ROBWANNR_ImagePicker {

    /**
     * The picsource of a picture that came from the camera, its request code.
     */
    public static final int PICK_FROM_CAMERA = 303;

    private ROBWANNR_ImagePickerInterface m_listener;

    public void SetImagePickerListener(ROBWANNR_ImagePickerInterface listener) {
        m_listener = listener;
    }

    /**
     * Writes the camera's picture (the "data" bitmap extra, or the picture at the data Uri) as a
     * JPEG into <external storage>/TOUCHRETOUCH_FOLDER/.temp/.cache and hands its path on.
     */
    public void PickImageFromCamera(Intent data) {
        File dir = new File(Environment.getExternalStorageDirectory(),
                ROBWANNR_TouchRetouchActivity.TOUCHRETOUCH_FOLDER + "/.temp/.cache");
        // An existing folder is reused, and mkdirs is tried only when the folder is missing.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            m_listener.onStartPickFromCameraError("Cannot create " + dir);
            return;
        }
        try {
            Bitmap picture = null;
            String orientation = "0";
            // A bitmap in the "data" extra wins over a Uri. It carries no EXIF, so its orientation
            // stays "0".
            if (data != null && data.getParcelableExtra("data") != null) {
                picture = data.getParcelableExtra("data");
            } else if (data != null && data.getData() != null) {
                // The listener is the activity that asked for the picture.
                ContentResolver resolver = ((Context) m_listener).getContentResolver();
                try (InputStream in = resolver.openInputStream(data.getData())) {
                    picture = BitmapFactory.decodeStream(in);
                }
                // The Uri is opened a second time because the decode consumed the first stream.
                try (InputStream in = resolver.openInputStream(data.getData())) {
                    orientation = GetOrientation(in);
                }
            }
            if (picture == null) {
                m_listener.onErrorWhilePick("No picture was taken");
                return;
            }
            // The file is named by the current time in milliseconds.
            File file = new File(dir, System.currentTimeMillis() + ".jpg");
            try (OutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            m_listener.onPicturePicked(file.getPath(), orientation, PICK_FROM_CAMERA);
        } catch (IOException e) {
            m_listener.onErrorWhilePick(e.getMessage());
        }
    }

    /**
     * Maps the EXIF orientation to degrees. Only the three plain rotations give a non-zero value,
     * so a mirrored or missing orientation yields "0".
     */
    private static String GetOrientation(InputStream in) throws IOException {
        switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return "90";
            case ExifInterface.ORIENTATION_ROTATE_180:
                return "180";
            case ExifInterface.ORIENTATION_ROTATE_270:
                return "270";
        }
        return "0";
    }
}
