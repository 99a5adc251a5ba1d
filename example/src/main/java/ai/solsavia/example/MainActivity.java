/*
 * A single plain screen whose content is one TextView; opening it lets the SDK send its init
 * request.
 */
package ai.solsavia.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * The host app's one screen.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("SDK example");
        setContentView(text);
    }
}
