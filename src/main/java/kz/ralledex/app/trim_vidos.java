package kz.ralledex.app;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Trims the video at EXTRA_VIDEO_PATH and hands the trimmed file back as the result's Uri. For now the screen only opens and names itself.
 */
public class trim_vidos extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_pending);
        ((TextView) findViewById(R.id.pendingTitle)).setText("Обрезка видео");
    }
}
