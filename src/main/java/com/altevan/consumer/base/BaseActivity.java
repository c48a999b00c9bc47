package com.altevan.consumer.base;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompatActivity, so that screens can host support Fragments.
 */
public class BaseActivity extends AppCompatActivity {
}
