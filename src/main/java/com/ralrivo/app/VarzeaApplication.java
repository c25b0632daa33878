/*
 * An Application subclass with no custom behaviour, so the app starts with Android's defaults.
 */
package com.ralrivo.app;

import android.app.Application;

public class VarzeaApplication extends Application {}
