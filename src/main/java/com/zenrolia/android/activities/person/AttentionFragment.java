/*
 * Shows two tab labels above one frame and swaps a doctor view or a hospital view into that frame.
 * onCreateView finds the labels and frame, then initView builds a DoctorFragment and a
 * HospitalFragment, takes one view from each through getListItem, and selects tab 0. Only after
 * that does initHttpRequest ask the doctor object to load data. Labels and fragments are never
 * replaced; selectFragment only swaps the child view and recolours both labels.
 */
package com.zenrolia.android.activities.person;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenrolia.android.R;

public class AttentionFragment extends Fragment implements View.OnClickListener {

    Context context;
    /**
     * Built in initView each time the view is created and used only as sources of views and, for
     * the doctor side, of the request; no fragment transaction adds them here.
     */
    DoctorFragment doctorFragment;
    HospitalFragment hospitalFragment;
    TextView doctorText;
    TextView hospitalText;
    FrameLayout contentLayout;
    /*
     * 当前选中的标签
     */
    View currentView;
    /**
     * These are the two views selectFragment puts into contentLayout, one at a time.
     */
    View doctorView;
    View hospitalView;

    /*
     * 当前显示的子页面索引
     */
    int currentViewIndex = 0;

    /**
     * Used when the system re-creates the fragment; onCreateView then takes context from the host.
     */
    public AttentionFragment() {

    }

    public AttentionFragment(Context context) {
        super();
        // onCreateView overwrites this with the host activity, so the value given here matters
        // only until then.
        this.context = context;
    }

    private void initHttpRequest() {
        // doctorFragment is null until initView has run with a context, so this guard skips the
        // request in that case.
        if (doctorFragment != null && context != null) {
            doctorFragment.initHttpRequest();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.person_attention_main, null);
        // initView does nothing while context is null, so context has to be set before it runs.
        context = getActivity();
        doctorText = (TextView) rootView.findViewById(R.id.attention_doctor);
        hospitalText = (TextView) rootView.findViewById(R.id.attention_hospital);
        doctorText.setOnClickListener(this);
        hospitalText.setOnClickListener(this);
        contentLayout = (FrameLayout) rootView.findViewById(R.id.attention_content_fragment);
        initView();
        // initHttpRequest needs the doctorFragment that initView has just created, so this order
        // matters.
        initHttpRequest();
        return rootView;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    public void initView() {
        if (context != null) {
            doctorFragment = new DoctorFragment(context);
            hospitalFragment = new HospitalFragment(context);
            doctorView = doctorFragment.getListItem(LayoutInflater.from(context));
            hospitalView = hospitalFragment.getListItem(LayoutInflater.from(context));
            // currentViewIndex starts at 0, so a new view shows the doctor tab, matching
            // currentView below.
            selectFragment(currentViewIndex);
            currentView = doctorText;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks compare by identity, so tapping the label already selected does nothing.
        if (currentView != v) {
            currentView = v;
            if (v == doctorText) {
                selectFragment(0);
            }
            if (v == hospitalText) {
                selectFragment(1);
            }
        }
    }

    /**
     * Index 0 shows the doctor view and 1 the hospital view; the chosen label gets a gray
     * background with celadon text and the other gets theme blue with white text. Any other index
     * only stores the value. Before onCreateView, contentLayout is null and nothing happens.
     */
    public void selectFragment(int index) {
        if (contentLayout != null) {
            currentViewIndex = index;
            if (index == 0) {
                // A view can have only one parent, so the frame is cleared before the other view
                // is added; adding a view that already sits in the frame would throw
                // IllegalStateException.
                contentLayout.removeAllViews();
                contentLayout.addView(doctorView, 0);
                currentViewIndex = 0;
                doctorText.setBackgroundColor(getResources().getColor(R.color.list_gray_bg));
                doctorText.setTextColor(getResources().getColor(R.color.celadon_color));
                hospitalText.setBackgroundColor(getResources().getColor(R.color.theme_blue));
                hospitalText.setTextColor(getResources().getColor(R.color.color_white));

            } else if (index == 1) {
                contentLayout.removeAllViews();
                contentLayout.addView(hospitalView, 0);
                currentViewIndex = 1;
                doctorText.setBackgroundColor(getResources().getColor(R.color.theme_blue));
                doctorText.setTextColor(getResources().getColor(R.color.color_white));
                hospitalText.setBackgroundColor(getResources().getColor(R.color.list_gray_bg));
                hospitalText.setTextColor(getResources().getColor(R.color.celadon_color));
            }

        }
    }
}
