/*
 * Handles an incoming scheme link by always starting MainActivity with a url extra. When the link
 * carries a url= parameter, the text after it is also forwarded as kpay_return_url together with a
 * finish action.
 */
package com.pelrirex.payg;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class SchemeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("SchemeActivity", "onCreate");

        Intent startIntent = new Intent(SchemeActivity.this, MainActivity.class);
        startIntent.putExtra("url", "m.store.example");

        if (getIntent() != null) {
            Uri uri = getIntent().getData();

            if (uri != null) {
                String[] urlArr = uri.toString().split("url=");

                if (urlArr.length > 1) {
                    Log.d("SchemeActivity", "urlArr[1] : " + urlArr[1]);

                    startIntent.putExtra("action", "action_finish_kpay");
                    startIntent.putExtra("kpay_return_url", urlArr[1]);
                }
            }
        }

        // Starts MainActivity whether or not a return URL was found.
        startActivity(startIntent);
    }
}
