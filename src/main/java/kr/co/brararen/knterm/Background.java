/*
 * Runs a listener's onBackground on an AsyncTask worker and passes its String result to onFinished
 * on the main thread. Cmf.__loading is raised only while the callback runs. An exception leaves
 * the result null and stores its message in Cmf._lastMessage.
 */
package kr.co.brararen.knterm;

import android.os.AsyncTask;

public class Background extends AsyncTask<String, String, String> {
    public interface Listener {
        public String onBackground(String ...param);
        public void onFinished(String data);
    }
    
    public String _result = null;
    private final Listener _listener;
    
    public Background(Listener listener){
        _listener = listener;
    }
    
    @Override
    protected String doInBackground(String ...param){
        ++ Cmf.__loading;
        _result = null;
        try{
            _result = _listener.onBackground(param);
        }
        catch(Exception ex){
            Cmf._lastMessage = ex.getMessage();
        }
        finally{
            --Cmf.__loading;
        }
        // The result travels through _result rather than this return value.
        return null;
    }

    @Override
    protected void onPostExecute(String jo){
        super.onPostExecute(jo);
        _listener.onFinished(_result);
    }    
}
