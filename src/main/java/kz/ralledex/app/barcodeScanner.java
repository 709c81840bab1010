/*
 * Starts the camera app for one picture, decodes any QR code or barcode in the returned thumbnail
 * with zxing, and finishes with the text plus the caller's "index" and "type" extras. Without a
 * readable code it finishes with the default cancelled result.
 */
package kz.ralledex.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

/**
 * Takes a camera picture and reads the QR code or barcode in it (zxing). Returns "text" with the
 * "index" it was started with (and its "type").
 */
public class barcodeScanner extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation, so a recreated activity waits for the pending result instead of
        // opening the camera twice.
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 1);
            } catch (ActivityNotFoundException e) {
                // No app handles image capture, so the activity ends with no result.
                Toast.makeText(this, "Камера недоступна", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without an output file the camera returns only a small bitmap in the "data" extra; a
        // cancelled shot leaves picture null.
        Bitmap picture = resultCode == RESULT_OK && data != null ? (Bitmap) data.getParcelableExtra("data") : null;
        String text = picture == null ? null : decode(picture);
        if (text != null) {
            setResult(RESULT_OK, new Intent().putExtra("text", text)
                    .putExtra("index", getIntent().getStringExtra("index"))
                    .putExtra("type", getIntent().getStringExtra("type")));
        } else if (picture != null) {
            Toast.makeText(this, "Код не распознан", Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    static String decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        // One ARGB int per pixel, read row by row with stride width: a 160x120 thumbnail fills
        // 19200 entries.
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // TRY_HARDER asks zxing to search more thoroughly, at the cost of time; no code found
            // returns null.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
