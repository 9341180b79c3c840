/*
 * Records one product entry at a time: a scanned code is looked up through the screen's query to
 * fill the form. Save posts the form to the _save query, then clears it and returns to the scan
 * field. Save first repeats the lookup when itm_name is empty and stops if validation fails.
 */
package kr.co.brararen.knterm.biz;

import android.content.Context;

import kr.co.brararen.knterm.Ajax;
import kr.co.brararen.knterm.BizView;
import kr.co.brararen.knterm.Cmf;
import kr.co.brararen.knterm.ResultSet;

public class SingleEntry extends BizView {
		
	public SingleEntry (Context context){ super(context); }

	@Override
	public void OnReady() {
		super.OnReady();
		set("dates", Cmf.getWeekDay(0));
		// OnChange is fired by hand so the preset dates value is handled like an edited one.
		OnChange("dates");
	}
	
	@Override 
	public void OnChange(final String id){
		super.OnChange(id);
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
		
		if(key.equals("저장")) {
			
			// An empty itm_name means no item has been looked up yet, so the scan is repeated
			// instead of saving.
			if(get("itm_name").length() == 0) {
				OnScan(get("scan_code"));
				return false;
			}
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
					// A successful save clears the form before refocusing scan_code; on a null
					// result the entered values stay.
					clear();
					focus("scan_code");
					Cmf.toast(_activity._title + " 저장 완료되었습니다");
				}
					
			}).execute("query/" + _program_group + "/" + _program_id + "_save.sql", getPost());
		}
		else if(key.equals("ENTER")) {
			if(isFocused("scan_code"))
				OnScan(get("scan_code"));
			else {
				// When next() returns false, ENTER falls through to the save key.
				if(!next())
					OnKey("저장");
			}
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
		super.OnBack();
	}
	
	@Override 
	public void OnExit(){
		super.OnExit();
	}
	
}
