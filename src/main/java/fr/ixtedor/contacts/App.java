/*
 * Sets up S, then AutoUpdate, then Trial once, as the process starts.
 */
package fr.ixtedor.contacts;

import android.app.Application;

public class App extends Application {
    @Override public void onCreate() {
        super.onCreate();
        S.init(this);
        AutoUpdate.init(this);
        Trial.init(this);
    }
}
