/*
 * Screen for adding or editing a memorial day. create builds the form: with no "id" extra it fills
 * defaults (today's date and all three reminder boxes checked); otherwise it fills the fields from
 * the intent extras. The date picker and its listener share the dateAndTime calendar and write the
 * chosen day into tv_date as yyyy-MM-dd. The radio group keeps atype and the lunar box consistent.
 * submit_data validates the fields in order and, if all pass, posts them to the server; databand
 * then reports a positive result through start_activity_set_result.
 */
package com.zalverex.ui;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalverex.common.Base;
import com.zalverex.common.BaseActivity;
import com.zalverex.common.Json;
import com.zalverex.common.MyApp;
import com.zalverex.common.PclickListener;
import com.zalverex.widget.CheckBoxImage;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class MemorialDayInfoActivity extends BaseActivity
{
	/**
	 * 0 means a new record; a nonzero value comes from the "id" extra, selects edit mode and is
	 * sent as aid.
	 */
	private int aid = 0;
	/**
	 * 1 by default, 2 while radio_2 is selected; sent to the server as atype and matches the y_m
	 * extra read in edit mode.
	 */
	private int atype = 1;
	private EditText et_name;
	private EditText et_desc;
	private TextView tv_date;
	private CheckBoxImage check_box_lunar;
	private CheckBoxImage tip_time_1;
	private CheckBoxImage tip_time_2;
	private CheckBoxImage tip_time_3;

	@Override public void create()
	{
		if (!is_login()) return;
		layout(R.layout.memorial_day_info);

		//设置标题、绑定底部按钮
		set_text(R.id.title , "添加纪念日");
		set_text(R.id.action_title , "提交");
		onclick(R.id.action , "submit_data");

		// A missing "id" extra reads as 0 and selects add mode below.
		aid = intent.num("id" , 0);
		et_name = (EditText) findViewById(R.id.et_name);
		et_desc = (EditText) findViewById(R.id.et_desc);
		RadioGroup radio_but_type = (RadioGroup) findViewById(R.id.radio_but_type);
		radio_but_type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override public void onCheckedChanged(RadioGroup group , int checked_id)
			{
				if (checked_id == R.id.radio_1)
				{
					atype = 1;
				}
				else if (checked_id == R.id.radio_2)
				{
					atype = 2;
					// Per the toast, the radio_2 mode does not support lunar dates, so selecting
					// it unchecks an already checked lunar box.
					if (check_box_lunar.checked())
					{
						check_box_lunar.toggle();
						MyApp.toast("按月时暂不支持农历！");
					}
				}
			}
		});

		//日期选择相关
		tv_date = (TextView) findViewById(R.id.tv_date);
		tv_date.setOnClickListener(new View.OnClickListener() { @Override
									   public void onClick(View v)
										{
											// The dialog opens at whatever dateAndTime holds:
											// today, the date loaded in edit mode, or the last
											// pick.
											new CustomDatePickerDialog(context , date_listener  , dateAndTime.get(Calendar.YEAR), dateAndTime.get(Calendar.MONTH), dateAndTime.get(Calendar.DAY_OF_MONTH)).show();
										}
									});

		check_box_lunar = (CheckBoxImage) find(R.id.check_box_lunar);
		onclick(R.id.layout_lunar , new PclickListener (){ @Override public void onclick() { check_box_lunar.toggle(); } });

		tip_time_1 = (CheckBoxImage) find(R.id.check_tip_time_1);
		onclick(R.id.layout_tip_time_1 , new PclickListener (){ @Override public void onclick() { tip_time_1.toggle(); } });

		tip_time_2 = (CheckBoxImage) find(R.id.check_tip_time_2);
		onclick(R.id.layout_tip_time_2 , new PclickListener (){ @Override public void onclick() { tip_time_2.toggle(); } });

		tip_time_3 = (CheckBoxImage) find(R.id.check_tip_time_3);
		onclick(R.id.layout_tip_time_3 , new PclickListener (){ @Override public void onclick() { tip_time_3.toggle(); } });

		if (aid == 0)
		{
			tv_date.setText(Base.get_date_str("yyyy-MM-dd" , dateAndTime.getTime()));
			tip_time_1.check();
			tip_time_2.check();
			tip_time_3.check();
		}
		else
		{
			set_text(et_name , intent.str("title"));
			set_text(et_desc , intent.str("desc"));
			// The date is parsed into the calendar only when it has three dash-separated parts;
			// otherwise the picker still opens at today, while the label shows the raw string.
			if (intent.str("date").split("-").length == 3)
				dateAndTime.setTime(Base.to_date_short(intent.str("date")));
			set_text(tv_date , intent.str("date"));

			// setChecked fires the group listener, which sets atype to 2.
			if (intent.num("y_m") == 2) ((RadioButton) this.findViewById(R.id.radio_2)).setChecked(true);

			if (intent.num("is_lunar") == 1) check_box_lunar.check();

			if (!Base.isEmpty(intent.str("tip_time")))
			{
				// Maps server codes to boxes: "3" to box 1, "1" to box 2, "0" to box 3, the same
				// mapping submit_data uses. Unknown codes are ignored.
				String[] times = intent.str("tip_time").split(",");
				for(String str : times)
				{
					if (str.equals("3")) tip_time_1.check();
					else if (str.equals("1")) tip_time_2.check();
					else if (str.equals("0")) tip_time_3.check();
				}
			}
		}

	}

	public void submit_data()
	{
		// Checks run in order: empty name, name over 20 chars, empty description, description over
		// 200 chars, malformed date. The first failure shows a toast and nothing is sent.
		if (Base.isEmpty(et_name.getText().toString()))
		{
			MyApp.toast("纪念日名称不能为空");
			set_focus(R.id.et_name);
		}
		else if (et_name.getText().toString().length() > 20)
		{
			MyApp.toast("纪念日名称不能超过20个字符");
			set_focus(R.id.et_name);
		}
		else if (Base.isEmpty(et_desc.getText().toString()))
		{
			MyApp.toast("纪念日描述不能为空");
			set_focus(R.id.et_desc);
		}
		else if (et_desc.getText().toString().length() > 200)
		{
			MyApp.toast("纪念日描述不能超过200个字符");
			set_focus(R.id.et_desc);
		}
		else if (tv_date.getText().toString().split("-").length != 3)
		{
			MyApp.toast("请选择纪念日日期");
		}
		else
		{
			// Codes are appended with a leading comma; with boxes 1 and 3 checked this gives
			// ",3,0", and with none checked it stays empty.
			String tip_time = "";
			if (tip_time_1.checked()) tip_time = tip_time + ",3";
			if (tip_time_2.checked()) tip_time = tip_time + ",1";
			if (tip_time_3.checked()) tip_time = tip_time + ",0";
			// Same key the list screen passes to load_cache_data.
			cache_name = "user_memorial_day_list_" + MyApp.user.str("love_id");
			MyApp.dialog(context , "正在提交中..", false);
			// Parameters go as "key:value" strings; aid is 0 for a new record or the edited id.
			this.submit_server_data("/m/anniversary.aspx" ,
					"exec:2" ,
					"aid:" + aid ,
					"atype:"+ atype ,
					"tdate:"+ tv_date.getText() ,
					"atitle:"+ et_name.getText() ,
					"abody:"+ et_desc.getText() ,
					"tip_time:"+ tip_time ,
					"is_lunar:"+ (check_box_lunar.checked() ? "1" : "0")
			);
		}
	}

	@Override public void databand(Json json)
	{
		// The response content is ignored; any reply counts as success.
		start_activity_set_result(true , null);
	}

	/**
	 * Shared state: read when the picker opens, written by date_listener.
	 */
	Calendar dateAndTime=Calendar.getInstance(Locale.CHINA);
	DateFormat fmtDateAndTime    = DateFormat.getDateTimeInstance();

	DatePickerDialog.OnDateSetListener date_listener=new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view , int year , int monthOfYear ,
							  int dayOfMonth)
		{
			// DatePicker months are zero-based like Calendar.MONTH, so they pass straight through.
			dateAndTime.set(Calendar.YEAR , year);
			dateAndTime.set(Calendar.MONTH , monthOfYear);
			dateAndTime.set(Calendar.DAY_OF_MONTH , dayOfMonth);
			tv_date.setText(Base.get_date_str("yyyy-MM-dd" , dateAndTime.getTime()));
		}
	};

	public class CustomDatePickerDialog extends DatePickerDialog
	{
		public CustomDatePickerDialog(Context context , int theme , OnDateSetListener callBack , int year , int monthOfYear , int dayOfMonth)
		{
			super(context,theme,callBack,year,monthOfYear,dayOfMonth);
		}

		public CustomDatePickerDialog(Context context , OnDateSetListener callBack , int year , int monthOfYear , int dayOfMonth)
		{
			super(context,callBack,year,monthOfYear,dayOfMonth);
			// The dialog is its own click listener for the positive button, and that is how the
			// picked date reaches the listener. The cancel button has no listener, so it only
			// dismisses the dialog.
			this.setButton("选择", this);
			this.setButton2("取消", (DialogInterface.OnClickListener) null);
		}

	}
}
