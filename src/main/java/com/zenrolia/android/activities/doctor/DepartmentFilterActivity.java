/*
 * Lists hospital departments and sends the name the user picks on to the department list. On start
 * it posts for the full directory and shows it as an expandable list of departments with their
 * sub-departments. Typing in the search box posts a search on each change and fills a suggestion
 * list inside the overlay ll_root; touching that overlay hides it. Tapping a sub-department, a
 * suggestion, the search icon or the keyboard's search key all end in openList.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.model.Department;
import com.zenrolia.android.utils.JsonParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepartmentFilterActivity extends BaseActivity{
	private TextView title_back;
	private TextView title_desc;
	private EditText et_search;
	private ImageView iv_search;
	private LinearLayout ll_root;
	private ListView lv_auto;
	private ExpandableListView lv;
	/**
	 * Filled only by a directory reply with code 0; the expand and child-click listeners index it
	 * by group position, which matches the adapter built from the same list.
	 */
	private List<Department> Departments;
	/**
	 * Results that JsonParser.parse returns as an Integer or as null are ignored. Otherwise the
	 * text is read as a JSON object, and when its code is 0 its "list" string becomes Department
	 * objects bound to the expandable list.
	 */
	private AsyncHttpResponseHandler handle_department=new AsyncHttpResponseHandler(){
		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responceResults, Throwable error) {
			
			
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] responceResults) {
			Object result=JsonParser.parse(statusCode, responceResults,
					DepartmentFilterActivity.this);
			if (result instanceof Integer) {
				return;
			}
			if (result==null) {
				return;
			}
			if (result instanceof Integer) {
				return;
			}
			JSONObject jsonobj;
			try {
				jsonobj = new JSONObject(result.toString());
				Log.i("result", result.toString()+"::");
					if ( jsonobj.getInt("code")==0) {
						Gson gson=new Gson();
						// The TypeToken subclass keeps the generic element type, which erasure
						// would otherwise lose, so Gson builds Department objects rather than
						// untyped maps.
						Departments=gson.fromJson(jsonobj.getString("list"), new TypeToken<List<Department>>(){}.getType());
						lv.setAdapter(new ExpandableListViewAdapter(DepartmentFilterActivity.this,Departments));
					}

				} catch (JSONException e) {
					e.printStackTrace();
								}

		
			
		}
	};
	/**
	 * Returning false leaves the touch unconsumed, so the event still reaches the touched view
	 * after the overlay is hidden.
	 */
	private View.OnTouchListener onTouchListener=new View.OnTouchListener() {
		
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			 ll_root.setVisibility(View.GONE);
			return false;
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_department_filter);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title);
		initViews();
	}
	private void initViews() {
		title_back=(TextView) findViewById(R.id.title_back);
		// title_back and iv_search both pass this activity as their listener, so their taps arrive
		// in onClick below.
		title_back.setOnClickListener(this);
		title_desc=(TextView) findViewById(R.id.title_desc);
		title_desc.setText(getString(R.string.find_best_dep));
		
		et_search=(EditText) findViewById(R.id.et_search);
		et_search.setOnEditorActionListener(actionListener);
		// Each edit triggers a new search request, or hides the overlay once the box is emptied.
		et_search.addTextChangedListener(watcher);
		iv_search=(ImageView) findViewById(R.id.iv_search);
		iv_search.setOnClickListener(this);
		ll_root=(LinearLayout) findViewById(R.id.ll_root);
		ll_root.setOnTouchListener(onTouchListener);
		lv_auto=(ListView) findViewById(R.id.lv_auto);
		lv=(ExpandableListView) findViewById(R.id.lv);
		lv.setGroupIndicator(null);
		// The post is asynchronous, so the listeners registered next are in place before the reply
		// fills the list.
		getDepartment();
		lv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			
			@Override
			public void onGroupExpand(int groupPosition) {
				// keep only one group expanded at a time
				for (int i = 0; i < Departments.size(); i++) {
					if (groupPosition!=i) {
						lv.collapseGroup(i);
					}
				}
				
			}
		});
		lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The group index picks the department and the child index picks its
				// sub-department, whose name becomes the search term.
				openList(Departments.get(groupPosition).getSub_department().get(childPosition).getDepartment_name());
				return false;
			}
		});
		
	}

	/**
	 * Leaves this screen with the department name to search for. A missing or zero "reqCode" means
	 * a standalone launch and opens the list screen; any other value hands the intent back as the
	 * result.
	 */
	private void openList(String name) {
		Intent intent=new Intent(DepartmentFilterActivity.this,DepartmentListActivity.class);
		intent.putExtra("name", name);
		if (getIntent().getIntExtra("reqCode", 0)==0) {
			startActivity(new Intent(intent));
		}else {
			setResult(RESULT_OK, intent);
		}
		// The screen finishes in both branches, so a caller waiting for a result gets it right
		// away.
		DepartmentFilterActivity.this.finish();
	}
	private void getDepartment() {
		RequestParams param = httpInstance.getRequestParams();
		httpInstance.post("/department/getdictdepartmentlist", param, handle_department);
		
	}
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.iv_search:
				// The typed text is passed unchanged, so an empty box yields an empty name.
				openList(et_search.getText().toString());
			break;
		case R.id.title_back:
				this.finish();
			break;

		default:
			break;
		}
		
	}
	 public TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				openList(et_search.getText().toString());
			}
			// Returning false lets the editor go on with its default handling of the action.
			return false;
		}
	};
	private TextWatcher watcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			if(!et_search.getText().toString().equals("")) {
				getSearchResult();
			}else{
				ll_root.setVisibility(View.GONE);
			}
		}
	};
	private void getSearchResult(){
		RequestParams param = httpInstance.getRequestParams();
		// Only the first five matches are requested, since the overlay shows just a short
		// suggestion list.
		param.put("page", 1);
		param.put("pagesize", 5);
		param.put("search_name", et_search.getText().toString());
		httpInstance.post("/department/search", param, handle);
	}

	private AsyncHttpResponseHandler handle = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] responceResults) {
			Object result = JsonParser.parse(statusCode, responceResults, DepartmentFilterActivity.this);
			if(result instanceof Integer) {
				return;
			}
			if(result == null) {
				return;
			}
			if(result instanceof Integer) {
				return;
			}

			JSONObject jsonobj;
			try {
				jsonobj = new JSONObject(result.toString());
				Log.i("result", result.toString() + "::");
				if(0 == jsonobj.getInt("code")) {
					JSONArray jarray = new JSONArray(jsonobj.getString("list"));
					// Each row becomes a map with "id" and "name", which is the shape the
					// suggestion adapter and the click handler read.
					List<Map<String, Object>> list = JsonConvert(jarray);
					lv_auto.setAdapter(new AutoCompleteAdapter(DepartmentFilterActivity.this, list,et_search.getText().toString()));
					lv_auto.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Concatenating with "" turns the stored Object into its string form
							// before it is used as the search name.
							openList("" + list.get(position).get("name"));
						}
					});
					// The overlay appears only after a reply with code 0 has been bound, so failed
					// or empty searches leave it as it was.
					ll_root.setVisibility(View.VISIBLE);
				}
			} catch(JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] responceResults, Throwable error) {

		}
	};
	/**
	 * Copies department_id and department_name from each array element into a new map, in array
	 * order. An empty array gives an empty list. JSONObject.get throws JSONException when a key is
	 * missing, and the calling handler catches it.
	 */
	private List<Map<String, Object>> JsonConvert(JSONArray array) throws JSONException {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for(int i = 0; i < array.length(); i++) {
			JSONObject job = array.getJSONObject(i);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("id", job.get("department_id"));
			map.put("name", job.get("department_name"));

			list.add(map);
		}
		return list;
	}

}
