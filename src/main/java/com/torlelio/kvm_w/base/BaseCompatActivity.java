package com.torlelio.kvm_w.base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the app's device screens.
 */
public abstract class BaseCompatActivity extends AppCompatActivity {
}
