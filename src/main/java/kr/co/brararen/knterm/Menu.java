/*
 * Shows a two-pane launcher: the left pane lists menu groups and the right pane lists the programs
 * of the selected group, each program starting its activity by class name when tapped. OnReady
 * sets the logo from a cached PNG or downloads and caches it, then runs an Ajax call. That call's
 * start step refills Cmf._codes from the server, and its finish step may replace the default menus
 * map with server rows before both panes are built. The shared _selected and _loaded fields carry
 * highlight and animation state across clicks.
 */
package kr.co.brararen.knterm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class Menu extends BizView {
	/**
	 * Group button currently highlighted; also the button clicked automatically once the left pane
	 * is built.
	 */
	public Control _selected = null;
	/**
	 * False until the first group click has filled the right pane, so that first fill skips the
	 * fade-out/fade-in.
	 */
	public boolean _loaded = false;

	/**
	 * Default group-to-program map, used as is unless the server returns menu rows; inner values
	 * are fully qualified class names.
	 */
	public LinkedHashMap<String, LinkedHashMap<String, String>> menus = new LinkedHashMap<String, LinkedHashMap<String, String>>() {{
		put("상품", new LinkedHashMap<String, String>() {{
			put("상품조회",  "kr.co.brararen.knterm.biz.item.ItemInquire");
			put("쇼카드",    "kr.co.brararen.knterm.biz.item.ShowCard");
		}});
		put("발주", new LinkedHashMap<String, String>() {{
			put("발주등록",    "kr.co.brararen.knterm.biz.order.OrderEntry");
			put("발주조회", "kr.co.brararen.knterm.biz.order.OrderInquire");
		}});
		put("매입", new LinkedHashMap<String, String>() {{
			put("무발주매입",  "kr.co.brararen.knterm.biz.purchase.PurchaseNonOrdered");
			put("발주분매입", "kr.co.brararen.knterm.biz.purchase.PurchaseOrdered");
		}});
		put("재고", new LinkedHashMap<String, String>() {{
			put("재고실사",   "kr.co.brararen.knterm.biz.inventory.InventoryCheck");
			put("점간이동",   "kr.co.brararen.knterm.biz.inventory.InventoryTransfer");
		}});
		put("매출", new LinkedHashMap<String, String>() {{
			put("시간대별 매출조회",   "kr.co.brararen.knterm.biz.sales.SalesByTime");
			put("분류별 매출조회",   "kr.co.brararen.knterm.biz.sales.SalesByGroup");
			put("점별 매출조회",   "kr.co.brararen.knterm.biz.sales.SalesByStore");
			put("단협별 매출조회",   "kr.co.brararen.knterm.biz.sales.SalesByUnion");
			put("상품별 매출조회",   "kr.co.brararen.knterm.biz.sales.SalesByGoods");
			put("담당별 매출조회",   "kr.co.brararen.knterm.biz.sales.SalesByManager");
			put("이익 매출조회",   "kr.co.brararen.knterm.biz.sales.SalesByProfit");
		}});
	}};
	
	public Menu(Context context) { super(context); }

	@Override
	public void initView() { super.initView(); }

	@Override
	public void OnReady() {
        super.OnReady();

        _functions = new ArrayList<String>() {{
            add("종료");
        }};

        // The logo is cached in app-private storage so the download happens only while this file
        // is missing.
        String logopath = _activity.getFilesDir().getPath() + "/main.png";
        File file = new File(logopath);
        if(file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(logopath);
            ImageView control = findViewById(R.id.imageView);
            control.setImageBitmap(bitmap);
        } else {
            new LoadImage(new LoadImage.Listener() {
                @Override
                public void onFinished(Bitmap bitmap) {
                    // A failed download leaves the image view unchanged and caches nothing.
                    if(bitmap == null) return;
                    Cmf.saveBitmaptoPNG(bitmap, logopath);
                    ImageView control = findViewById(R.id.imageView);
                    control.setImageBitmap(bitmap);
                }
            }).execute("http://" + Cmf.gets("server_address") + "/main.png");
        }

		new Ajax(new Ajax.Listener() {
			@Override
			public Object onStart(String... args) {
				// Cleared first so each load rebuilds the code table from scratch; rows are
				// bucketed by code_id, keeping server order within each bucket.
				Cmf._codes.clear();
				String result = Cmf.ajax(Cmf.getServerUrl(), "&xdeviceno=" + Cmf.encode(Cmf._device_no) + "&xstrcode=" + Cmf.encode(Cmf._str_code) + "&id=" + Cmf.encode(Cmf._id) + "&pwd=" + Cmf.encode(Cmf._pwd) + "&query=query/common/codes.sql");
				ResultSet codes = Ajax.parseJson(result);
				// An unparsable response leaves Cmf._codes empty.
				if(codes == null) return null;
				for(LinkedHashMap<String, String> code : codes) {
					if(!Cmf._codes.containsKey(code.get("code_id"))) Cmf._codes.put(code.get("code_id"), new ResultSet());
					Cmf._codes.get(code.get("code_id")).add(code);
				}
				return null;
			}

			@Override
			public void onFinished(Object obj, String message) {
				ResultSet result = (ResultSet) obj;
				if (result == null) {
					Cmf.toast(message);
					return;
				}
				LinkedHashMap<String, String> groups = new LinkedHashMap<>();

				// Rows without a group_id define a menu group; the others are programs within that group
				if (result.size() > 0) {
					// An empty result keeps the default map; any rows replace it entirely.
					menus.clear();
					for (LinkedHashMap<String, String> row : result) {
						String group_id = row.get("group_id");
						String program_id = row.get("program_id");
						String program_name = row.get("program_name");
						// A program row's group_id must match the program_id of a group row
						// earlier in the result, because the group name is looked up in groups;
						// e.g. group row (program_id "sales") followed by program row (group_id
						// "sales", program_id "SalesByTime") maps to class
						// ...biz.sales.SalesByTime.
						if (group_id.length() == 0) {
							groups.put(program_id, program_name);
							menus.put(program_name, new LinkedHashMap<>());
						} else {
							menus.get(groups.get(group_id)).put(program_name, "kr.co.brararen.knterm.biz." + group_id + "." + program_id);
						}
					}
				}

				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
				param.bottomMargin = Cmf.convertDpToPixel(2);
				LinearLayout left = findViewById(R.id.left_menu);
				// Pane starts transparent and fades in once all group buttons are added.
				left.setAlpha(0);
				left.removeAllViews();

				for (java.util.Map.Entry<String, LinkedHashMap<String, String>> entry : menus.entrySet()) {
					Control btn = new Control(_activity);
					btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
					btn.setMaxLines(1);
					btn.setFocusable(false);
					btn.setCursorVisible(false);
					btn.setBackgroundResource(R.drawable.function0);
					btn.setPadding(40, 0, 0, 0);
					btn.setTextColor(getResources().getColor(R.color.fn_text));
					btn.setTextSize(Cmf._font_size);
					btn.setText(entry.getKey());
					btn.name = entry.getKey();
					// A blank group name yields a disabled placeholder button with no click
					// handler.
					if (btn.name.trim().length() == 0) {
						btn.setBackgroundResource(R.drawable.disabled);
						btn.setPadding(40, 0, 0, 0);
						btn.setEnabled(false);
					} else {
						btn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Control control = (Control) v;
								// Group buttons are named with their group key, so OnAction only
								// takes over if that key contains the biz package prefix.
								if(OnAction(control)) return;

								if (_selected != null) {
									_selected.setBackgroundResource(R.drawable.function0);
									_selected.setPadding(40, 0, 0, 0);
								}
								_selected = control;
								_selected.setBackgroundResource(R.drawable.function_selected);
								_selected.setPadding(40, 0, 0, 0);

								LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
								param.bottomMargin = Cmf.convertDpToPixel(2);
								LinearLayout right = findViewById(R.id.right_menu);
								if(_loaded) right.setAlpha(0);
								right.removeAllViews();
								// Programs are found by the button text, which equals the group
								// key used to build it.
								for (java.util.Map.Entry<String, String> entry : menus.get(control.getText().toString()).entrySet()) {
									Control btn = new Control(_activity);
									btn.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
									btn.setMaxLines(1);
									btn.setFocusable(false);
									btn.setCursorVisible(false);
									btn.setBackgroundResource(R.drawable.function);
									btn.setPadding(40, 0, 0, 0);
									btn.setTextColor(getResources().getColor(R.color.fn_text));
									btn.setTextSize(Cmf._font_size);
									btn.setText(entry.getKey());
									btn.name = entry.getValue();
									btn.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											Control control = (Control) v;
											// Program buttons are named with their class path, so
											// OnAction normally starts the activity here; the
											// isClass branch handles names without the biz prefix.
											if(OnAction(control)) return;

											if (Cmf.isClass(control.name)) {
												Cmf.startActivity(getContext(), control.getText().toString(), control.name, control.name, true);
											}
										}
									});
									right.addView(btn, param);
								}
								if(_loaded) right.animate().alpha(1F);
								_loaded = true;
							}
						});
					}
					left.addView(btn, param);
					// Only the first added button becomes the default selection, so the first
					// group opens automatically.
					if (_selected == null) _selected = btn;
				}
				left.animate().alpha(1F);
				_selected.performClick();
			}
		}).execute("common/menu.sql", "");

	}

	@Override
	public void OnScan(String code) { super.OnScan(code); }

	@Override
	public void OnFocus(String id) {
		super.OnFocus(id);
	}

	@Override
	public boolean OnKey(String key) {
		// Keys the base class rejects are reported unhandled; otherwise the function label added
		// in OnReady closes the activity.
		if (!super.OnKey(key)) return false;
		switch (key) {
			case "종료":
				_activity.finish();
				break;
		}
		return true;
	}

	public boolean OnAction(Control control) {
		// Any name containing the biz package prefix is treated as a launchable class, opened with
		// the button text as title.
		if (control.name.indexOf("kr.co.brararen.knterm.biz") < 0) return false;

		Cmf.startActivity(getContext(), control.getText().toString(), control.name, control.name, true);
		return true;
	}
}
