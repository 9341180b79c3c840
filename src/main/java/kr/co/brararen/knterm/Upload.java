/*
 * Uploads a file on a background thread to Cmf.getUploadUrl(). params[0] is the file, and
 * params[1], when given, is passed as a third argument. The result is an empty string on success
 * and an error message otherwise, and onPostExecute passes it to the listener on the UI thread.
 */
package kr.co.brararen.knterm;

import android.os.AsyncTask;

public class Upload extends AsyncTask<String, String, String>
{
    public interface Listener
    {
        void onFinished(String result);
    }

    private final Listener _listener;

    public Upload(Listener listener)
    {
        super();

        _listener = listener;
    }

    @Override
    protected String doInBackground(String... params)
    {
        Cmf.__loading++;
        try
        {
            if (params.length == 0) return "업로드할 파일을 입력하세요.";
            boolean ret = (params.length > 1) ? Cmf.upload(params[0], Cmf.getUploadUrl(), params[1]) : Cmf.upload(params[0], Cmf.getUploadUrl());
            return ret ? "" : "네트워크 연결에 실패하였습니다.";
        }
        catch (Exception ex)
        {
            // An exception's message is also stored in Cmf._lastMessage, and it can be null.
            Cmf._lastMessage = ex.getMessage();
            return Cmf._lastMessage;
        }
        finally
        {
            Cmf.__loading--;
        }
    }

    @Override
    protected void onPostExecute(String result)
    {
        super.onPostExecute(result);
        if(_listener != null) _listener.onFinished(result);
    }
}
