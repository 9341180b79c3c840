/*
 * Loads a bitmap off the main thread and hands it to the listener on the main thread. An argument
 * that starts with a slash is read as a local file; anything else is fetched as a URL.
 */
package kr.co.brararen.knterm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

public class LoadImage extends AsyncTask<String, String, Object> {

    public interface Listener {
        void onFinished(Bitmap bmp);
    }
    private final Listener _listener;

    public LoadImage(Listener listener) {
        _listener = listener;
    }

    @Override
    protected Object doInBackground(String... args) {
        try {
            if (Cmf.hasPrefix(args[0], "/")) {
                return BitmapFactory.decodeFile(args[0]);
            } else {
                args[0] = (Cmf.hasPrefix(args[0], "http") ? "" : "http://") + args[0];
                return Cmf.getBitmapFromURL(args[0]);
            }
        } catch (Exception ex) {
            // The failure message is kept in Cmf._lastMessage, and the listener then receives
            // null.
            Cmf._lastMessage = ex.getMessage();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        if (_listener != null) {
            _listener.onFinished((Bitmap) o);
        }
    }
}
