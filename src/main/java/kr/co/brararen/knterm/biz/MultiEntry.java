/*
 * Collects product entries one at a time and later sends them as one batch. A scan looks up the
 * item and save stores the current entry. The query key shows the stored entries in a multi-select
 * list with an editable qty column, and saving while it is shown writes back only rows flagged
 * modified. Send posts the list through the _pre, _save and _prc queries in that order and, on
 * success, deletes the stored rows and closes the screen.
 */
package kr.co.brararen.knterm.biz;

import android.content.Context;
import android.content.DialogInterface;

import java.util.LinkedHashMap;

import kr.co.brararen.knterm.Ajax;
import kr.co.brararen.knterm.BizList;
import kr.co.brararen.knterm.BizView;
import kr.co.brararen.knterm.Cmf;
import kr.co.brararen.knterm.ResultSet;

public class MultiEntry extends BizView {
		
	public MultiEntry (Context context){ super(context); }

	@Override
	public void OnReady() {
		super.OnReady();
		set("dates", Cmf.getWeekDay(0));
		// OnChange is fired by hand so the preset dates value gets the same handling as an edited
		// one.
		OnChange("dates");
	}

	@Override
	public void initView() {
		super.initView();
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
				// onStart returns the rows from select() when there are any, and null when it is
				// empty.
				ResultSet data = select();
				
				if(data.size() > 0) 
					return data;
				else
					return null;
			
			}

			@Override
			public void onFinished(Object data, String message) {
				ResultSet result = (ResultSet) data;
				
				if(result == null) {
					Cmf.toast(message);
					return;
				}
				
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
	}

	@Override 
	public boolean OnKey(String key){
		if(!super.OnKey(key)) return false;
		if(key.equals("ENTER")) {
			if(isFocused("scan_code"))
				OnScan(get("scan_code"));
			else {
				// When next() returns false, ENTER falls through to the save key.
				if(!next())
					OnKey("저장");
			}
		}
		else if(key.equals("조회")) {
			_list._noFooter = false;
			_list.setSelectable(BizList.MULTI_SELECT);
			_list.setEditables("qty");
			// show() returning 0 leads to the message that nothing is stored.
			if(_list.show() == 0)
				Cmf.toast("저장된 데이터가 없습니다.");
		}
		else if(key.equals("저장")) {
			if(_list._isShown){
				// Rows are saved by index only when they carry the modified flag, which is removed
				// after each success so a retry skips them. The first failure stops the loop and
				// shows Cmf._lastMessage, leaving the list open and the form uncleared.
				for(int i=0;i<_list._datas.size();i++){
					LinkedHashMap<String, String> data = _list._datas.get(i);
					
					if(data.containsKey("modified")){
						if(save(i))
							data.remove("modified");
						else{
							Cmf.toast(Cmf._lastMessage);
							return false;
						}
					}
				}
				_list.hide();
			}
			else {
				// Without itm_code no item is loaded, so focus goes back to the scan field instead
				// of saving.
				if(get("itm_code").length() == 0) {
					focus("scan_code");
					Cmf.toast("상품을 스캔해주세요");
					return false;
				}
				else {
					if(!save())
						return false;
					focus("scan_code");
					Cmf.toast("저장되었습니다");
				}
			}
			// Reached only after a successful save on either path, because every failure has
			// already returned.
			clear();
		}
		else if(key.equals("삭제")){
			
			Cmf.confirm("전송이 완료되지 않은 " + _list._datas.size() + "건의\n" + _activity._title + "데이터가 존재합니다.\n모두 삭제 하시겠습니까?", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
					// The list is hidden and the form cleared only if delete() succeeds.
					if(delete()) {
						_list.hide();
						clear();
					}
				}
			}, null);
		}
		else if(key.equals("전송")){
			
			if(_list._datas.size() == 0) {
				Cmf.toast("전송할 데이터가 없습니다.");
				return false;
			}			
			
			Cmf.confirm(_list._datas.size() + "건의 " + _activity._title + "데이터를 전송합니다.", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) 
				{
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
							
							// A null result returns early, so the local rows are kept for another
							// send.
							_list.hide();
							delete();
							clear();
							Cmf.toast(_activity._title + " 저장 완료되었습니다");
							_activity.finish();
						}
						
					}).execute(
						"query/" + _program_group + "/" + _program_id + "_pre.sql", 
						"query=query/" + _program_group + "/" + _program_id + "_save.sql", 
						"query=query/" + _program_group + "/" + _program_id + "_prc.sql", 
						_list.getPost());
						
				}
			}, null);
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

	@Override
	public void clear() {
		super.clear();
	    // Focus returns to scan_code after clearing only while the on-screen keyboard is shown.
	    if (_keyboard._isShown) focus("scan_code");
	}
}
