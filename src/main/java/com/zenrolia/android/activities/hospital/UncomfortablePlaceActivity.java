/*
 * Lets the user pick where they feel unwell, either by tapping the human figure or by choosing a
 * part name from a spinner, and opens SymptomActivity for that part. onCreate reads gender and
 * age, sets up the figure and posts gender to /guide/getbodypart. getAllBodiesHandler parses the
 * reply, and notifyBody fills the spinner from a name-to-id map. A spinner choice passes the id as
 * "sid" and a tap on the figure passes the id in its tag_first tag as "tid", both with gender and
 * age; the turn-back control flips the figure between front and back.
 */
package com.zenrolia.android.activities.hospital;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.BaseActivity;
import com.zenrolia.android.beans.BodyPartBean;
import com.zenrolia.android.beans.SymptomBean;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 请点击您不舒服的部位界面
 * 
 */
public class UncomfortablePlaceActivity extends BaseActivity {

    /**
     * Points at this screen from onCreate until finish, so SymptomActivity's finishGuide can close
     * it.
     */
    public static UncomfortablePlaceActivity INSTANCE = null;

    private List<BodyPartBean> bodyPartBeanList;

    /**
     * Maps each part name shown in the spinner to its id. Names are keys, so two parts with the
     * same name keep only the id put last.
     */
    private Map<String, Integer> bodyPartMap = new HashMap<String, Integer>();
    ArrayAdapter<String> symptomPartAdapter;

    HttpInteractive httpInstance;

    ImageView imageView;
    Spinner selectBody;
    LinearLayout turnBack;

    /**
     * Id of the last part chosen from the spinner, or -1 until one is chosen.
     */
    int chosenSymptomPartId = -1;
    int passedGender;
    int passedAge;

    TextView titleBack;
    TextView titleDes;
    TextView titleOper;

    /**
     * Whether the figure shows its front; tag_second on the image mirrors this as 1 for front and
     * 0 for back.
     */
    boolean isFront = true;

    /**
     * Handles the /guide/getbodypart reply. Code 0 parses the list into BodyPartBean objects and
     * refreshes the spinner; other codes, Integer results and failures change nothing on screen.
     */
    AsyncHttpResponseHandler getAllBodiesHandler = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] resultAry) {
            Object data = JsonParser.parse(statusCode, resultAry, UncomfortablePlaceActivity.this);
            if (data instanceof Integer) {
            } else if (data instanceof String) {
                JSONTokener token = new JSONTokener((String) data);
                try {
                    JSONObject object = (JSONObject) token.nextValue();
                    int code = object.getInt("code");
                    switch (code) {
                        case 0:
                            Gson gson = new Gson();
                            bodyPartBeanList = gson.fromJson(object.getString("list"),
                                    new TypeToken<List<BodyPartBean>>() {
                                    }.getType());
                            notifyBody();
                            break;
                        default:
                            // 这里的failure指的是code!=0的情况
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
     * The extras must be read before initViews, which picks the male or female figure from
     * passedGender; missing extras default to 0.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_uncomfort_place);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
        Intent intent = getIntent();
        passedAge = intent.getIntExtra("age", 0);
        passedGender = intent.getIntExtra("gender", 0);
        
        httpInstance = HttpInteractive.getInstance();
        initViews();
        INSTANCE = this;

        RequestParams initParam = httpInstance.getRequestParams();
        initParam.put("gender", passedGender);
        httpInstance.post("/guide/getbodypart", initParam, getAllBodiesHandler);

        // Position 0 is the prompt entry and is ignored. Any other entry looks up its id by the
        // displayed text and opens SymptomActivity with that id as sid.
        selectBody.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    String keyText = ((TextView) view).getText().toString();
                    chosenSymptomPartId = bodyPartMap.get(keyText);
                    Intent intent = new Intent(UncomfortablePlaceActivity.this,
                            SymptomActivity.class);
                    intent.putExtra("sid", chosenSymptomPartId);
                    intent.putExtra("gender", passedGender);
                    intent.putExtra("age", passedAge);
                    startActivity(intent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // nothing to do.
            }
        });
        selectBody.cancelLongPress();
    }

    /**
     * Flattens the children of every body part into bodyPartMap and rebuilds the spinner with a
     * prompt at index 0, followed by the names in the map's key order. For children "A" with id 3
     * and "B" with id 7, the entries are the prompt, then A and B in HashMap order, and choosing A
     * sends 3. An empty list leaves the spinner as it was.
     */
    private void notifyBody() {
        if (bodyPartBeanList.size() != 0) {
            bodyPartMap.clear();
            List<SymptomBean> tempSympList;
            SymptomBean tempBean;
            for (int i = 0; i < bodyPartBeanList.size(); i++) {
                tempSympList = bodyPartBeanList.get(i).getChild();
                for (int j = 0; j < tempSympList.size(); j++) {
                    tempBean = tempSympList.get(j);
                    bodyPartMap.put(tempBean.getName(), tempBean.getId());
                }
            }
            Set<String> keys = bodyPartMap.keySet();
            String[] keysArray = new String[keys.size()];
            keys.toArray(keysArray);
            String[] symptomArray = new String[keys.size() + 1];
            symptomArray[0] = "也可以从这里选择";
            System.arraycopy(keysArray, 0, symptomArray, 1, keys.size());
            symptomPartAdapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, symptomArray);
            selectBody.setAdapter(symptomPartAdapter);
            // Selecting the prompt fires the listener with position 0, which opens nothing.
            selectBody.setSelection(0);
        }
    }

    /**
     * Resets the spinner to the prompt on leaving, so the same part can be picked again later,
     * because a Spinner reports a selection only when it changes.
     */
    @Override
    protected void onPause() {
        super.onPause();
        selectBody.setSelection(0);
    }

    private void initViews() {
        titleBack = (TextView) findViewById(R.id.title_back);
        titleDes = (TextView) findViewById(R.id.title_desc);
        titleOper = (TextView) findViewById(R.id.title_opera);
        turnBack = (LinearLayout) findViewById(R.id.turn_back_layout);
        selectBody = (Spinner) findViewById(R.id.select_body);
        imageView = (ImageView) findViewById(R.id.human_model);
        titleOper.setVisibility(View.VISIBLE);
        titleDes.setText(R.string.uncomfortable_place);
        titleOper.setText(R.string.quit);
        // Gender 1 uses the male figure and any other value the female one; tag_second starts at 1
        // for front.
        if (passedGender == 1) {
            imageView.setImageResource(R.drawable.man_front);
        } else {
            imageView.setImageResource(R.drawable.woman_front);
        }
        imageView.setTag(R.id.tag_second, 1);
        imageView.setOnClickListener(this);
        titleBack.setOnClickListener(this);
        titleOper.setOnClickListener(this);
        turnBack.setOnClickListener(this);
    }

    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * When a returning screen reports result code 3, the body parts are requested again for the
     * same gender.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == 3) {
            RequestParams initParam = httpInstance.getRequestParams();
            initParam.put("gender", passedGender);
            httpInstance.post("/guide/getbodypart", initParam, getAllBodiesHandler);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                finish();
                break;
            case R.id.title_opera:
                finishGuide();
                break;
            case R.id.human_model:
                // The figure carries a part id in tag_first. With no tag, or with -1, a tap does
                // nothing; otherwise SymptomActivity opens with it as tid and so requests symptoms
                // with type=bodypart.
                if (v.getTag(R.id.tag_first) != null) {
                    int tid = (Integer) v.getTag(R.id.tag_first);
                    if (tid != -1) {
                        Intent intent = new Intent(UncomfortablePlaceActivity.this,
                                SymptomActivity.class);
                        intent.putExtra("tid", tid);
                        intent.putExtra("gender", passedGender);
                        intent.putExtra("age", passedAge);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.turn_back_layout:
                // Each tap swaps the front and back images and keeps isFront and tag_second in
                // step.
                if (isFront) {
                    if (passedGender == 1) {
                        imageView.setImageResource(R.drawable.man_back);
                    } else {
                        imageView.setImageResource(R.drawable.woman_back);
                    }
                    imageView.setTag(R.id.tag_second, 0);
                    isFront = false;
                } else {
                    if (passedGender == 1) {
                        imageView.setImageResource(R.drawable.man_front);
                    } else {
                        imageView.setImageResource(R.drawable.woman_front);
                    }
                    imageView.setTag(R.id.tag_second, 1);
                    isFront = true;
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void finish() {
        INSTANCE = null;
        super.finish();
    }
    
    
    /**
     * Quitting here closes the basic info screen if it is open, then this one.
     */
    private void finishGuide() {
        if (GuideCounterBasicInfoActivity.INSTANCE != null) {
            GuideCounterBasicInfoActivity.INSTANCE.finish();
        }
        if (GuideCounterBasicInfoActivity.INSTANCE != null) {
            GuideCounterBasicInfoActivity.INSTANCE.finish();
        }
        finish();
    }
}
