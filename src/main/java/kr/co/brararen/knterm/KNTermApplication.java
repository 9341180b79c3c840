/*
 * Application subclass that adds nothing to the default startup.
 */
package kr.co.brararen.knterm;

import android.app.Application;

public class KNTermApplication extends Application{
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
