/*
 * Sends queries to a server on background threads and turns the replies into a ResultSet of
 * ordered maps. The AsyncTask path builds the post body from stored credentials and the task's
 * parameters on a worker thread, then hands the result to a Listener on the main thread. String
 * replies pass through parseJson, which reads either a brace-style status reply or a table split
 * by character codes 30 (rows) and 28 (fields). parseJson leaves a message in Cmf._lastMessage,
 * which callers show when it returns null. The static jsn and sync helpers run the request on a
 * new thread and block the caller until it ends; all paths raise Cmf.__loading while busy.
 */
package kr.co.brararen.knterm;

import android.os.AsyncTask;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Ajax extends AsyncTask<String, String, Object> {
    /**
     * onStart runs on the worker thread with the combined parameters, and a non-null return skips
     * the server call and becomes the result. onFinished runs on the main thread with the data and
     * a message that is empty on success.
     */
    public interface Listener {
        public Object onStart(String ...param);
        public void onFinished(Object data, String lastMessage);
    }
    
    /**
     * Column names of the last table parsed; static, so every instance shares it, and each
     * constructor resets it to an empty array.
     */
    public static String[] _names = null;
    
    // Argument
    public String[] _args = null;
    /**
     * The stored arguments are joined with the execute parameters through Cmf.concat; returns this
     * so it can be chained before execute.
     */
    public Ajax setArgs(String ...args){
        _args = args;
        return this;
    }
    
    private final Listener _listener;
    
    public Ajax(Listener listener){
        _names = new String[0];
        _listener = listener;
    }

    // Counted on the main thread, as onPostExecute uncounts it there
    @Override
    protected void onPreExecute() {
        ++ Cmf.__loading;
    }

    // Background
    @Override
    protected Object doInBackground(String... str) {
        try{
            // Argument
            Object data = null;
            String[] param = str;
            if(_args != null)
                param = Cmf.concat(_args, str);
            // With no parameters the worker pauses 100 ms before calling onStart, and an interrupt
            // is ignored.
            if(param.length==0){
                try {Thread.sleep(100L);}
                catch (InterruptedException ex){ }
            }
            
            // Event On Start
            if((data=_listener.onStart(param)) != null) return data;
            
            // Prefix variable
            int str_idx = 0;

            {
                // Default Variable
                String xstrcode = "&xstrcode="+Cmf.encode(Cmf._str_code);
                // Credentials come from the Cmf statics and are encoded into every request.
                String xdeviceno = "&xdeviceno="+Cmf.encode(Cmf._device_no);
                String id = "&id="+Cmf.encode(Cmf._id);
                String pwd = "&pwd="+Cmf.encode(Cmf._pwd);
                // The tran flag is added only when the first parameter contains ";|" past its
                // first character.
                String tran = param[0].indexOf(";|") > 0 || param[0].indexOf(";|") > 0 ? "&tran=true" : "";
                
                // Query String: each param is "name=value&..." with its values already encoded
                String query = xstrcode + xdeviceno + id + pwd + tran + "&query=";
                for(String s : param){
                    // The first parameter is appended as is, and later ones get a leading "&"
                    // unless they already start with one; {"a=1","b=2","&c=3"} gives
                    // "&query=a=1&b=2&c=3".
                    query +=  (str_idx++ > 0 && s.indexOf('&') != 0 ? ("&"+s) : s);
                }
                
                // Ajax
                data = Cmf.ajax(Cmf.getServerUrl(), query);
            }

            return data;
        }
        catch(Exception ex){
            // A null return makes onPostExecute report the fixed connection-failure message.
            Cmf._lastMessage = ex.getMessage();
        }
        
        return null;
    }

    // After Process
    @Override
    protected void onPostExecute(Object jo) {
        super.onPostExecute(jo);
        
        try{
            if(_listener == null) return;
            if(jo == null){
                _listener.onFinished(jo, "\uc11c\ubc84 \uc5f0\uacb0\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.");
                return;
            }
            
            // Values that are not strings, such as an object returned by onStart, reach the
            // listener unparsed.
            if(!(jo instanceof String)){
                _listener.onFinished(jo, "");
                return;
            }
            
            // JSON Parse
            String str = ((String)jo).replaceAll("@@",":");
            ResultSet rsList = parseJson(str);
            if(rsList == null) _listener.onFinished(null, Cmf._lastMessage);
            else _listener.onFinished(rsList, "");
        }
        finally{
           // This also runs on the early returns above, so every counted task is uncounted once.
           --Cmf.__loading;
        }
    }

    /**
     * No JSON library is used here. It returns null on failure, with the reason in
     * Cmf._lastMessage, or else a ResultSet whose first map may be a header of labels.
     */
    public static ResultSet parseJson(String jo){
        ResultSet rsList = new ResultSet();
        if(jo == null){
            Cmf._lastMessage = "\uc11c\ubc84 \uc5f0\uacb0\uc5d0 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.";
            return null;
        }
        
        // The raw reply is the default message for the null returns below.
        Cmf._lastMessage = jo;
        
        // No record separator: a JSON-like status response
        if(jo.length() > 0 && jo.indexOf(30) < 0){
            if(jo.indexOf("[{code:") < 0) return null;
            else if(jo.indexOf("[{code:1") < 0){
                String[] sp = jo.split("[\"]", -1);
                if(sp.length > 1) 
                    Cmf._lastMessage = sp[1].replaceAll("com.microsoft.sqlserver.jdbc.SQLServerException: ", "");
                return null;
            }
            
            if(jo.indexOf("output:") >= 0){
                boolean start = false;
                String[] sp = jo.split("[\"]", -1);
                // Splitting [{code:1,msg:"ok",output:["a","b"],cnt:2}] on quotes gives pieces of
                // which "a" and "b" follow ",output:[" and come before "],cnt:", so two rows
                // {output=a} and {output=b} are added. The separator pieces are skipped.
                for(int i=0; i<sp.length; i++){
                    if(sp[i].indexOf("],cnt:")==0) start = false;
                    if(sp[i].equals(",") || sp[i].equals("null")) continue;
                    if(start){
                        LinkedHashMap<String, String> map = new LinkedHashMap<String,String>();
                        map.put("output", sp[i]);
                        rsList.add(map);
                    }
                    if(sp[i].equals(",output:[")) start = true;
                }
            }
            return rsList;
        }
        
        int row_idx = 0;
        // Data starts three rows after the names row, so the two rows between them are never read.
        // An empty reply yields one row and an empty ResultSet.
        int row_cnt = 3;
        // The -1 limit keeps trailing empty strings, so empty last rows and fields still count.
        String[] rows = jo.split(String.valueOf((char)30), -1);
        
        // A single message row means an error
        if(rows.length == 2 && rows[1].length() > 0){
            Cmf._lastMessage = rows[1];
            rsList = null;
        }
        
        // Header, Data
        else if(rows.length > 1){
            LinkedHashMap<String, String> fields = new LinkedHashMap<String,String>();
            
            // Optional header row of aliased fields
            if(rows[0].indexOf("//") == 0){
                rows[0] = rows[0].substring(2);
                String[] sp = rows[0].split(String.valueOf((char)28), -1);
                LinkedHashMap<String, String> map = new LinkedHashMap<String,String>();
                for(int i=0; i<sp.length; i++){
                    String[] sps = sp[i].split(":", -1);
                    // A header field "qty__2:Count" maps qty__2 to its base column qty and puts
                    // label Count in the header map.
                    fields.put(sps[0], sps[0].split("__")[0]); 
                    map.put(sps[0], sps[1]);
                }
                rsList.add(map);
                row_idx ++;
                row_cnt ++;
            }
            
            _names = rows[row_idx].split(String.valueOf((char)28), -1);

            for(int i=row_cnt; i<rows.length; i++){
                String[] sp;
                LinkedHashMap<String, String> map = new LinkedHashMap<String,String>();
                sp = rows[i].split(String.valueOf((char)28), -1);
                for(int j=0; j<_names.length; j++){
                    // A value "5##abc" stores "5" under the column name and "#abc" under
                    // name_xcrs.
                    String[] sp2 = sp[j].split("##", -1);
                    map.put(_names[j], sp2[0]);
                    
                    if(sp2.length > 1)
                        map.put(_names[j]+"_xcrs", ("#"+sp2[1]));
                }

                // Fill aliased fields from their base columns
                for(String s : fields.keySet()){
                    if(map.containsKey(fields.get(s)))
                        map.put(s, map.get(fields.get(s)));
                    else map.put(s,"");
                }
                rsList.add(map);
            }
        }
        
        return rsList;
    }
    
    // JSON 결과값은 미필요
    static public void postSql(String query) {
        // Fire-and-forget: the result is dropped, so a failure is seen only in Cmf._lastMessage.
        new Ajax(new Ajax.Listener() {
            @Override public Object onStart(String ...param) {return null;}
            @Override public void onFinished(Object data, String lastMessage) {}
        }).execute(query);
    }

    // Fetches JSON from the server, falling back to the local cache
    static public Object jsn(final String query, DBManager db){
        return jsn(query, db, "");
    }
    /**
     * The request carries method=get but no credentials. A null reply falls back to the copy
     * cached in db under the query, and any other reply is cached there. A reply starting with "["
     * parses as a JSONArray and anything else as a JSONObject; errors are toasted and give null.
     */
    static public Object jsn(final String query, DBManager db, final String form) {
        ++Cmf.__loading;
        // The worker writes its reply into args[2], since an inner class can only capture final
        // locals.
        final String[] args = {query, form, null};
        try{
            Runnable ajax = new Runnable() {
                @Override public void run() {
                    String post = "&method=get&query="+args[0]+"&"+args[1];
                    args[2] = Cmf.ajax(Cmf.getServerUrl(), post);
                }
            };
            
            Thread proc = new Thread(ajax);
            proc.start();
            // join blocks the calling thread until the request ends.
            proc.join();

            if(args[2]==null) args[2] = db.get(query);
            else db.set(query, args[2]);

            return args[2].indexOf("[") == 0 ? new JSONArray(args[2]) : new JSONObject(args[2]);
        }
        catch (Exception ex) {
            Cmf.toast(ex.getMessage());
            return null;
        }
        finally{
           --Cmf.__loading;
        }      
    }

    // Runs the query on a worker thread and waits for the result
    static public ResultSet sync(final String query, final String form) {
        // Same blocking pattern as jsn, but with credentials and no cache; a missing reply or a
        // failed parse toasts Cmf._lastMessage and returns null.
        ++Cmf.__loading;
        final String[] args = {query, form, null};
        try{
            Runnable ajax = new Runnable() {
                @Override public void run() {
                    String post = "&xstrcode="+Cmf.encode(Cmf._str_code)+"&xdeviceno="+Cmf.encode(Cmf._device_no)+"&id="+Cmf.encode(Cmf._id)+"&pwd="+Cmf.encode(Cmf._pwd)+"&query="+args[0]+"&"+args[1];
                    args[2] = Cmf.ajax(Cmf.getServerUrl(), post);
                }
            };
            
            Thread proc = new Thread(ajax);
            proc.start();
            proc.join();

            if(args[2]==null){
                Cmf.toast(Cmf._lastMessage);
                return null;
            }

            ResultSet rs = parseJson(args[2]);
            if(rs != null) return rs;
            
            Cmf.toast(Cmf._lastMessage);
        }
        catch (Exception ex) {
            Cmf.toast( ex.getMessage());
            return null;
        }
        finally{
           --Cmf.__loading;
        }
        
        return null;
    }
}
