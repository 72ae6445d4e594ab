package br.com.teldelia.tv;

import android.app.Application;

import app.display.CrashHandler;

/** The application: installs CrashHandler for uncaught exceptions, which restarts the app. */
public final class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }
}
