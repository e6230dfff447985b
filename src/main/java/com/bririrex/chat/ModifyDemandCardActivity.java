/*
 * Builds an edit form for one card and writes the edited values back into the card's JSON.
 * initView parses the descriptor array and the card data from the intent and adds one row per
 * descriptor, in order, to the attrs layout. Date and datetime rows open a wheel dialog that
 * writes the picked time into the row's text; other rows are plain text boxes. When the OK button
 * is pressed, updateData copies each row's text into the matching data element, and the activity
 * then returns the data string and the caller's index.
 */
package com.bririrex.chat;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririrex.data.JsonUtils;
import com.bririrex.data.extra.TimeUtils;
import com.bririrex.qinmi.BaseActivity;
import com.bririrex.qinmi.R;
import com.bririrex.views.CustomToast;
import com.bririrex.views.DateWheel;
import com.bririrex.views.DatetimeWheel;

import java.util.Locale;

/**
 * Edits the values of one card. Expects a JSON array of attribute descriptors under EXTRA_ATTRS
 * and the card's attributes, each holding its current value under "value", under EXTRA_DATA. On
 * success it returns the updated data together with the EXTRA_INDEX it was given.
 */
public class ModifyDemandCardActivity extends BaseActivity implements View.OnClickListener {
	public static final String EXTRA_ATTRS = "attrs";
	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_SERVICE_NAME = "service_name";
	public static final String EXTRA_INDEX = "index";
	
	/**
	 * Descriptor array: element i describes row i of the attrs layout and element i of dataJson.
	 */
	Object attrsJson;
	/**
	 * Edited in place by updateData and sent back as a string in the result.
	 */
	Object dataJson;
	/**
	 * Shared by every date row's dialog; it holds the last time the open wheel reported and is
	 * read when that dialog's positive button is pressed.
	 */
	long tempTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	
	void initView() {
		setContentView(R.layout.activity_modify_demand_card);
		findViewById(R.id.ok_btn).setOnClickListener(this);
		
		// Parse returns null for a missing extra or bad JSON, and length(null) is 0, so no rows
		// are built in that case.
		attrsJson = JsonUtils.Parse(getIntent().getStringExtra(EXTRA_ATTRS));
		dataJson = JsonUtils.Parse(getIntent().getStringExtra(EXTRA_DATA));
		
		LinearLayout ll = (LinearLayout)findViewById(R.id.attrs_layout);
		// Rows are appended in descriptor order, so child index i matches descriptor i; updateData
		// relies on this.
		for (int i = 0; i < JsonUtils.length(attrsJson); i++) {
			ll.addView(generateItemView(JsonUtils.getObject(attrsJson, i), dataJson));
		}
		
		TextView nameTextView = (TextView)findViewById(R.id.service_name_tv);
		nameTextView.setText(getIntent().getStringExtra(EXTRA_SERVICE_NAME));
	}
	
	/**
	 * Walks the rows in descriptor order and stops at the first blank one, showing a toast with
	 * that attribute's name and returning false; elements before it have already been written.
	 * Otherwise every data element i gets row i's value under "value" and it returns true.
	 */
	public boolean updateData() {
		LinearLayout ll = (LinearLayout)findViewById(R.id.attrs_layout);
		for (int i = 0; i < JsonUtils.length(attrsJson); i++) {
			View view = ll.getChildAt(i);
			Object attr = JsonUtils.getObject(attrsJson, i);
			// The TextView cast fits both row kinds because EditText extends TextView; the lookup
			// is scoped to this row, so the same id in every row does not clash.
			TextView editText = (TextView)view.findViewById(R.id.item_value);
			String text = editText.getText().toString();
			if (TextUtils.isEmpty(text)) {
				CustomToast.showToast("请将" + JsonUtils.getString(attr, "name", "") + "填写完整", false, false);
				return false;
			}
			// A card's attribute holds its value under "value", typed as setValue types it.
			Object typed = DataTypeUtils.setValue(JsonUtils.New(false), attr, text);
			// setValue fills a fresh object under the descriptor's "key" and that entry is read
			// back out; if it is null, setObject removes "value", and if element i is not a
			// JSONObject nothing is written.
			JsonUtils.setObject(JsonUtils.getObject(dataJson, i), "value", JsonUtils.getObject(typed, JsonUtils.getString(attr, "key", "")));
		}
		
		return true;
	}
	
	View generateItemView(Object attrs, Object json) {
		LinearLayout ll = new LinearLayout(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(lp);
		// Both children use width 0, so the name's weight 1 and the value's weight 4 give them 1/5
		// and 4/5 of the row width.
		ll.setWeightSum(5);
		
		TextView nameTextView = new TextView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.weight = 1;
		nameTextView.setId(R.id.item_name);
		nameTextView.setText(JsonUtils.getString(attrs, "name", ""));
		nameTextView.setLayoutParams(params);
		ll.addView(nameTextView);
		
		final String dataType = JsonUtils.getString(attrs, "dataType", "");
		// Date kinds get a read-only TextView that opens a picker; every other kind gets an
		// EditText.
		if (dataType.equals("date") || dataType.equals("datetime")) {
			final TextView tv = new TextView(this);
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			params1.weight = 4;
			tv.setId(R.id.item_value);
			tv.setLayoutParams(params1);
			tv.setText(DataTypeUtils.getFormattedText(attrs));
			tv.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
					if (dataType.equals("datetime")) {
						DatetimeWheel datetimeWheel = new DatetimeWheel(v.getContext());
						datetimeWheel.setOnDatetimeChangeListener(new DatetimeWheel.OnDatetimeChangeListener() {
							
							@Override
							public void onDatetimeChange(long timestamp) {
								tempTime = timestamp;
							}
						});
						// The current text is parsed with the same pattern the positive button
						// writes, so the wheel opens at the shown time.
						datetimeWheel.setInitTime(TimeUtils.dateStringToTimestamp(tv.getText().toString(), "yyyy年MM月dd日 HH:mm"));
						alert.setView(datetimeWheel);
						alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								tv.setText(TimeUtils.timestampToDateString(tempTime, "yyyy年MM月dd日 HH:mm"));
							}
						});
						alert.setNegativeButton("取消", null);
						alert.show();
					} else {
						DateWheel dateWheel = new DateWheel(v.getContext());
						dateWheel.setOnDateChangeListener(new DateWheel.OnDateChangeListener() {
							
							@Override
							public void onDateChange(DateWheel dateWheel, int year, int month, int day) {
								// Month and day are zero-padded to two digits (month 3 becomes
								// "03") so the string matches the pattern it is parsed with.
								tempTime = TimeUtils.dateStringToTimestamp(String.format(Locale.getDefault(),"%d年%02d月%02d日", year, month, day), "yyyy年MM月dd日");
							}
						});
						dateWheel.setInitTime(TimeUtils.dateStringToTimestamp(tv.getText().toString(), "yyyy年MM月dd日"));
						alert.setView(dateWheel);
						alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								tv.setText(TimeUtils.timestampToDateString(tempTime, "yyyy年MM月dd日"));
							}
						});
						alert.setNegativeButton("取消", null);
						alert.show();
					}
				}
			});
			ll.addView(tv);
		} else {
			EditText et = new EditText(this);
			LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
			params1.weight = 4;
			et.setId(R.id.item_value);
			et.setLayoutParams(params1);
			// "string" keeps free text input, "float" allows a decimal point, and any other type
			// accepts digits only.
			if (!dataType.equals("string")) {
				if (dataType.equals("float"))
					et.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_CLASS_NUMBER);
				else
					et.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			et.setHint(R.string.please_makeup);
			// 0xffff0000 is opaque red in ARGB, so the hint on an empty box shows in red.
			et.setHintTextColor(0xffff0000);
			et.setText(DataTypeUtils.getFormattedText(attrs));
			ll.addView(et);
		}
		
		return ll;
	}

	@Override
	public void onClick(View v) {
		// The result is set and the activity closed only when every row has a value; otherwise the
		// form stays open.
		if (updateData()) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DATA, dataJson.toString());
			// Echoes the caller's index (0 if none was passed) so the caller knows which card the
			// data belongs to.
			intent.putExtra(EXTRA_INDEX, getIntent().getIntExtra(EXTRA_INDEX, 0));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

}
