// Stand-in for the Aviary photo editor: it edits nothing and returns the picture it was given
// (the intent's data URI) as its result.
package com.aviary.android.feather.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FeatherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().setData(getIntent().getData()));
        finish();
    }
}
