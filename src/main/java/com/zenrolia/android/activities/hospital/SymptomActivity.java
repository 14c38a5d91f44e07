/*
 * Shows the symptoms of a body part as checkboxes and collects the ones the user ticks for a
 * symptom guide request. onCreate posts the part id and gender to /guide/getsymptom.
 * getSymptomHandler parses the reply, and refreshViews builds one titled section of checkboxes per
 * body part. onCheckedChanged keeps the indexes of the ticked boxes, which match positions in
 * subteSymptomList. "Still more" appends the chosen beans to the shared
 * MedicalApplication.storedSymptom and closes the screen; "no more" appends them too, then
 * buildJsonString groups everything stored by part and posts it to /guide/getidentify, whose
 * answer opens AskMoreActivity.
 */
package com.zenrolia.android.activities.hospital;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.beans.SubteSymptomBean;
import com.zenrolia.android.framework.MedicalApplication;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.utils.MethodsUtils;
import com.zenrolia.android.widgets.CustomDialog;
import com.zenrolia.android.widgets.CustomeredProgressDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 选择症状界面
 * 
 */
public class SymptomActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Points at this screen from onCreate until finish, and is null otherwise, so
     * UncomfortablePlaceActivity can be closed alongside it and other code can reach the open
     * instance.
     */
    public static SymptomActivity INSTANCE = null;

    /**
     * Every checkbox refreshViews creates, in the same order as subteSymptomList, so box i stands
     * for symptom i of that list.
     */
    ArrayList<CheckBox> chosenBox = new ArrayList<CheckBox>();
    /**
     * Indexes of the ticked boxes in chosenBox, and so in subteSymptomList. They are ascending and
     * have no duplicates because onCheckedChanged rebuilds the list on each change.
     */
    ArrayList<Integer> chosenSymptom = new ArrayList<Integer>();

    /** 开始处理症状的部位 */
    TextView bodyPart;

    TextView titleBack;
    TextView titleDes;
    TextView titleOper;

    LinearLayout parent;

    Button stillMore;
    Button noMore;

    /**
     * Symptoms returned by /guide/getsymptom, in server order; refreshViews splits them into runs
     * of equal body part id.
     */
    private List<SubteSymptomBean> subteSymptomList;

    Intent fromIntent;

    /** 从下拉列表进入时接收的id */
    int symptomId;
    /** 点击人体模型进入时接收的身体部位id，否则为-1 */
    int tId;
    SubteSymptomBean subetSymptomBean;
    /** 传递下来的用户性别 */
    int gender;
    /** 传递下来的用户年龄 */
    int age;
    int symptomIdTemp;

    String symptomName;
    String[] symptomNames;

    boolean DEBUG = true;
    CheckBox createdCheckBox;

    HttpInteractive httpInstance;

    /**
     * Handles the /guide/getsymptom reply. On code 0 the list is parsed and drawn, which also
     * closes the loading dialog; any other code closes the dialog and shows the guide_failed
     * message.
     */
    AsyncHttpResponseHandler getSymptomHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] resultAry) {
            // Only a String result is handled. An Integer result, which JsonParser has already
            // told the user about, only closes the loading dialog.
            Object data = JsonParser.parse(statusCode, resultAry, SymptomActivity.this);
            if (data instanceof Integer) {
                progressDialog.dismiss();
            } else if (data instanceof String) {
                JSONTokener token = new JSONTokener((String) data);
                try {
                    JSONObject object = (JSONObject) token.nextValue();
                    int code = object.getInt("code");
                    switch (code) {
                        case 0:
                            Gson gson = new Gson();
                            subteSymptomList = gson.fromJson(object.getString("list"),
                                    new TypeToken<List<SubteSymptomBean>>() {
                                    }.getType());
                            refreshViews();
                            break;
                        default:
                            progressDialog.dismiss();
                            Toast.makeText(SymptomActivity.this, R.string.guide_failed, 5000).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] resultAry, Throwable error) {
            // A network failure or timeout ends loading with a toast, and no symptom sections are
            // added.
            progressDialog.dismiss();
            Toast.makeText(SymptomActivity.this, "请求超时。", 5000).show();
        }
    };
    ProgressDialog progressDialog;

    /**
     * Scratch state for refreshViews: bodyId is the part id of the current run (-1 before the
     * first), bodyCount the number of runs, positions the start index of each run plus a final end
     * index, and subListCollection the resulting slices.
     */
    int bodyId = -1;
    int bodyIdTemp = 0;
    int bodyCount = 0;// 部位的个数
    ArrayList<Integer> positions = new ArrayList<Integer>();
    List<List<SubteSymptomBean>> subListCollection = new ArrayList<List<SubteSymptomBean>>();

    /**
     * Reads the guide extras, then posts the part and gender to /guide/getsymptom. initViews must
     * run first, because it shows the loading dialog that the reply closes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symptom);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
        initViews();
        INSTANCE = this;
        chosenSymptom.clear();
        fromIntent = getIntent();
        // tid is present when the user tapped the body model and sid when a part was picked from
        // the list; both, like gender and age, default to -1.
        tId = fromIntent.getIntExtra("tid", -1);
        symptomId = fromIntent.getIntExtra("sid", -1);
        gender = fromIntent.getIntExtra("gender", -1);
        age = fromIntent.getIntExtra("age", -1);

        httpInstance = HttpInteractive.getInstance();
        RequestParams params = httpInstance.getRequestParams();
        // With no tid, the list choice is sent as a plain bodypart_id; a tapped part sends tid
        // plus type=bodypart instead. For example, tid=-1 and sid=12 post bodypart_id=12 and
        // gender only.
        if (tId == -1) {
            Log.e("SPF", "bodypart_id-->" + symptomId);
            params.put("bodypart_id", symptomId);
        } else {
            Log.e("SPF", "bodypart_id-->" + tId);
            Log.e("SPF", "type-->bodypart");
            params.put("bodypart_id", tId);
            params.put("type", "bodypart");
        }
        params.put("gender", gender);
        Log.e("SPF", "gender-->" + gender);

        httpInstance.post("/guide/getsymptom", params, getSymptomHandler);
    }

    /**
     * 显示该身体部位所有的症状
     */
    private void refreshViews() {
        // Reached only after a code-0 reply, so the loading dialog closes here.
        progressDialog.dismiss();
        LinearLayout.LayoutParams checkBoxParam = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        checkBoxParam.leftMargin = MethodsUtils.dip2px(this, 10);
        checkBoxParam.topMargin = MethodsUtils.dip2px(this, 12);
        symptomNames = new String[subteSymptomList.size()];
        // A new run starts wherever the part id differs from the previous bean's. Ids [4,4,9,9,9]
        // give bodyCount 2 and positions [0,2]. Symptoms of one part that are not adjacent start a
        // new run and get a section of their own.
        for (int i = 0; i < subteSymptomList.size(); i++) {
            subetSymptomBean = subteSymptomList.get(i);
            bodyIdTemp = subetSymptomBean.getBodypart_id();
            if (bodyId != bodyIdTemp) {
                bodyId = bodyIdTemp;
                bodyCount++;
                positions.add(i);
            }
        }
        // End index, so that run i always spans positions[i] up to positions[i+1]; with the
        // example above, positions becomes [0,2,5].
        positions.add(subteSymptomList.size());

        for (int i = 0; i < bodyCount; i++) {
            // Each slice is a view into subteSymptomList; with positions [0,2,5] the sections hold
            // items 0-1 and 2-4.
            List<SubteSymptomBean> subList = subteSymptomList.subList(positions.get(i),
                    positions.get(i + 1));
            subListCollection.add(subList);
            View view = LayoutInflater.from(this).inflate(R.layout.symptom_list, null);
            TextView tv = (TextView) view.findViewById(R.id.symptom_title);
            LinearLayout ll = (LinearLayout) view.findViewById(R.id.main_symptom);
            if (subList.size() > 0) {
                tv.setText("" + subList.get(0).getBodypart_name());
            }
            // Boxes are added in list order across all sections, which keeps chosenBox aligned
            // with subteSymptomList; each box reports to onCheckedChanged.
            for (int k = 0; k < subList.size(); k++) {
                symptomName = subList.get(k).getSymptom_name();
                createdCheckBox = new CheckBox(this);
                createdCheckBox.setText(subList.get(k).getSymptom_name());
                createdCheckBox.setTextColor(0xff898a8b);
                ll.addView(createdCheckBox, checkBoxParam);
                createdCheckBox.setOnCheckedChangeListener(this);
                chosenBox.add(createdCheckBox);
            }
            parent.addView(view);
        }

    }

    /**
     * 初始化标题栏、按钮和加载对话框
     */
    private void initViews() {
        titleBack = (TextView) findViewById(R.id.title_back);
        titleDes = (TextView) findViewById(R.id.title_desc);
        titleOper = (TextView) findViewById(R.id.title_opera);
        parent = (LinearLayout) findViewById(R.id.main_content);
        stillMore = (Button) findViewById(R.id.still_more);
        noMore = (Button) findViewById(R.id.no_more);
        titleOper.setVisibility(View.VISIBLE);
        titleDes.setText(R.string.uncomfortable_symptom);
        titleOper.setText(R.string.quit);

        titleBack.setOnClickListener(this);
        titleOper.setOnClickListener(this);
        stillMore.setOnClickListener(this);
        noMore.setOnClickListener(this);

        // The loading dialog is shown here, before onCreate posts the request, and
        // getSymptomHandler closes it.
        progressDialog = CustomeredProgressDialog.show(new Handler(), this, null,
                getString(R.string.isloading));
        progressDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Back closes only this screen, while quit ends the whole guide through finishGuide.
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.title_opera:
                finishGuide();
                break;
            // Still more needs at least one ticked symptom. It appends the chosen beans to
            // MedicalApplication.storedSymptom and closes this screen, so choices from several
            // parts accumulate there.
            case R.id.still_more:
                if (chosenSymptom.size() == 0) {
                    Toast.makeText(SymptomActivity.this, "您还没有选择症状", 5000).show();
                } else {
                    for (int i = 0; i < chosenSymptom.size(); i++) {
                        MedicalApplication.storedSymptom.add(subteSymptomList.get(chosenSymptom
                                .get(i)));
                    }
                    finish();
                }
                break;
            // No more appends the current choice, which may be empty, then sends everything stored
            // so far, grouped by part, along with gender and age.
            case R.id.no_more:
                for (int i = 0; i < chosenSymptom.size(); i++) {
                    MedicalApplication.storedSymptom.add(subteSymptomList.get(chosenSymptom.get(i)));
                }
                if (DEBUG) {
                    for (int i = 0; i < MedicalApplication.storedSymptom.size(); i++) {
                        ;
                    }
                }
                String requestJson = buildJsonString();
                RequestParams param = httpInstance.getRequestParams();
                param.put("gender", gender);
                param.put("age", age);
                param.put("symptom_bodypart_map", requestJson);
                httpInstance.post("/guide/getidentify", param, getIdentityHandler);
                break;
            default:
                break;
        }
    }

    /**
     * Handles the /guide/getidentify reply. On code 0 it reads guide_id, disease_id, identify_id
     * and identify_content from the "list" object and passes them to AskMoreActivity. Other codes
     * show a guide_failed dialog whose OK button only closes it, and a JSONException, such as a
     * missing field, is only printed.
     */
    AsyncHttpResponseHandler getIdentityHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] resultAry) {
            Object data = JsonParser.parse(statusCode, resultAry, SymptomActivity.this);
            if (data instanceof Integer) {
            } else if (data instanceof String) {
                JSONTokener token = new JSONTokener((String) data);
                try {
                    JSONObject object = (JSONObject) token.nextValue();
                    int code = object.getInt("code");
                    int guideId;
                    int diseaseId;
                    String identifyContent;
                    int identifyId;
                    switch (code) {
                        case 0:
                            JSONObject contentObj = object.getJSONObject("list");
                            guideId = contentObj.getInt("guide_id");
                            diseaseId = contentObj.getInt("disease_id");
                            identifyContent = contentObj.getString("identify_content");
                            identifyId = contentObj.getInt("identify_id");
                            
                            Intent askMoreIntent = new Intent(SymptomActivity.this, AskMoreActivity.class);
                            askMoreIntent.putExtra("guide_id", guideId);
                            askMoreIntent.putExtra("disease_id", diseaseId);
                            askMoreIntent.putExtra("identify_id", identifyId);
                            askMoreIntent.putExtra("identify_content", identifyContent);
                            startActivity(askMoreIntent);
                            break;
                        default:
                            // 这里的failure指的是code!=0的情况
                            new CustomDialog(SymptomActivity.this).setTitle(
                                    getString(R.string.guide_failed)).setPositiveButton(
                                    getString(R.string.ok), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] resultAry, Throwable error) {

        }

    };

    /**
     * 生成json字符串<br>
     * 用已保存的list<SubteSymptomBean>结构的数据生成json字符串.<br>
     * example:[{"bodypart":2,"symptom":[1,2,3]},{"bodypart":3,"symptom":[1,2,3,4]}]
     * 
     * @return 按身体部位分组的症状json字符串
     */
    private String buildJsonString() {
        // Collects symptom ids per body part in symptomMap by walking storedSymptom in order and
        // switching lists whenever the part id changes.
        StringBuilder builder = new StringBuilder();
        Map<Integer, ArrayList<Integer>> symptomMap = new HashMap<Integer, ArrayList<Integer>>();

        builder.append("[");
        // -1 marks that no part has been seen yet.
        int bodyPartIdTemp = -1;
        ArrayList<Integer> symptomListTemp = new ArrayList<Integer>();

        // Example: stored (part, symptom) pairs (2,1),(2,3),(5,7),(2,4) give the map {2:[1,3,4],
        // 5:[7]}, because part 2 resumes its earlier list when it comes back.
        for (int i = 0; i < MedicalApplication.storedSymptom.size(); i++) {
            int bodyPId = MedicalApplication.storedSymptom.get(i).getBodypart_id();
            // 身体部位与上一个不同
            if (bodyPartIdTemp != bodyPId) {
                // 如果这不是第一个身体部位，保存上一个部位的数据
                if (bodyPartIdTemp != -1) {
                    // Closes the previous run. A part that reappears later goes on with its
                    // earlier list.
                    symptomMap.put(bodyPartIdTemp, symptomListTemp);
                    symptomListTemp = symptomMap.containsKey(bodyPId) ? symptomMap.get(bodyPId) : new ArrayList<Integer>();
                }
                bodyPartIdTemp = bodyPId;
            }
            if (symptomListTemp != null) {
                symptomListTemp.add(MedicalApplication.storedSymptom.get(i).getSymptom_id());
            }
        }

        // 保存最后一个身体部位数据
        if (symptomListTemp != null) {
            // With nothing stored, this saves key -1 with an empty list, so the result is
            // [{"bodypart":-1,"symptom":[]}].
            symptomMap.put(bodyPartIdTemp, symptomListTemp);
        }

        // Groups come out in HashMap key order, not in the order the parts were stored. count
        // detects the last group so that no comma follows it.
        Set<Integer> ketSet = symptomMap.keySet();
        Iterator<Integer> iterator = ketSet.iterator();
        int count = 0;
        while (iterator.hasNext()) {
            count++;

            int key = iterator.next();
            // Each group is written as {"bodypart":id,"symptom":[ids]}; the example map yields
            // {"bodypart":2,"symptom":[1,3,4]} and {"bodypart":5,"symptom":[7]} joined by a comma.
            builder.append("{\"bodypart\":");
            builder.append(key);
            builder.append(",\"symptom\":[");
            ArrayList<Integer> symptomArray = symptomMap.get(key);
            for (int i = 0; i < symptomArray.size(); i++) {
                builder.append(symptomArray.get(i));
                // Commas go between ids only, never after the last one.
                if (i != symptomArray.size() - 1) {
                    builder.append(",");
                }
            }

            builder.append("]}");

            if (count != ketSet.size()) {
                builder.append(",");
            }
        }

        builder.append("]");
        return builder.toString();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Rebuilds the whole selection from every box on each change instead of adding or removing
        // one index. With boxes 0 and 3 ticked the result is [0, 3].
        chosenSymptom.clear();

        for (int i = 0; i < chosenBox.size(); i++) {
            if (chosenBox.get(i).isChecked()) {
                chosenSymptom.add(i);
            }
        }

        Log.e("SymptomActivity", "chosenSymptom--->" + chosenSymptom);
    }

    @Override
    public void finish() {
        // Clears the static reference before closing, so INSTANCE does not keep pointing at this
        // screen after finish.
        INSTANCE = null;
        super.finish();
    }

    /**
     * Ends the whole guide: closes the body part screen and the basic info screen if they are
     * still open, then this one.
     */
    private void finishGuide() {
        if (UncomfortablePlaceActivity.INSTANCE != null) {
            UncomfortablePlaceActivity.INSTANCE.finish();
        }
        if (GuideCounterBasicInfoActivity.INSTANCE != null) {
            GuideCounterBasicInfoActivity.INSTANCE.finish();
        }
        if (GuideCounterBasicInfoActivity.INSTANCE != null) {
            GuideCounterBasicInfoActivity.INSTANCE.finish();
        }
        finish();
    }
}
