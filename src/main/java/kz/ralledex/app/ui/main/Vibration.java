package kz.ralledex.app.ui.main;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * A short vibration that marks a long press or the start and end of a voice recording.
 */
public class Vibration {
    public void vibro(Context context, int milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Some devices have no vibrator service, and then the call does nothing.
        if (vibrator == null) {
            return;
        }
        // VibrationEffect exists only from API 26 (O); older devices take the plain duration
        // overload instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }
}
