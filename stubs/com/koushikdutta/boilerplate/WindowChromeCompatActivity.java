// Stand-in for the maker's boilerplate library, which may not be fetched: the activity base the app extends.
package com.koushikdutta.boilerplate;

import android.support.v7.app.AppCompatActivity;

public class WindowChromeCompatActivity extends AppCompatActivity {
}
