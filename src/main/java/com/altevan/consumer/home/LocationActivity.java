/*
 * Lets the user pick a location in one of three ways: from a history list loaded from a local
 * database, from input-tip suggestions fetched as the user types, or from a single device fix.
 * Whichever way is used, the code writes street, longitude and latitude into the "consumer" shared
 * preferences and then closes the screen. The suggestion and device-fix paths also delete and
 * reinsert the choice in the database on a background thread. Tapping the location text or the
 * header's search button hides the history list and shows the search box and the suggestion list
 * in its place.
 */
package com.altevan.consumer.home;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationClientOption.AMapLocationMode;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.Inputtips.InputtipsListener;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.altevan.consumer.R;
import com.altevan.consumer.adapter.HistoryLocationAdapter;
import com.altevan.consumer.adapter.PoiLocationAdapter;
import com.altevan.consumer.base.BaseActivity;
import com.altevan.consumer.db.LocationDb;
import com.altevan.consumer.entity.HistoryLocation;
import com.altevan.consumer.entity.PoiLocation;
import com.altevan.consumer.util.Constant;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity is its own listener for clicks, location results, text edits and input-tip
 * responses, so each of those callbacks runs on this one instance and shares its fields.
 */
public class LocationActivity extends BaseActivity implements
		OnClickListener, AMapLocationListener, TextWatcher, InputtipsListener {
	private TextView tvLocation;
	private TextView tvLabel;
	private LinearLayout llSearch;
	private Button btnSearch;
	private Button llBtnSearch;
	private LinearLayout llLocation;
	private EditText etLocation;
	private ListView lvLocation;
	private HistoryLocationAdapter adapter;
	/**
	 * Backs the history adapter. Because of the header row, list index i is shown at ListView
	 * position i + 1.
	 */
	private List<HistoryLocation> list = new ArrayList<HistoryLocation>();
	private SharedPreferences sp;
	private AMapLocationClient locationClient = null;
	private AMapLocationClientOption locationOption = null;
	private GeocodeSearch geocoderSearch;
	private LocationDb db = null;
	private ListView lvPoiLocation;
	private PoiLocationAdapter poiAdapter;
	/**
	 * Backs the suggestion adapter. It is cleared and refilled on each input-tip response, and its
	 * first entry is what the ll_btn_search button picks.
	 */
	private List<PoiLocation> poiList = new ArrayList<PoiLocation>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_location);
		sp = getSharedPreferences("consumer", Activity.MODE_PRIVATE);
		geocoderSearch = new GeocodeSearch(this);
		tvLabel = (TextView) findViewById(R.id.tv_label);
		llSearch = (LinearLayout) findViewById(R.id.ll_search);
		etLocation = (EditText) findViewById(R.id.et_location);
		etLocation.addTextChangedListener(this);
		lvLocation = (ListView) findViewById(R.id.lv_location);
		View header = LayoutInflater.from(this).inflate(
				R.layout.activity_home_location_header, null);
		// The header is added before setAdapter, which older Android versions require for ListView
		// headers.
		lvLocation.addHeaderView(header);
		adapter = new HistoryLocationAdapter(this, list);
		lvLocation.setAdapter(adapter);
		lvLocation.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position 0 is the header row
				if (position < 1) {
					return;
				}
				// Subtracting 1 skips the header row: tapping position 3 selects list.get(2).
				HistoryLocation location = list.get(position - 1);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("street", location.getName());
				editor.putString("longitude", location.getLongitude());
				editor.putString("latitude", location.getLatitude());
				editor.commit();
				// MAIN_LOCATION_RESPONSE is set on every selection path, but only after commit() has
				// written the street and coordinates. The caller can therefore read the new values
				// as soon as it gets the result.
				setResult(Constant.MAIN_LOCATION_RESPONSE);
				finish();
			}
		});
		lvPoiLocation = (ListView) findViewById(R.id.lv_poi_location);
		poiAdapter = new PoiLocationAdapter(this, poiList);
		lvPoiLocation.setAdapter(poiAdapter);
		lvPoiLocation.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// This list has no header, so pos indexes poiList directly.
				final PoiLocation location = poiList.get(pos);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("street", location.getName());
				editor.putString("longitude", location.getLongitude());
				editor.putString("latitude", location.getLatitude());
				editor.commit();
				// Deleting by name before inserting leaves a single record per name. The work runs
				// off the UI thread, and finish() does not wait for it, so the write may complete
				// after the screen has closed.
				new Thread() {
					@Override
					public void run() {
						db.deleteLocationRecord(location.getName());
						db.insertLocation(location);
					}
				}.start();
				setResult(Constant.MAIN_LOCATION_RESPONSE);
				finish();
			}
		});
		// The search button lives inside the inflated header, so it has to be looked up there
		// rather than in the activity layout.
		btnSearch = (Button) header.findViewById(R.id.btn_search);
		btnSearch.setOnClickListener(this);
		llBtnSearch = (Button) findViewById(R.id.ll_btn_search);
		llBtnSearch.setOnClickListener(this);
		tvLocation = (TextView) findViewById(R.id.tv_location);
		tvLocation.setOnClickListener(this);
		llLocation = (LinearLayout) findViewById(R.id.ll_location);
		llLocation.setOnClickListener(this);
		// 初始化定位
		locationClient = new AMapLocationClient(this);
		locationOption = new AMapLocationClientOption();
		// Battery-saving mode, together with the options set in initOption, is applied to the
		// client by setLocationOption below, so that call has to come after both.
		locationOption.setLocationMode(AMapLocationMode.Battery_Saving);
		locationClient.setLocationListener(this);
		initOption();
		locationClient.setLocationOption(locationOption);
		db = new LocationDb(this);
		// The database read happens off the UI thread. Until it returns, the history list shows
		// only the header.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<HistoryLocation> records = db.selectLocationRecord();
				// the list backs the adapter, so it is only changed on the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						list.clear();
						list.addAll(records);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_btn_search:
			// Pressing search takes the first suggestion as the match. With no suggestions loaded,
			// for example before any text has been typed, the user only sees a toast.
			if (poiAdapter.getCount() != 0) {
				final PoiLocation location = poiList.get(0);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("street", location.getName());
				editor.putString("longitude", location.getLongitude());
				editor.putString("latitude", location.getLatitude());
				editor.commit();
				new Thread() {
					@Override
					public void run() {
						db.deleteLocationRecord(location.getName());
						db.insertLocation(location);
					}
				}.start();
				setResult(Constant.MAIN_LOCATION_RESPONSE);
				finish();
			} else {
				Toast.makeText(this, "对不起，找不到你所要去的地点", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		// Both search triggers behave the same: hide the history views, reveal the search box and
		// suggestions, then focus the field and open the soft keyboard.
		case R.id.tv_location:
			lvLocation.setVisibility(View.GONE);
			tvLabel.setVisibility(View.GONE);
			llSearch.setVisibility(View.VISIBLE);
			lvPoiLocation.setVisibility(View.VISIBLE);
			etLocation.setFocusable(true);
			etLocation.setFocusableInTouchMode(true);
			etLocation.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.showSoftInput(etLocation, 0);
			break;
		case R.id.btn_search:
			lvLocation.setVisibility(View.GONE);
			tvLabel.setVisibility(View.GONE);
			llSearch.setVisibility(View.VISIBLE);
			lvPoiLocation.setVisibility(View.VISIBLE);
			etLocation.setFocusable(true);
			etLocation.setFocusableInTouchMode(true);
			etLocation.requestFocus();
			InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm1.showSoftInput(etLocation, 0);
			break;
		case R.id.ll_location:
			// The request is asynchronous. Its result arrives in onLocationChanged, which may
			// close the screen.
			locationClient.startLocation();
			break;
		default:
			break;
		}
	}

	/**
	 * A one-shot fix that includes address data and has caching disabled, so each tap on
	 * ll_location asks for a fresh position instead of a cached one.
	 */
	private void initOption() {
		locationOption.setOnceLocation(true);
		locationOption.setNeedAddress(true);
		locationOption.setLocationCacheEnable(false);
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the location client and clears the references, so the client is destroyed only
		// once even if this runs again.
		if (locationClient != null) {
			locationClient.onDestroy();
			locationClient = null;
			locationOption = null;
		}
	}

	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (null != aMapLocation) {
			// An error code of 0 means success. Any other code shows the SDK's detail text and
			// leaves the screen open, so the user can tap again.
			if (aMapLocation.getErrorCode() == 0) {
				SharedPreferences.Editor editor = sp.edit();
				final String strPoiName = aMapLocation.getPoiName();
				final String strLongitude = String.valueOf(aMapLocation
						.getLongitude());
				final String strLatitude = String.valueOf(aMapLocation
						.getLatitude());
				editor.putString("street", strPoiName);
				editor.putString("longitude", strLongitude);
				editor.putString("latitude", strLatitude);
				editor.commit();
				// The device fix is stored as a HistoryLocation named after the POI. It goes
				// through the same delete-then-insert as a chosen suggestion.
				final HistoryLocation location = new HistoryLocation();
				location.setName(strPoiName);
				location.setLongitude(strLongitude);
				location.setLatitude(strLatitude);
				new Thread() {
					@Override
					public void run() {
						db.deleteLocationRecord(strPoiName);
						db.insertLocation(location);
					}
				}.start();
				setResult(Constant.MAIN_LOCATION_RESPONSE);
				finish();
			} else {
				Toast.makeText(this, aMapLocation.getLocationDetail(),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Input is trimmed first. Typing only spaces gives an empty string, so no request is sent
		// and the previous suggestions stay on screen.
		String newText = s.toString().trim();
		if (!TextUtils.isEmpty(newText)) {
			// The query text is sent with the fixed city string as its second argument. The answer
			// comes back asynchronously in onGetInputtips.
			InputtipsQuery inputquery = new InputtipsQuery(newText, "天津");
			Inputtips inputTips = new Inputtips(LocationActivity.this,
					inputquery);
			inputTips.setInputtipsListener(this);
			inputTips.requestInputtipsAsyn();
		}
	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onGetInputtips(List<Tip> list, int rCode) {
		// Each response replaces the whole suggestion list. A fast typist can trigger several
		// requests, and the list shows whichever response arrives last.
		poiList.clear();
		for (Tip tip : list) {
			try {
				// A tip without a point makes getPoint return null, and the NullPointerException
				// this causes on the next line is caught. That tip is skipped and the rest are
				// still added.
				LatLonPoint lp = tip.getPoint();
				double longitude = lp.getLongitude();// 经度
				double latitude = lp.getLatitude();// 纬度
				PoiLocation pl = new PoiLocation();
				pl.setName(tip.getName());
				pl.setLongitude(String.valueOf(longitude));
				pl.setLatitude(String.valueOf(latitude));
				pl.setAddress(tip.getAddress());
				poiList.add(pl);
			} catch (Exception e) {
			}
		}
		// The adapter is refreshed once after the loop, not once for each added item.
		poiAdapter.notifyDataSetChanged();
	};
}
