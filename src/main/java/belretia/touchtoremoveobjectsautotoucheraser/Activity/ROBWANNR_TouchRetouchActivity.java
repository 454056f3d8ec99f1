/*
 * Lets the user paint over part of a picture, fills the painted area from the pixels around it,
 * and saves the result as a JPEG. onCreate loads and downsizes the picture into bitmap, then sizes
 * the brush and a per-pixel mask to it and wires the touch and button handlers. Touch strokes go
 * through Mark, which sets mask entries and tints shown. Remove reads mask, rewrites bitmap,
 * clears mask, and lets ShowPicture replace shown with a fresh copy. ROBWANNR_Glob.position
 * decides whether Remove runs from the Remove button or each time a finger lifts.
 */
package belretia.touchtoremoveobjectsautotoucheraser.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import belretia.touchtoremoveobjectsautotoucheraser.R;
import belretia.touchtoremoveobjectsautotoucheraser.Subfile.ROBWANNR_Glob;

public class ROBWANNR_TouchRetouchActivity extends Activity {

    /**
     * The log tag, and the folder under external storage that holds the camera cache.
     */
    public static final String TOUCHRETOUCH_FOLDER = "RetouchData";

    /**
     * The long side of the picture while it is edited.
     */
    private static final int WORK_SIZE = 1024;

    ImageView picture, btnBack, btnSave, btnRemove;
    RelativeLayout tbar;
    // bitmap is the edited picture; shown is the same with the marks painted on it.
    Bitmap bitmap, shown;
    /**
     * One entry per pixel of bitmap, indexed y * width + x, true while the pixel is painted and
     * not yet filled. It is sized once in onCreate and stays valid because Remove writes back a
     * picture of the same size.
     */
    boolean[] mask;
    /**
     * Brush radius in bitmap pixels; a picture 1024 pixels on its long side gets 1024 / 40 + 1 =
     * 26.
     */
    int brush;
    /**
     * Last stroke point in bitmap coordinates, so each touch event draws a segment on from the
     * previous one.
     */
    float lastX, lastY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.touch_retouch);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // A null result ends the activity before any view or listener is set up, so the rest of
        // onCreate can assume bitmap is present.
        bitmap = LoadPicture();
        if (bitmap == null) {
            Toast.makeText(this, "Cannot open this picture", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        mask = new boolean[bitmap.getWidth() * bitmap.getHeight()];
        brush = Math.max(bitmap.getWidth(), bitmap.getHeight()) / 40 + 1;

        tbar = findViewById(R.id.tbar);
        picture = findViewById(R.id.picture);
        btnBack = findViewById(R.id.backBtn);
        btnSave = findViewById(R.id.saveBtn);
        btnRemove = findViewById(R.id.removeBtn);
        // ShowPicture needs both bitmap and the picture view, so it runs only after the view
        // lookups.
        ShowPicture();

        picture.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // View coordinates are mapped back through the matrix that fits the picture in.
                Matrix inverse = new Matrix();
                picture.getImageMatrix().invert(inverse);
                float[] point = {event.getX(), event.getY()};
                inverse.mapPoints(point);
                // On a touch down the last point becomes the current one, so the step count below
                // is 1 and a single stamp lands under the finger.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    lastX = point[0];
                    lastY = point[1];
                }
                // A round brush stamped along the stroke, half a radius apart, leaves no gaps.
                int steps = 1 + (int) (Math.hypot(point[0] - lastX, point[1] - lastY) * 2 / brush);
                // For a 52-pixel move with brush 26, steps is 1 + 104 / 26 = 5, giving stamps
                // about 10.4 pixels apart; counting starts at 1 because the previous event already
                // stamped the last point.
                for (int i = 1; i <= steps; i++) {
                    Mark((int) (lastX + (point[0] - lastX) * i / steps), (int) (lastY + (point[1] - lastY) * i / steps));
                }
                lastX = point[0];
                lastY = point[1];
                picture.invalidate();
                // The final point is marked before Remove runs, so the whole lifted stroke is
                // filled.
                if (event.getAction() == MotionEvent.ACTION_UP && ROBWANNR_Glob.position == 2) {
                    Remove();
                }
                // Returning true keeps the move and up events of the same stroke coming to this
                // listener.
                return true;
            }
        });

        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Remove();
            }
        });
        // Quick remove needs no button: the marked part goes as soon as the finger lifts.
        if (ROBWANNR_Glob.position == 2) {
            btnRemove.setVisibility(View.GONE);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Save();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setLayout();
    }

    /**
     * Reads the intent's data Uri, or the picpath file turned by picorient degrees, scaled down to
     * WORK_SIZE on its long side. Returns null when it cannot be read.
     */
    private Bitmap LoadPicture() {
        Uri uri = getIntent().getData();
        String path = getIntent().getStringExtra("picpath");
        // An explicit data Uri wins over the picpath extra.
        if (uri == null && path != null) {
            uri = Uri.fromFile(new File(path));
        }
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the size into outWidth and outHeight, and decoding with
            // bounds only yields no bitmap.
            options.inJustDecodeBounds = true;
            Decode(uri, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // inSampleSize doubles while half the current sampled size would still reach
            // WORK_SIZE. For a 4000x3000 picture, 4000 / 2 = 2000 is at least 1024, so the value
            // becomes 2; then 4000 / 4 = 1000 is below 1024, so it stays 2 and decodes near
            // 2000x1500.
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= WORK_SIZE) {
                options.inSampleSize *= 2;
            }
            Bitmap decoded = Decode(uri, options);
            if (decoded == null) {
                return null;
            }
            Matrix matrix = new Matrix();
            // The long side is scaled down to WORK_SIZE and never up: 2000 gives 0.512 and a
            // 1024x768 result, and a picture already under 1024 keeps scale 1.
            float scale = Math.min(1f, (float) WORK_SIZE / Math.max(decoded.getWidth(), decoded.getHeight()));
            matrix.postScale(scale, scale);
            String orient = getIntent().getStringExtra("picorient");
            if (orient != null) {
                // The rotation comes after the scaling, so a 90 or 270 degree turn swaps the
                // result's width and height.
                matrix.postRotate(Integer.parseInt(orient));
            }
            // The copy is a mutable ARGB_8888 bitmap, which setPixels in Remove needs.
            return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true)
                    .copy(Bitmap.Config.ARGB_8888, true);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Each call opens a new stream because decoding consumes the one it reads, and LoadPicture
     * decodes twice; try-with-resources closes the stream when decoding returns.
     */
    private Bitmap Decode(Uri uri, BitmapFactory.Options options) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * Rebuilds shown from bitmap, which drops every red tint. It runs at start and after each
     * Remove.
     */
    private void ShowPicture() {
        shown = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        picture.setImageBitmap(shown);
    }

    /**
     * Marks the pixels within the brush around (cx, cy) and tints them red on the shown picture.
     */
    private void Mark(int cx, int cy) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // The loops cover the brush's bounding square clipped to the picture, then keep only
        // points inside the circle of radius brush, so a stroke near or past an edge marks only
        // in-bounds pixels.
        for (int y = Math.max(0, cy - brush); y <= Math.min(h - 1, cy + brush); y++) {
            for (int x = Math.max(0, cx - brush); x <= Math.min(w - 1, cx + brush); x++) {
                // Pixels already marked are skipped, and the tint is taken from bitmap rather than
                // shown, so each pixel is tinted once from its own colour: white becomes (255,
                // 127, 127).
                if ((x - cx) * (x - cx) + (y - cy) * (y - cy) <= brush * brush && !mask[y * w + x]) {
                    mask[y * w + x] = true;
                    int c = bitmap.getPixel(x, y);
                    shown.setPixel(x, y, Color.rgb((Color.red(c) + 255) / 2, Color.green(c) / 2, Color.blue(c) / 2));
                }
            }
        }
    }

    /**
     * Fills the marked pixels from their edge inward: each pass gives every marked pixel that
     * touches unmarked ones the average of those, until none is left to fill.
     */
    private void Remove() {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Indexes of all marked pixels, in row order.
        ArrayList<Integer> left = new ArrayList<Integer>();
        for (int i = 0; i < mask.length; i++) {
            if (mask[i]) {
                left.add(i);
            }
        }
        while (!left.isEmpty()) {
            // rest keeps the marked pixels that have no unmarked neighbour in this pass. ring and
            // colors hold, at matching positions, the pixels to fill and their new colours.
            ArrayList<Integer> rest = new ArrayList<Integer>(), ring = new ArrayList<Integer>(), colors = new ArrayList<Integer>();
            for (int i : left) {
                int x = i % w, y = i / w, a = 0, r = 0, g = 0, b = 0, n = 0;
                // Neighbours are the up to eight pixels around, clipped at the borders. The pixel
                // itself is marked, so it is never counted.
                for (int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++) {
                    for (int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++) {
                        if (!mask[ny * w + nx]) {
                            int c = pixels[ny * w + nx];
                            a += Color.alpha(c);
                            r += Color.red(c);
                            g += Color.green(c);
                            b += Color.blue(c);
                            n++;
                        }
                    }
                }
                if (n == 0) {
                    rest.add(i);
                } else {
                    ring.add(i);
                    // Integer averages truncate: unmarked neighbours with red 10 and 13 give red
                    // 11.
                    colors.add(Color.argb(a / n, r / n, g / n, b / n));
                }
            }
            // When no marked pixel touches an unmarked one, as when every pixel is marked, the
            // loop stops and those pixels keep their colour.
            if (ring.isEmpty()) {
                break;
            }
            // Colours are written only after the whole pass is computed, so a pass reads only
            // pixels that were unmarked when it began. A marked band three pixels tall gets its
            // top and bottom rows filled first and its middle row, apart from the ends, on the
            // next pass. Clearing mask here makes the filled pixels sources for the next ring.
            for (int k = 0; k < ring.size(); k++) {
                pixels[ring.get(k)] = colors.get(k);
                mask[ring.get(k)] = false;
            }
            left = rest;
        }
        // Pixels left by the break are unmarked too, so the next stroke starts from an empty mask.
        Arrays.fill(mask, false);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        ShowPicture();
    }

    /**
     * Writes the picture as a new JPEG into the folder My Work lists, then opens its preview.
     */
    private void Save() {
        // The folder is named after the app under external storage and is created when needed. A
        // folder that cannot be made leads to the IOException branch once the file is created.
        File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        dir.mkdirs();
        try {
            // createTempFile picks an unused name starting with IMG_, so earlier works are not
            // overwritten.
            File file = File.createTempFile("IMG_", ".jpg", dir);
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            Intent intent = new Intent(this, ROBWANNR_Preview.class);
            intent.putExtra("ImagePath", file.getPath());
            startActivity(intent);
            // The editor closes once the preview starts, so going back from the preview does not
            // return to the edited picture.
            finish();
        } catch (IOException e) {
            // On failure the editor stays open with the picture unchanged.
            Toast.makeText(this, getString(R.string.text_sd_card_error), Toast.LENGTH_LONG).show();
        }
    }

    // Sizes are scaled from a 1080x1920 design.
    void setLayout() {
        // On a 1080x1920 screen the bar is 150 pixels tall and the back and save buttons are
        // 150x150. On 720x1280 they become 100 tall and 100x100.
        tbar.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels * 150 / 1920));

        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 150 / 1080, getResources().getDisplayMetrics().heightPixels * 150 / 1920);
        backParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Margins are fixed pixels and are not scaled with the screen.
        backParams.leftMargin = 25;
        btnBack.setLayoutParams(backParams);

        RelativeLayout.LayoutParams saveParams = new RelativeLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 150 / 1080, getResources().getDisplayMetrics().heightPixels * 150 / 1920);
        saveParams.addRule(RelativeLayout.CENTER_VERTICAL);
        saveParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        saveParams.rightMargin = 25;
        btnSave.setLayoutParams(saveParams);

        // The remove button is 304/1080 of the width and 114/1920 of the height, which is 304x114
        // on the design screen.
        LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels * 304 / 1080, getResources().getDisplayMetrics().heightPixels * 114 / 1920);
        removeParams.gravity = Gravity.CENTER_HORIZONTAL;
        btnRemove.setLayoutParams(removeParams);
    }
}
