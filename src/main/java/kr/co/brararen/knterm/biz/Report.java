/*
 * Runs a report query and shows the result either in the form controls or in a list. The query
 * posts the form, an xcode from the most specific non-empty category field, and any data the
 * activity was started with. With such data the screen has no function keys, queries at once, and
 * Back closes it. Changing a category field reloads the code lists and resets every lower level.
 * Selecting a list row opens another Report for the list's sub-program with the row title, its
 * sub_code and every control value.
 */
package kr.co.brararen.knterm.biz;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import kr.co.brararen.knterm.Ajax;
import kr.co.brararen.knterm.Background;
import kr.co.brararen.knterm.BizView;
import kr.co.brararen.knterm.Cmf;
import kr.co.brararen.knterm.Control;
import kr.co.brararen.knterm.ResultSet;

public class Report extends BizView {
		
	public Report (Context context){ super(context); }
	
	@Override
	public void initView(){
		super.initView();
	}
	
	@Override
	public void OnReady(){
		super.OnReady();
		
		// Non-empty _activity._data, such as the string OnItemSelected builds for a nested report,
		// makes the screen query immediately with an empty function list.
		if (_activity._data.length() > 0) {
			_functions = new ArrayList<String>();
			OnKey("조회");
		}
		else {
			
			_functions = new ArrayList<String>() {{
				add("조회");
				add("종료");
			}};
		}
	}

	@Override 
	public void OnChange(final String id){
		super.OnChange(id);
		
		// isOneOf is given id followed by the three category fields; when it returns false, no
		// reload happens.
		if(!Cmf.isOneOf(new String[] {
				id, "dep_code", "lin_code", "cls_code" })) return;

		
		new Background(new Background.Listener() {
			
			@Override
			public String onBackground(String... params) {
				
				// Device, store and login values plus the three current category codes go to the
				// common dep_code.sql query, each value passed through encode.
				String result = Cmf.ajax(Cmf.getServerUrl(), "&xdeviceno=" + encode(String.valueOf(Cmf._device_no)) + "&xstrcode=" + encode(String.valueOf(Cmf._str_code)) + "&id=" + encode(String.valueOf(Cmf._id)) + "&pwd=" + encode(String.valueOf(Cmf._pwd)) +
							 "&query=query/common/dep_code.sql" +
							 "&dep_code=" + encode(get("dep_code")) +
						 	 "&lin_code=" + encode(get("lin_code")) +
						 	 "&cls_code=" + encode(get("cls_code")));
				
				ResultSet codes = Ajax.parseJson(result);
						
				// A failed parse leaves Cmf._codes untouched.
				if(codes == null) return null;
				
				// The lower-level lists are dropped, then the returned rows are grouped by
				// code_id, with a new ResultSet created the first time each code_id appears.
				Cmf._codes.remove("lin_code");
				Cmf._codes.remove("cls_code");
				Cmf._codes.remove("sub_class_code");
				
				for(LinkedHashMap<String, String> code: codes) {
					if(!Cmf._codes.containsKey(code.get("code_id"))) Cmf._codes.put(code.get("code_id"), new ResultSet());
					Cmf._codes.get(code.get("code_id")).add(code);
				}
				
				return null;
			}

			@Override
			public void onFinished(String message) {
				
				boolean valid = false;
				
				// Levels are walked from dep_code downward. After the changed id is passed, each
				// later level has its _ value blanked and, if its control exists, its options
				// reloaded and first value chosen. For example, changing lin_code resets cls_code
				// and sub_class_code but leaves dep_code.
				for(String code: "dep_code,lin_code,cls_code,sub_class_code".split(",")) {
					 
					if(id.equals(code)) valid = true;
					else if(valid) {
						
						Cmf.sets("_" + code, "");
						
						if (_controls.containsKey(code)) {
				    		_controls.get(code).setOptions(Cmf._codes.get(code));
				    		_controls.get(code).setFirstValue();
				    	}
					}
				}
			}
			
		}).execute();			
	}
	
	@Override 
	public void OnScan(String code){
		super.OnScan(code);
		OnKey("조회");
	}

	@Override 
	public void OnFocus(String id){
		super.OnFocus(id);
	}

	@Override 
	public void OnItemSelected(int idx){
		
		// With no sub-program configured, selecting a row does nothing.
		if(_list._sub_program_id.length() == 0) return;
		
		String title = "";
		LinkedHashMap<String, String> item = _list._datas.get(idx);
		
		// The title is the value of the first key containing "__" after its first character; a key
		// starting with "__" does not count, and with no match the title stays empty.
		for(String key: item.keySet()) {
			
			if(key.indexOf("__") > 0) {
				title = item.get(key);
				break;
			}
		}
		
		String data = "";
		
		if(item.containsKey("sub_code"))
			data += "&sub_code=" + encode(item.get("sub_code"));
		
		for(String key: _controls.keySet()) {
			
			Control ctrl = _controls.get(key);
			data += "&" + encode(key) + "=" + encode(ctrl.getValue().trim());
		}
		
		Cmf.startActivity(getContext(), title, "kr.co.brararen.knterm.biz.Report",
				_list._sub_program_id, false, data);
		
	}

	@Override 
	public boolean OnKey(String key){
		if(!super.OnKey(key)) return false;

		if(key.equals("ENTER")) {

			// ENTER moves to the next control and runs the query when next() returns false.
			if(!next())
				OnKey("조회");
		}
		else if(key.equals("조회")) {

			if(!validate())	// 컨트롤체크
				return false;
				
			new Ajax(new Ajax.Listener() {

				@Override
				public Object onStart(String... params) {			
					return null;
				}

				@Override
				public void onFinished(Object data, String message) {
					ResultSet result = (ResultSet) data;
					
					if(result == null) {
						Cmf.toast(message);
						return;
					}

					// A single row without row_height fills the controls; two or more rows go to the
					// list, the first being the header row (with row_height) that it takes its
					// columns from. That header alone means nothing was found.
					if(result.size() == 1 && !result.get(0).containsKey("row_height"))
						set(result.get(0));
					else if(result.size() > 1) {
						_list.setData(result);
						_list.show();
					}
					else
						Cmf.toast("조회된 내역이 없습니다.");
				}
					
			}).execute("query/" + _program_group + "/" + _program_id + ".sql", getPost()
				+ "&xcode=" + encode(getXCode()) + "&" + _activity._data);
		}
		else if(key.equals("종료")) {
			_activity.finish();
		}
		return true;
	}	
	
	@Override
	public void OnActivate(){
		super.OnActivate();
	}
	
	@Override 
	public void OnBack(){
		// An empty function list marks the direct-query mode set in OnReady, so Back closes the
		// screen.
		if(_functions.size() == 0)
			_activity.finish();
		else
			super.OnBack();
	}
	
	@Override 
	public void OnExit(){
		super.OnExit();
	}

	
	private static String encode(String value) {
		return Cmf.encode(value);
	}

	/**
	 * Checks levels from most to least specific and returns the first non-empty value. With
	 * sub_class_code empty and cls_code "12", the result is "12"; if all four are empty, the
	 * result is the empty dep_code value.
	 */
	public String getXCode() {
		
		String result = "";
		
		for(String field: "sub_class_code,cls_code,lin_code,dep_code".split(",", -1)) {
			
			result = get(field);
			if(result.length() > 0) break;
		}
		return result;
	}
}
