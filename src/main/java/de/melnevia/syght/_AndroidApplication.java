package de.melnevia.syght;

import android.app.Application;
import android.content.Context;

/**
 * The app's Application; keeps the application context for the singletons.
 */
public class _AndroidApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }
}
