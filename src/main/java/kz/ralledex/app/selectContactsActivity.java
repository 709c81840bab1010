package kz.ralledex.app;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Picks contacts and hands their ids (or one name and phone) back as the result. For now the screen only opens and names itself.
 */
public class selectContactsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_pending);
        ((TextView) findViewById(R.id.pendingTitle)).setText("Выбор контактов");
    }
}
