package com.raldezo.recreation;

import android.app.Activity;

public class SettingsActivity extends Activity {
}
