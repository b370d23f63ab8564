/*
 * Declares an Android activity that inherits all its behavior from FlutterActivity, adding
 * nothing.
 */
package com.example.reply;

import io.flutter.embedding.android.FlutterActivity;

public final class MainActivity extends FlutterActivity {}
