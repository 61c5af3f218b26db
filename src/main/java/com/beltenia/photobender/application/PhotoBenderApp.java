/*
 * The app's Application subclass, which adds nothing to Application.
 */
package com.beltenia.photobender.application;

import android.app.Application;

public class PhotoBenderApp extends Application {


}
