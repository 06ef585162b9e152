package com.example.neviroadimager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startButtonNeedsReportNameAndInterval() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        EditText reportName = activity.findViewById(R.id.report_name);
        EditText interval = activity.findViewById(R.id.image_interval);
        Button start = activity.findViewById(R.id.toggle_imager);

        assertFalse(start.isEnabled());
        reportName.setText("Tie 4");
        assertFalse(start.isEnabled());
        interval.setText("50");
        assertTrue(start.isEnabled());
        reportName.setText("");
        assertFalse(start.isEnabled());
    }
}
