/*
 * Robolectric tests of the photo editor activity, which opens an image Uri, applies orientation,
 * exposure and crop tools, and returns the saved file as its result. Each test registers PNG bytes
 * for a content Uri with the shadow content resolver, launches the editor on that Uri and drives
 * its buttons. The crop tool runs as a separate activity started for a result, and the test hands
 * that result back to the editor itself. After each tap, click runs the main looper so posted work
 * is finished before the next step.
 */
package kz.ralledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.ixmenia.sdk.R;
import com.ixmenia.sdk.activity.IxmeNiaActivity;
import com.ixmenia.sdk.activity.IxmeNiaCropActivity;
import com.ixmenia.sdk.bottombar.OrientationFragment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes bitmap drawing, PNG encoding and decoding give real pixels, which the
 * size and colour checks depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest extends AppTest {

    private static void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        // A condition that always holds makes waitFor run the main looper once and then return.
        waitFor(() -> true);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void assertColor(int r, int g, int b, int pixel) {
        // Passes when each channel is within 2 of the expected value; on failure the message shows
        // the pixel in hex.
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - r) <= 2 && Math.abs(Color.green(pixel) - g) <= 2 && Math.abs(Color.blue(pixel) - b) <= 2);
    }

    @Test
    public void editsAPickedImageAndReturnsTheSavedFile() throws Exception {
        // 40x20: the left half one colour, the right half another.
        Bitmap known = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        known.eraseColor(Color.rgb(100, 50, 20));
        Paint right = new Paint();
        right.setColor(Color.rgb(20, 50, 100));
        new Canvas(known).drawRect(20, 0, 40, 20, right);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        known.compress(Bitmap.CompressFormat.PNG, 100, png);
        // When the editor opens this Uri, the shadow resolver serves the PNG bytes registered
        // below.
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(context().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));

        Intent intent = new Intent(context(), IxmeNiaActivity.class).setData(picked)
                .putExtra("ds_photo_editor_output_directory", "YOUR_OUTPUT_IMAGE_FOLDER");
        IxmeNiaActivity editor = Robolectric.buildActivity(IxmeNiaActivity.class, intent).setup().get();
        waitFor(() -> editor.findViewById(R.id.ds_photo_editor_btn_orientation) != null);

        click(editor, R.id.ds_photo_editor_btn_orientation);
        click(editor, R.id.ds_photo_editor_btn_rotate_right);
        // Rotating right turns 40x20 into 20x40, so a height of 40 shows that the preview now
        // holds the rotated bitmap.
        waitFor(() -> ((BitmapDrawable) editor.dsMainImageView.getDrawable()).getBitmap().getHeight() == 40);
        click(editor, R.id.ds_photo_editor_top_bar_right);

        click(editor, R.id.ds_photo_editor_btn_exposure);
        ((SeekBar) editor.findViewById(R.id.ds_photo_editor_adjustment_seek_bar)).setProgress(200);
        click(editor, R.id.ds_photo_editor_top_bar_right);

        // Crop to the upper half: drag from the top left corner to the right edge's middle.
        click(editor, R.id.ds_photo_editor_btn_crop);
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // The crop tool is started for a result with request code 3.
        assertEquals(3, started.requestCode);
        IxmeNiaCropActivity crop = Robolectric.buildActivity(IxmeNiaCropActivity.class, started.intent).setup().get();
        View image = crop.findViewById(R.id.ds_photo_editor_tool_image);
        touch(image, MotionEvent.ACTION_DOWN, 0, 0);
        // The drag from (0,0) to full width and half height selects the top half of the 20x40
        // rotated image, a 20x20 square.
        touch(image, MotionEvent.ACTION_UP, image.getWidth(), image.getHeight() / 2f);
        click(crop, R.id.ds_photo_editor_top_bar_right);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // Robolectric does not route the crop activity's result on its own, so it is delivered to
        // the editor here.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, null);

        click(editor, R.id.ds_photo_editor_top_bar_right);
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Read back as the feed does.
        File saved = new File(Uri.parse(shadowOf(editor).getResultIntent().getData().toString()).getPath());
        assertTrue(saved.exists() && saved.getName().endsWith(".png"));
        assertEquals("YOUR_OUTPUT_IMAGE_FOLDER", saved.getParentFile().getName());
        Bitmap result = BitmapFactory.decodeStream(new FileInputStream(saved));
        // Rotated right, the left half is on top; the crop kept it, twice as bright.
        assertEquals(20, result.getWidth());
        assertEquals(20, result.getHeight());
        assertColor(200, 100, 40, result.getPixel(0, 0));
        // Opposite corners of the 20x20 result both have the brightened colour, so only the kept
        // half remains.
        assertColor(200, 100, 40, result.getPixel(19, 19));
    }

    @Test
    public void quickOrientationTapsTurnThePreviewAndTheSavedImageAlike() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/external/images/media/8");
        shadowOf(context().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        IxmeNiaActivity editor = Robolectric.buildActivity(IxmeNiaActivity.class, new Intent(context(), IxmeNiaActivity.class).setData(picked)).setup().get();
        waitFor(() -> editor.findViewById(R.id.ds_photo_editor_btn_orientation) != null);
        click(editor, R.id.ds_photo_editor_btn_orientation);
        // Each task runs as soon as it is started, so the second tap comes before the first result is shown.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        editor.findViewById(R.id.ds_photo_editor_btn_rotate_right).performClick();
        editor.findViewById(R.id.ds_photo_editor_btn_rotate_right).performClick();
        waitFor(() -> true);
        // Two turns to the right add up to 180 degrees and keep the 40x20 shape, so a width of 40
        // in the tool's bitmap and in the preview shows that neither tap was lost.
        assertEquals(40, OrientationFragment.transformedBitmap.getWidth());
        assertEquals(40, ((BitmapDrawable) editor.dsMainImageView.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void editorWithoutAnImageClosesWithoutAResult() {
        // One intent has no data at all; the other points at a file in the cache folder that does
        // not exist.
        Intent[] intents = {new Intent(context(), IxmeNiaActivity.class),
                new Intent(context(), IxmeNiaActivity.class).setData(Uri.fromFile(new File(context().getCacheDir(), "gone.png")))};
        for (Intent intent : intents) {
            // Reset so that the toast checked belongs to this launch.
            ShadowToast.reset();
            IxmeNiaActivity editor = Robolectric.buildActivity(IxmeNiaActivity.class, intent).setup().get();
            assertTrue(editor.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
            assertEquals("Не удалось открыть изображение", ShadowToast.getTextOfLatestToast());
            // When the image fails to open, no bottom-bar fragment is added.
            assertNull(editor.getFragmentManager().findFragmentById(R.id.ds_photo_editor_bottom_bar_fragment_container));
        }
    }
}
