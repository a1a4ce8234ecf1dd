/*
 * Stand-in for the Caltania engine's MainActivity, its advanced settings screen: shows that it was
 * opened and the launch extras it got, one "name = value" line each.
 */
package com.caltania;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.TreeSet;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StringBuilder text = new StringBuilder("Advanced settings (engine stand-in)\n");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            for (String name : new TreeSet<>(extras.keySet())) text.append(name).append(" = ").append(extras.get(name)).append('\n');
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
