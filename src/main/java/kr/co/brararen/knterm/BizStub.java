package kr.co.brararen.knterm;

import android.content.Intent;

public interface BizStub {
	/**
	 * Called to build the screen's views.
	 */
	void initView();

	void OnActivate();

	void OnResume();

	void OnPause();

	void OnExit();
	/**
	 * @param requestCode Activity를 호출할 때 전달한 코드입니다.
	 * @param resultCode Activity가 종료됐을 때의 결과코드입니다.
	 * @param intent Activity가 종료됐을 때의 값을 담은 intent입니다.
	 */
	void OnActivityResult(int requestCode, int resultCode, Intent intent);
	
	/**
	 * Receives each scanned barcode.
	 */
	void OnScan(String barcode);

	void OnReady();

	void OnChange(String key);

	void OnFocus(String key);

	void OnItemSelected(int position);

	/**
	 * Reports a list value change at index for the column header.
	 */
	boolean OnChangeList(int index, String value, String header);

	/**
	 * Handles a key press; the result tells whether it was consumed.
	 */
	boolean OnKey(String key);

	void OnBack();
}
