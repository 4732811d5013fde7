/*
 * Sets up the shared image loader once per process, before any activity runs, with the library's
 * default configuration.
 */
package com.privolor.fan.iminicams;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class App extends Application {
    /** Loads the camera pictures and snapshots the lists show */
    public static ImageLoader imageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        imageLoader = ImageLoader.getInstance();
        // The guard skips a second init of the singleton.
        if (!imageLoader.isInited()) {
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        }
    }
}
