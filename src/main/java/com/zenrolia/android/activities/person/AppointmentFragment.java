/*
 * Shows the user's appointment orders as a paged list that can be filtered by status from a header
 * dropdown, and lets the user cancel or review single orders. onCreateView builds the views. Then
 * dataRefresh resets to page 1 and initHttpRequest posts to /order/list. mHander parses each
 * reply, refreshes the status counts through setStatusView, and either installs a fresh adapter
 * for page 1 or appends later pages through loadCompleteListener. The scroll listener requests the
 * next page when scrolling stops at the bottom, and the shared flags loading, nodata and isLastRow
 * keep requests from overlapping or running past the end. The adapter draws each order, and for
 * waiting orders posts /order/return, whose handler reports the outcome in a dialog.
 */
package com.zenrolia.android.activities.person;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.ServiceEvaluateActivity;
import com.zenrolia.android.beans.AppointmentBeans;
import com.zenrolia.android.beans.AppointmentInfo;
import com.zenrolia.android.beans.MessageItem;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.zenrolia.android.widgets.CustomDialog;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The layouts in this class are inflated with a null parent, and this annotation stops lint from
 * flagging those calls.
 */
@SuppressLint("InflateParams")
public class AppointmentFragment extends Fragment {
    //获取到列表view
    ListView appointmentListView;
    /**
     * The footer's text and spinner are created in initListView. dataRefresh writes to both, so
     * initListView must run before any refresh.
     */
    private TextView tv_loading;
    private ProgressBar progressBar;

    List<AppointmentInfo> appointmentInfos;
    private HttpInteractive httpInstance;
    /**
     * This is the 1-based page number sent to the server. dataRefresh resets it to 1, the scroll
     * listener raises it, and onFailure lowers it again.
     */
    private int PAGE = 1;
    /**
     * This is the page size sent to the server. It is also the end test: a reply with fewer rows
     * than this marks the list as finished.
     */
    private int PAGESIZE = 10;
    /**
     * A new adapter replaces this one on every page-1 reply. Later pages are appended to it
     * through loadCompleteListener.
     */
    AppointmentAdapter mAdapter;
    /**
     * onScroll sets this when the last row comes into view. mHander clears it after a later page
     * has been appended, so the next page needs a fresh scroll to the bottom.
     */
    boolean isLastRow = false;
    /**
     * This is true from the moment a list request is posted until its reply arrives. The scroll
     * listener checks it so that pages are not requested twice.
     */
    boolean loading = false; // 一页正在加载
    Gson gson;
    /**
     * This is set when a reply returns fewer than PAGESIZE rows, and cleared by dataRefresh or by
     * a full page.
     */
    boolean nodata = false;
    AppointmentBeans appointmentBeans;
    List<MessageItem> messageList;
    /**
     * This appends rows from page 2 onward to mAdapter. It is created in initListView.
     */
    private AppiontmentLoadComplete loadCompleteListener;

    /**
     * The dropdown of status rows. It starts hidden, the header toggles it, and any status pick
     * closes it again.
     */
    LinearLayout droplayout;
    TextView already_over, cancel_applying, quit_down, wait_process, in_process, a_title, a_number;
    ImageView a_drop;
    TextView select_all;
    RelativeLayout appiont_top, wait_process_layout, in_process_layout, already_over_layout, cancel_applying_layout, quit_down_layout;

    /**
     * The same code is sent as the status request parameter, except 0, which sends no status at
     * all. setStatusView also reads it to pick the header title and number.
     */
    int currentSelectedType = 0;//默认显示全部，下拉返回结果0：全部，2：门诊中，3，已完成，5：申请退号中，6：退号成功，10：待就诊
    /**
     * The per-status counts from the latest list reply. Every page carries them, so they refresh
     * on each load.
     */
    List<AppointmentBeans.StatusInfo> statusInfos;
    Context context;

    /**
     * The framework re-creates fragments through a no-argument constructor, and in that case the
     * context field stays null.
     */
    public AppointmentFragment() {
    }

    public AppointmentFragment(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.e("SPF", "AppointMentFrage create!!!");
        // Gson must exist before mHander parses the first reply, which dataRefresh below triggers.
        gson = new Gson();
        View rootView = inflater.inflate(R.layout.person_appiontment_list, null);
        appointmentListView = (ListView) rootView.findViewById(R.id.person_appiontment_list);
        appointmentInfos = new ArrayList<AppointmentInfo>();
        messageList = new ArrayList<MessageItem>();
        // initView wires the header and dropdown. initListView creates the footer views that
        // dataRefresh writes to, so the two calls must come before dataRefresh.
        initView(rootView);
        initListView();
        // This loads page 1 for the current filter. The field lives on the fragment, so a
        // re-created view reloads the filter chosen last, not necessarily 0.
        dataRefresh(currentSelectedType);
        return rootView;
    }

    /**
     * This binds the header and dropdown views and routes every status row, plus the "all" entry,
     * to clickListener. A null view skips all of it and leaves these fields null.
     */
    public void initView(View view) {
        if (view != null) {
            a_title = (TextView) view.findViewById(R.id.a_title);
            a_number = (TextView) view.findViewById(R.id.a_number);
            a_drop = (ImageView) view.findViewById(R.id.a_drop);
            droplayout = (LinearLayout) view.findViewById(R.id.appointment_count);
            in_process = (TextView) view.findViewById(R.id.in_process);
            already_over = (TextView) view.findViewById(R.id.already_over);
            cancel_applying = (TextView) view.findViewById(R.id.cancel_applying);
            quit_down = (TextView) view.findViewById(R.id.quit_down);
            wait_process = (TextView) view.findViewById(R.id.wait_process);
            in_process_layout = (RelativeLayout) view.findViewById(R.id.in_process_layout);
            already_over_layout = (RelativeLayout) view.findViewById(R.id.already_over_layout);
            cancel_applying_layout = (RelativeLayout) view.findViewById(R.id.cancel_applying_layout);
            quit_down_layout = (RelativeLayout) view.findViewById(R.id.quit_down_layout);
            wait_process_layout = (RelativeLayout) view.findViewById(R.id.wait_process_layout);
            select_all = (TextView) view.findViewById(R.id.select_all);

            in_process_layout.setOnClickListener(clickListener);
            select_all.setOnClickListener(clickListener);
            already_over_layout.setOnClickListener(clickListener);
            cancel_applying_layout.setOnClickListener(clickListener);
            quit_down_layout.setOnClickListener(clickListener);
            wait_process_layout.setOnClickListener(clickListener);

            appiont_top = (RelativeLayout) view.findViewById(R.id.appiont_top);
            // Tapping the header opens or closes the dropdown and swaps the arrow icon to match.
            appiont_top.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only GONE and VISIBLE are handled; a view set to INVISIBLE would be left as
                    // it is.
                    if (droplayout.getVisibility() == View.GONE) {
                        droplayout.setVisibility(View.VISIBLE);
                        a_drop.setImageResource(R.drawable.dropup);
                    } else if (droplayout.getVisibility() == View.VISIBLE) {
                        droplayout.setVisibility(View.GONE);
                        a_drop.setImageResource(R.drawable.dropdown);
                    }
                }

            });
            // The dropdown starts collapsed, so the first header tap opens it.
            droplayout.setVisibility(View.GONE);
        }

    }

    /**
     * Each row id maps to a status code. The code is stored in currentSelectedType before the
     * reload, because setStatusView and the scroll listener read the field later. For example,
     * tapping wait_process_layout stores 10 and posts status=10. Any click, even on an id with no
     * case here, also collapses the dropdown.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.select_all: {
                    currentSelectedType = 0;
                    dataRefresh(0);
                    break;
                }
                case R.id.in_process_layout: {
                    currentSelectedType = 2;
                    dataRefresh(2);
                    break;
                }
                case R.id.already_over_layout: {
                    currentSelectedType = 3;
                    dataRefresh(3);
                    break;
                }
                case R.id.cancel_applying_layout: {
                    currentSelectedType = 5;
                    dataRefresh(5);
                    break;
                }
                case R.id.quit_down_layout: {
                    currentSelectedType = 6;
                    dataRefresh(6);
                    break;
                }
                case R.id.wait_process_layout: {
                    currentSelectedType = 10;
                    dataRefresh(10);
                    break;
                }
            }
            droplayout.setVisibility(View.GONE);
            a_drop.setImageResource(R.drawable.dropdown);
        }
    };

    /**
     * This restarts paging for a filter. Clearing nodata lets the scroll listener page again, and
     * setting PAGE to 1 makes mHander replace the adapter instead of appending.
     */
    private void dataRefresh(int status) {
        nodata = false;
        progressBar.setVisibility(View.VISIBLE);
        tv_loading.setText(getString(R.string.isloading));
        PAGE = 1;
        initHttpRequest(status);
    }

    /**
     * The footer shows the loading spinner and status text. It is disabled and not clickable so
     * that tapping it does nothing. It is added here, before mHander sets any adapter on the list.
     */
    public void initListView() {
        View appointmentBottom = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_footer, null);
        appointmentBottom.setClickable(false);
        progressBar = (ProgressBar) appointmentBottom.findViewById(R.id.pb_loading);
        tv_loading = (TextView) appointmentBottom.findViewById(R.id.tv_loading);
        appointmentBottom.setEnabled(false);
        appointmentListView.addFooterView(appointmentBottom);
        appointmentListView.setOnScrollListener(sl);
        // This is only called for pages after the first. By then the page-1 reply has already
        // created mAdapter.
        loadCompleteListener = new AppiontmentLoadComplete() {
            @Override
            public void loadComplete(List<AppointmentInfo> list) {
                mAdapter.addList(list);
                mAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * loading is set before the post so that the scroll listener cannot start a second page while
     * this one is in flight.
     */
    private void initHttpRequest(int status) {
        loading = true;
        // The instance is kept in a field because the adapter's cancel dialog posts through it
        // later.
        httpInstance = HttpInteractive.getInstance();
        RequestParams param = httpInstance.getRequestParams();
        String session = httpInstance.getSession(getActivity());
        param.put("__session", session);
        param.put("page", PAGE);
        // For example, the second page of completed orders is sent as page=2, pagesize=10,
        // status=3.
        param.put("pagesize", PAGESIZE);
        //表示查询全部
        if (status != 0) {
            param.put("status", status);
        }

        httpInstance.post("/order/list", param, mHander);
    }


    /**
     * Handles /order/list replies. JsonParser.parse yields an Integer, null or a String. Only the
     * String case is acted on; the other two clear loading and leave the list and footer as they
     * are.
     */
    private AsyncHttpResponseHandler mHander = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] header, byte[] responceResults) {
            // The reply may come after the fragment has left its activity.
            if (!isAdded()) {
                return;
            }
            // loading is cleared before parsing, so a later scroll can request again even when
            // this reply is unusable.
            loading = false;
            Object data = JsonParser.parse(statusCode, responceResults, getActivity());
            if (data instanceof Integer) {
            } else if (data == null) {

            } else if (data instanceof String) {
                try {
                    // The reply text maps onto AppointmentBeans. Parse exceptions are caught and
                    // ignored here.
                    appointmentBeans = gson.fromJson((String) data, AppointmentBeans.class);
                } catch (Exception e) {
                }

                if (appointmentBeans != null) {

                    // The header and dropdown counts are redrawn from every page, not only the
                    // first.
                    statusInfos = appointmentBeans.getStatuslist();
                    setStatusView();
                    List<AppointmentInfo> tempList = appointmentBeans.getList();

                    // A page-1 reply builds a new adapter on its own list and drops every earlier
                    // row. Later pages append instead.
                    if (PAGE == 1) {
                        // The header is hidden only when the unfiltered list is empty. A filter
                        // that matches nothing still shows the header, so the user can pick
                        // another status.
                        if (currentSelectedType == 0 && tempList.size() == 0) {
                            appiont_top.setVisibility(View.GONE);
                        } else {
                            appiont_top.setVisibility(View.VISIBLE);
                        }
                        mAdapter = new AppointmentAdapter(getActivity(), tempList);
                        appointmentListView.setAdapter(mAdapter);
                    } else {
                        // Clearing isLastRow here means the next page needs a new scroll to the
                        // bottom.
                        isLastRow = false;
                        loadCompleteListener.loadComplete(tempList);
                    }

                    // A short page ends paging. For example, with PAGESIZE 10, a reply of 7 rows
                    // sets nodata, hides the spinner and shows the no-data text. A reply of
                    // exactly 10 rows keeps paging; if the next page is then empty, that page sets
                    // nodata.
                    if (tempList.size() < PAGESIZE) {
                        nodata = true;
                        progressBar.setVisibility(View.GONE);
                        tv_loading.setText(getString(R.string.no_data));
                    } else {
                        nodata = false;
                        progressBar.setVisibility(View.VISIBLE);
                        tv_loading.setText(getString(R.string.isloading));
                    }
                }

            }


        }

        @Override
        public void onFailure(int statusCode, Header[] arg1, byte[] arg2, Throwable arg3) {
            if (!isAdded()) {
                return;
            }
            // loading is cleared so that the page can be retried. If page 1 fails, PAGE drops to
            // 0, and the next stop at the bottom raises it back to 1.
            loading = false;
            // The page was not loaded, so the next stop at the bottom asks for it again.
            PAGE--;
            // nodata is left unchanged, so a failed page does not stop later scrolls from
            // retrying.
            progressBar.setVisibility(View.GONE);
            tv_loading.setText(getString(R.string.load_failed));
        }


    };

    //	设置就诊状态数字
    private void setStatusView() {
        //默认的几个基础状态
        int allcount = 0;//总共的就诊人数
        // Counts for the header dropdown. A status row is hidden when its count is 0 and shown
        // otherwise.
        int countType2 = 0;
        // These counters start at 0 on every call. A status missing from the reply therefore shows
        // 0 in the header when it is the selected filter.
        int countType3 = 0;
        int countType5 = 0;
        int countType6 = 0;
        int countType10 = 0;

        // Every entry's count is added to allcount, whatever its status, and codes 2, 3, 5, 6 and
        // 10 also update their own row. For example, entries {2:1, 10:3, 7:2} give allcount 6,
        // show the rows for 2 and 10, and leave every other row as the previous reply set it.
        if (statusInfos != null) {
            for (int i = 0; i < statusInfos.size(); i++) {
                AppointmentBeans.StatusInfo item = statusInfos.get(i);
                // Null entries are skipped; they add nothing to the total or to any row.
                if (item != null) {
                    int status = item.getStatus();
                    allcount += item.getCount();
                    // If a code appears twice, its row and counter keep the last count, while
                    // allcount adds both.
                    switch (status) {
                        case 2:
                            //就诊中
                            countType2 = item.getCount();
                            // A zero count hides the row. Any other count sets the label and shows
                            // the row again.
                            if (countType2 == 0) {
                                in_process_layout.setVisibility(View.GONE);
                            } else {
                                in_process.setText(countType2 + "");
                                in_process_layout.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 3:
                            //已完成
                            countType3 = item.getCount();
                            if (countType3 == 0) {
                                already_over_layout.setVisibility(View.GONE);
                            } else {
                                already_over.setText(countType3 + "");
                                already_over_layout.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 5:
                            //退号申请中
                            countType5 = item.getCount();
                            if (countType5 == 0) {
                                cancel_applying_layout.setVisibility(View.GONE);
                            } else {
                                cancel_applying.setText(countType5 + "");
                                cancel_applying_layout.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 6:
                            //退号申请完成
                            countType6 = item.getCount();
                            if (countType6 == 0) {
                                quit_down_layout.setVisibility(View.GONE);
                            } else {
                                quit_down.setText(countType6 + "");
                                quit_down_layout.setVisibility(View.VISIBLE);
                            }
                            break;
                        case 10:
                            //也是已预约状态，是待就诊
                            countType10 = item.getCount();
                            if (countType10 == 0) {
                                wait_process_layout.setVisibility(View.GONE);
                            } else {
                                wait_process.setText(countType10 + "");
                                wait_process_layout.setVisibility(View.VISIBLE);
                            }
                            break;
                    }
                }
            }
        } else {
            // When there is no status list, every counter is still 0 here, so each test below
            // takes its hiding branch.
            if (countType2 == 0) {
                in_process_layout.setVisibility(View.GONE);
            } else {
                in_process.setText(countType2 + "");
            }
            if (countType3 == 0) {
                already_over_layout.setVisibility(View.GONE);
            } else {
                already_over.setText(countType3 + "");
            }
            if (countType5 == 0) {
                cancel_applying_layout.setVisibility(View.GONE);
            } else {
                cancel_applying.setText(countType5 + "");
            }
            if (countType6 == 0) {
                quit_down_layout.setVisibility(View.GONE);
            } else {
                quit_down.setText(countType6 + "");
            }
            if (countType10 == 0) {
                wait_process_layout.setVisibility(View.GONE);
            } else {
                wait_process.setText(countType10 + "");
            }
        }

        //根据返回setText
        switch (currentSelectedType) {
            // The header title and number follow the current filter. Filter 0 shows the sum over
            // all statuses; any other filter shows that status's counter from this reply.
            case 0:
                a_title.setText(getString(R.string.person_appointment_all));
                a_number.setText(allcount + "");
                break;
            case 2:
                a_title.setText(getString(R.string.in_clinic));
                a_number.setText(countType2 + "");
                break;
            case 3:
                a_title.setText(getString(R.string.already_clinic));
                a_number.setText(countType3 + "");
                break;
            case 5:
                a_title.setText(getString(R.string.applying_quit));
                a_number.setText(countType5 + "");
                break;
            case 6:
                a_title.setText(getString(R.string.already_quit));
                a_number.setText(countType6 + "");
                break;
            case 10:
                a_title.setText(getString(R.string.waiting_clinic));
                a_number.setText(countType10 + "");
                break;
        }

    }

    /**
     * Paging has two steps. onScroll notes that the bottom is in view, and onScrollStateChanged
     * sends the request once scrolling stops.
     */
    private AbsListView.OnScrollListener sl = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // totalItemCount includes the footer. For example, with 10 rows plus the footer, first
            // item 5 and 6 visible items give 11 == 11, so the bottom is reached.
            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
                isLastRow = true;
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Loads the next page only once scrolling settles at the bottom, never after the end
            // of the list has been seen (nodata), and not while a page is in flight.
            if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !nodata && !loading) {
                // PAGE is raised before the request is built. onFailure lowers it again if the
                // load fails.
                PAGE++;
                initHttpRequest(currentSelectedType);
            }
        }
    };

    /**
     * This is the callback mHander uses to hand a page after the first to the list.
     */
    private interface AppiontmentLoadComplete {
        void loadComplete(List<AppointmentInfo> list);
    }


    /**
     * 就诊列表适配器
     */
    public class AppointmentAdapter extends BaseAdapter {

        Context context;
        /**
         * data is the list from the page-1 reply. addList grows that same list, so the adapter and
         * the parsed reply share it.
         */
        List<AppointmentInfo> data;

        public AppointmentAdapter(Context context, List<AppointmentInfo> data) {
            this.context = context;
            this.data = data;
        }

        /**
         * Rows are appended in order. If a ConcurrentModificationException is thrown, it is
         * swallowed, and the rows added before it stay in the list.
         */
        public void addList(List<AppointmentInfo> addList) {
            try {
                for (AppointmentInfo appointment : addList) {
                    data.add(appointment);
                }
            } catch (ConcurrentModificationException e) {
            }
        }

        @Override
        public int getCount() {
            return data == null ? -1 : data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the row id, so ids match the current order of the list.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and its views are cached in a HolderObject stored as the
            // view's tag. A recycled row reads that tag back instead. holder is an adapter field,
            // and each call reassigns it.
            if (convertView == null) {
                holder = new HolderObject();
                RelativeLayout mylayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.person_appiontment_item, null);
                holder.icon = (ImageView) mylayout.findViewById(R.id.left_icon);//左侧图标
                holder.top_number = (TextView) mylayout.findViewById(R.id.top_number); //顶部序号
                holder.top_status = (TextView) mylayout.findViewById(R.id.top_status);//顶部状态
                holder.top_name = (TextView) mylayout.findViewById(R.id.top_name);//病人姓名
                holder.top_disease = (TextView) mylayout.findViewById(R.id.top_disease);//所就诊的科别

                holder.date_info = (TextView) mylayout.findViewById(R.id.date_info);//就诊日期
                holder.week_info = (TextView) mylayout.findViewById(R.id.week_info);//就诊星期
                holder.time_info = (TextView) mylayout.findViewById(R.id.time_info);//就诊时间
                holder.doctor_name = (TextView) mylayout.findViewById(R.id.doctor_name);//医生姓名
                holder.outpatient_type = (TextView) mylayout.findViewById(R.id.outpatient_type);//门诊类型

                holder.hospital_info = (TextView) mylayout.findViewById(R.id.hospital_info);//医院科别名称
                holder.left_bar = (LinearLayout) mylayout.findViewById(R.id.left_bar);
                holder.person_appraise = (TextView) mylayout.findViewById(R.id.person_appraise);
                convertView = mylayout;
                convertView.setTag(holder);
            } else {
                holder = (HolderObject) convertView.getTag();
            }

            final AppointmentInfo info = data.get(position);
            if (info != null) {
                holder.top_number.setText(info.getSerial_num());//顶部流水号
                holder.top_name.setText(info.getPatient_name());//病人姓名
                holder.top_disease.setText(info.getDepartment_name());//科室名称
                holder.date_info.setText(info.getOrder_time_format());//挂号日期
                holder.doctor_name.setText(info.getDoctor_name());//医生姓名
                // The status comes as text and is parsed. Values above 10 are clamped to 10, so
                // status 1 to 10 reads STATUS[0] to STATUS[9]; for example, 12 becomes 10 and
                // reads STATUS[9]. A clamped row is also treated as status 10 below and gets the
                // cancel bar.
                int status = Integer.parseInt(info.getStatus());
                if (status > 10) {
                    status = 10;
                }
                holder.top_status.setText(ParamersInfo.STATUS[status - 1]);//顶部挂号的状态

                // The parsed type is used directly as a 0-based index into OUT_PATIENT_TYPE.
                int outpatient_type = Integer.parseInt(info.getOutpatient_type());//门诊的类型
                //如果就诊完成，而且是未评论
                if (status == 3) {
                    // is_comment "0" enables the review button, which opens the evaluation screen
                    // for this order id with request code 200. Any other value shows a disabled
                    // "reviewed" label.
                    if (TextUtils.equals("0", info.getIs_comment())) {
                        //代表还未评论
                        holder.person_appraise.setEnabled(true);
                        holder.person_appraise.setText("评论");
                        holder.person_appraise.setVisibility(View.VISIBLE);
                        holder.person_appraise.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //打开就诊评价页面
                                Intent intent = new Intent(getActivity(),
                                        ServiceEvaluateActivity.class);
                                intent.putExtra("reg_order_id", info.getId());
                                startActivityForResult(intent, 200);
                            }
                        });
                    } else {
                        holder.person_appraise.setVisibility(View.VISIBLE);
                        holder.person_appraise.setText("已评论");
                        holder.person_appraise.setEnabled(false);
                        holder.person_appraise.setOnClickListener(null);
                    }
                } else {
                    holder.person_appraise.setVisibility(View.GONE);
                }
                holder.outpatient_type.setText(ParamersInfo.OUT_PATIENT_TYPE[outpatient_type]);//门诊类型

                holder.hospital_info.setText(info.getHospital_name() + "-" + info.getDepartment_name());//医院-科室

                // order_time is in seconds and Date needs milliseconds, so it is multiplied by
                // 1000; for example, 3600 becomes 3,600,000.
                long time = Long.parseLong(info.getOrder_time());//挂号的时间
                Date date = new Date(time * 1000);
                // "hh" is the 12-hour clock with no AM/PM marker, in the default time zone. The
                // ampm text from the order is put in front of it further down.
                SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss");
                String sd = format.format(date.getTime());
                holder.time_info.setText(sd);
                //所就诊的星期日期
                Calendar c = Calendar.getInstance();
                Log.e("SPF", "date-->" + date);
                // The Calendar takes the same order instant, and ParamersInfo.getWeekDay turns it
                // into the weekday label.
                c.setTime(date);
                String weekString = ParamersInfo.getWeekDay(c);
                holder.week_info.setText(weekString);
                //上下半天的时间
                holder.time_info.setText(info.getAmpm() + " " + sd);

                //取消预约，只在已预约状态下才有
                if (status == 10) {
                    // Only waiting orders, including clamped ones, show the cancel bar. Tapping it
                    // opens a confirmation dialog.
                    holder.left_bar.setVisibility(View.VISIBLE);
                    holder.left_bar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The negative button, labelled OK, sends the cancellation. The
                            // positive button, labelled cancel, only closes the dialog.
                            new CustomDialog(context)
                                    .setTitle(getString(R.string.cancel_apply))
                                    .setNegativeButton(getString(R.string.ok),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    // This reuses the httpInstance set by
                                                    // initHttpRequest, which always runs before any rows
                                                    // exist. It posts the order id and session to
                                                    // /order/return, and the reply goes to
                                                    // returnHandler.
                                                    RequestParams params = httpInstance.getRequestParams();
                                                    params.put("order_id", info.getId());
                                                    params.put("__session", httpInstance.getSession(getActivity()));
                                                    httpInstance.post("/order/return", params, returnHandler);
                                                    dialog.dismiss();
                                                }
                                            }
                                    )
                                    .setPositiveButton(getString(R.string.cancel),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {
                                                    dialog.dismiss();
                                                }
                                            }
                                    )
                                    .show();
                        }
                    });
                } else {
                    // Hiding the bar for every other status stops a recycled row from a waiting
                    // order from keeping it.
                    holder.left_bar.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        /**
         * Holds the row cache for the call in progress; getView reassigns it on every call.
         */
        private HolderObject holder;

        /**
         * Holds the row's views so that recycled rows skip repeated findViewById lookups.
         */
        public class HolderObject {

            public ImageView icon;//左侧图标
            public TextView top_number;//顶部流水号
            public TextView top_status;//顶部状态
            public TextView top_name;//病人姓名
            public TextView top_disease;//所就诊的科室

            public TextView date_info;//就诊日期
            public TextView week_info;//就诊星期
            public TextView time_info;//就诊时间
            public TextView doctor_name;//就诊医生名称
            public TextView outpatient_type;//门诊类型

            public TextView hospital_info;//挂号的医院的科别
            public TextView person_appraise;//评论
            public LinearLayout left_bar;//左边取消预约的那一栏
        }

        /**
         * Reads the integer "code" from the /order/return reply. Code 0 reports success; 1 and 2
         * report failure; 3, 4 and 5 each show their own message. Any other code shows nothing.
         */
        private AsyncHttpResponseHandler returnHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] header, byte[] responceResults) {
                // The reply may come after the fragment has left its activity.
                if (!isAdded()) {
                    return;
                }
                Object data = JsonParser.parse(statusCode, responceResults, getActivity());
                if (data instanceof Integer) {

                } else if (data == null) {

                } else if (data instanceof String) {
                    JSONTokener token = new JSONTokener((String) data);
                    try {
                        // The reply must parse as a JSON object carrying "code". A missing key
                        // raises JSONException, which is only printed.
                        int code = ((JSONObject) token.nextValue()).getInt("code");
                        switch (code) {
                            case 0:
                                new CustomDialog(getActivity()).setTitle(getString(R.string.with_drawing_success))
                                        .setPositiveButton(getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                        // After a successful cancellation the list returns
                                                        // to the unfiltered view and reloads page 1, so the
                                                        // rows and header counts come from a fresh reply.
                                                        currentSelectedType = 0;
                                                        dataRefresh(0);
                                                    }
                                                }
                                        )
                                        .show();
                                break;

                            // 退号失败
                            case 1:
                            // Codes 1 and 2 share the same failure dialog.
                            case 2:
                                new CustomDialog(getActivity()).setTitle(getString(R.string.with_drawing_failed))
                                        .setPositiveButton(getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                        )
                                        .show();
                                break;

                            case 3:
                                new CustomDialog(getActivity()).setTitle(getString(R.string.with_drawing_repeated))
                                        .setPositiveButton(getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                        )
                                        .show();
                                break;
                            case 4:
                                new CustomDialog(getActivity()).setTitle(getString(R.string.with_drawing_not_exist))
                                        .setPositiveButton(getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                        )
                                        .show();
                                break;
                            case 5:
                                new CustomDialog(getActivity()).setTitle(getString(R.string.cannot_with_drawing))
                                        .setPositiveButton(getString(R.string.ok),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        dialog.dismiss();
                                                    }
                                                }
                                        )
                                        .show();
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] arg1, byte[] arg2, Throwable arg3) {
                // A reply that arrives after the fragment has left its activity is ignored, just
                // as in onSuccess.
                if (!isAdded()) {
                    return;
                }
                // A network failure shows the same failure message as codes 1 and 2.
                new CustomDialog(getActivity()).setTitle(getString(R.string.with_drawing_failed))
                        .setPositiveButton(getString(R.string.ok),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                    }
                                }
                        )
                        .show();
            }

        };
    }
}
