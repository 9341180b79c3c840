/*
 * Drives a label screen: a scanned product code is looked up through the screen's SQL query to
 * fill the form. The print key then renders a JSON layout with the current controls, and the save
 * key posts the form to the matching _save query. Print and save both need a looked-up item and
 * passing validation first, and the printer is closed on exit.
 */
package kr.co.brararen.knterm.biz;

import android.content.Context;

import java.util.ArrayList;

import kr.co.brararen.knterm.Ajax;
import kr.co.brararen.knterm.BizView;
import kr.co.brararen.knterm.Cmf;
import kr.co.brararen.knterm.Printer;
import kr.co.brararen.knterm.ResultSet;

import org.json.JSONObject;

public class LabelPrint extends BizView {
		
	public LabelPrint (Context context){ super(context); }
	
	@Override
	public void initView() {
		super.initView();
	}
	
	@Override
	public void OnReady() {
		super.OnReady();
		// The function list is replaced with print and save, in that order.
		_functions = new ArrayList<String>() {{
			add("출력");
			add("저장");
		}};
	}
	
	@Override 
	public void OnScan(final String code){
		super.OnScan(code);
		
		if(code.length() == 0) {
			Cmf.toast("상품코드를 입력해주세요.");
			return;
		}
		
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
				
				// If set accepts the rows, focus moves on from scan_code; otherwise the not-found
				// message is shown.
				if(set(result))
					next("scan_code");
				else
					Cmf.toast("조회된 내역이 없습니다");
				
			}
		}).execute("query/" + _program_group + "/" + _program_id + ".sql", getPost());
	}

	@Override 
	public void OnFocus(String id){
		super.OnFocus(id);
	}

	@Override 
	public void OnItemSelected(int idx){
		super.OnItemSelected(idx);
		next("scan_code");
	}

	@Override 
	public boolean OnKey(String key){
		if(!super.OnKey(key)) return false;
		if(key.equals("종료")) _activity.finish();
		else if(key.equals("저장")) {
			// An empty itm_name means no item has been looked up yet, so the scan is repeated
			// instead of saving.
			if(get("itm_name").length() == 0) {
				OnScan(get("scan_code"));
				return false;
			}
			else if(!validate())	// 컨트롤체크
				return false;
			
			else if(get("remarks").length() > 0) {
				// A non-empty remarks value blocks the save and is itself shown as the reason.
				Cmf.toast(get("remarks"));		
				return false;
			}
			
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
					// Unlike SingleEntry, the form is not cleared after saving; only focus returns
					// to scan_code.
					focus("scan_code");
					Cmf.toast(_activity._title + " 저장 완료되었습니다");
				}
				
			}).execute("query/" + _program_group + "/" + _program_id + "_save.sql", getPost());
			
		}
		else if(key.equals("ENTER")) {
			// Off the scan field, ENTER acts as the print key through a recursive OnKey call.
			if(isFocused("scan_code"))
				OnScan(get("scan_code"));
			else
				OnKey("출력");
		}
		else if(key.equals("출력")) {
			if(get("itm_name").length() == 0) {
				OnScan(get("scan_code"));
				return false;
			}
			if(!validate())	// 컨트롤체크
				return false;
			try {
				// Any failure while loading or printing the layout is shown as a toast rather than
				// thrown.
				JSONObject jsn = (JSONObject) Ajax.jsn("layout/" + _program_group + "/" + _program_id + ".jsn", _db);
				Printer.printJSN(jsn, _controls);
			} catch (Exception e) {
				Cmf.toast(e.toString());
			}
		}
		return true;
	}
	
	@Override
	public void OnActivate(){
		super.OnActivate();
	}
	
	@Override 
	public void OnBack(){
		super.OnBack();
	}
	
	@Override 
	public void OnExit(){
		Printer.close();
		super.OnExit();
	}
	
}
