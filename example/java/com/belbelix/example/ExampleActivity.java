package com.belbelix.example;

import android.app.Activity;

public class ExampleActivity extends Activity {
}
