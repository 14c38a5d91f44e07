/*
 * Test screen whose buttons each open another screen of the app; one click handler maps the tapped
 * view's id to the activity it starts.
 */
package com.zenrolia.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.personalcenter.PersonalCenterActivity;

/**
 * 测试类，里面布放了所有界面的跳转
 *
 */
public class TestActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Kept as fields only so that initViews can register this activity as each button's click
     * listener.
     */
    private Button btn_personalcenter, btn_me, btn_complain,btn_login, btn_about, test_setting;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
        initViews();
    }

    /**
     * Every looked-up button gets this activity as its listener, so all of their clicks reach
     * onClick.
     */
    private void initViews() {
        btn_personalcenter = (Button)findViewById(R.id.btn_personalcenter);
        btn_personalcenter.setOnClickListener(this);
        btn_me = (Button)findViewById(R.id.btn_me);
        btn_complain = (Button)findViewById(R.id.test_complain);
        btn_login = (Button) findViewById(R.id.test_login);
        btn_about = (Button) findViewById(R.id.test_about);
        test_setting = (Button) findViewById(R.id.test_setting);
        btn_me.setOnClickListener(this);
        btn_complain.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        btn_about.setOnClickListener(this);
        test_setting.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each listed id starts one activity with a plain intent and no extras; an id without a
        // case starts nothing.
        switch(v.getId()) {
            case R.id.btn_personalcenter:
                startActivity(new Intent(this, PersonalCenterActivity.class));
                break;

            case R.id.test_complain:
                startActivity(new Intent(this, ComplainActivity.class));
                break;

            case R.id.test_login:
                startActivity(new Intent(this, LoginActivity.class));
                break;
            case R.id.test_about:
                startActivity(new Intent(this, AboutUSActivity.class));
                break;

        }
    }
}
