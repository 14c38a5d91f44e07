/*
 * Shows a paged list of consult items fetched by posting to "/home/consult" with a session, page
 * number and page size of 10. The first page's reply creates the adapter. When the user scrolls to
 * the bottom and stops, the next page is requested, and its reply is appended through
 * loadCompleteListener. The fields PAGE, loading, nodata and isLastRow are shared by the scroll
 * listener, the request method and the reply handler, and they keep only one request in flight and
 * stop paging once a short page arrives. A footer row shows loading, no-data or failure text, and
 * tapping an item opens GuideAdvisoryActivity.
 */
package com.zenrolia.android.activities.person;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrolia.android.R;
import com.zenrolia.android.activities.GuideAdvisoryActivity;
import com.zenrolia.android.beans.ConsultBeans;
import com.zenrolia.android.beans.ConsultItem;
import com.zenrolia.android.http.HttpInteractive;
import com.zenrolia.android.utils.JsonParser;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;

@SuppressLint("InflateParams")
public class ConsultFragment extends Fragment {

    private TextView tv_loading;
    // 加载进度条
    private ProgressBar progressBar;
    // 请求页数
    private int PAGE = 1;
    /**
     * Page size; a reply with fewer items than this marks the end of the data.
     */
    private int PAGESIZE = 10;
    /**
     * Set by onScroll when the last row, footer included, is visible; cleared only after a later
     * page is appended.
     */
    boolean isLastRow = false;
    /**
     * True once a reply was shorter than PAGESIZE; while true, scrolling requests no more pages.
     */
    boolean nodata = false;
    boolean loading = false; // 一页正在加载
    ListView consultListView;
    // 后台请求实例
    private HttpInteractive httpInstance;
    Context context;
    /**
     * Created only by a page-1 reply, so the click handler and loadCompleteListener rely on that
     * reply having come first.
     */
    ConsultAdapter mAdapter;
    Gson gson;

    public ConsultFragment() {

    }

    /**
     * onCreateView takes context from the host and makes gson again, so a fragment that the system
     * re-creates through the no-argument constructor works the same.
     */
    public ConsultFragment(Context context) {
        super();
        gson = new Gson();
        this.context = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.person_consult_list, null);
        context = getActivity();
        // gson is made here too, because the no-argument constructor leaves it null.
        gson = new Gson();
        consultListView = (ListView) rootView.findViewById(R.id.person_consult_list);
        initListView();
        // A new view starts from page 1, so that its list gets an adapter of its own.
        PAGE = 1;
        initHttpRequest();
        return rootView;
    }


    public void initListView() {
        // The footer is added before any adapter is set, which older ListView versions require.
        View footerView = LayoutInflater.from(context).inflate(R.layout.list_item_footer, null);
        footerView.setClickable(false);
        progressBar = (ProgressBar) footerView.findViewById(R.id.pb_loading);
        tv_loading = (TextView) footerView.findViewById(R.id.tv_loading);
        // The footer is disabled and not clickable, so it only shows status.
        footerView.setEnabled(false);
        consultListView.addFooterView(footerView);
        consultListView.setOnScrollListener(sl);
        loadCompleteListener = new ConsultLoadComplete() {
            @Override
            public void loadComplete(List<ConsultItem> list) {
                mAdapter.addList(list);
                mAdapter.notifyDataSetChanged();
            }
        };
        // 点击事件
        consultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer sits at position size(); with 10 items it is position 10, and 10 > 10
                // fails, so tapping it opens nothing.
                if (mAdapter.getlist().size() > position) {
                    Intent nextIntent = new Intent(context, GuideAdvisoryActivity.class);
                    nextIntent.putExtra("object_id", mAdapter.getlist().get(position).getObject_id());
                    nextIntent.putExtra("object_type", 1);
                    nextIntent.putExtra("object_name", mAdapter.getlist().get(position).getObj_name());
                    startActivity(nextIntent);
                }
            }
        });
    }

    private void initHttpRequest() {
        // Set before posting so the scroll listener cannot start a second request; both reply
        // callbacks clear it.
        loading = true;
        httpInstance = HttpInteractive.getInstance();
        RequestParams param = httpInstance.getRequestParams();
        String session = httpInstance.getSession(context);
        param.put("__session", session);
        param.put("page", PAGE);
        param.put("pagesize", PAGESIZE);
        // The reply arrives in mHander, which reads PAGE to decide whether to replace or append.
        httpInstance.post("/home/consult", param, mHander);
    }

    // 滚动条监听
    private AbsListView.OnScrollListener sl = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount includes the footer; with 11 rows, first visible 6 and 5 visible, 6 +
            // 5 = 11 marks the last row.
            if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0)
                isLastRow = true;

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // PAGE is raised before the request is sent; a failed request lowers it again. No
            // page is asked for while one is in flight.
            if (isLastRow && scrollState == SCROLL_STATE_IDLE) {
                if (!nodata && !loading) {
                    // From page 1 this asks for page 2; the reply sees PAGE != 1 and appends.
                    PAGE++;
                    initHttpRequest();
                }
            }
        }
    };
    private AsyncHttpResponseHandler mHander = new AsyncHttpResponseHandler() {
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // The reply may come after the fragment has left its activity.
            if (!isAdded())
                return;
            loading = false;
            Object object = JsonParser.parse(statusCode, responseBody, (Activity) context);
            // An Integer from JsonParser ends handling with the list unchanged; loading is already
            // cleared above.
            if (object instanceof Integer) {
                return;
            }
            if (object != null) {
                if (object instanceof String) {
                    ConsultBeans consult = gson.fromJson((String) object, ConsultBeans.class);
                    List<ConsultItem> cosultList = consult.getList();
                    // Page 1 replaces the adapter, so a re-created view starts a new list; later
                    // pages append and clear isLastRow, so a fresh scroll to the bottom is needed
                    // for the next page.
                    if (PAGE == 1) {
                        mAdapter = new ConsultAdapter(context, cosultList);
                        consultListView.setAdapter(mAdapter);
                    } else {
                        isLastRow = false;
                        loadCompleteListener.loadComplete(cosultList);

                    }
                    // With 7 items, 7 < 10 sets nodata and shows the no-data text; exactly 10
                    // keeps paging open, so one more request may return fewer items.
                    if (cosultList.size() < PAGESIZE) {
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

        // The page was not loaded, so the next stop at the bottom asks for it again.
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            if (!isAdded())
                return;
            loading = false;
            // Undoes the increment made before the request, so the retry asks for the same page.
            PAGE--;
            progressBar.setVisibility(View.GONE);
            tv_loading.setText(getString(R.string.load_failed));
        }

    };
    private ConsultLoadComplete loadCompleteListener;

    /**
     * Lets the reply handler append a later page without referring to the adapter directly.
     */
    private interface ConsultLoadComplete {
        public void loadComplete(List<ConsultItem> list);
    }

    /**
     * Backs the list with the list from the page-1 reply and appends later pages to that same
     * list.
     */
    public class ConsultAdapter extends BaseAdapter {

        Context context;
        List<ConsultItem> data;
        private HolderObject holder;

        public ConsultAdapter(Context context, List<ConsultItem> data) {
            this.context = context;
            this.data = data;
        }

        /**
         * Appends in reply order; the caller must call notifyDataSetChanged afterwards, as
         * loadCompleteListener does.
         */
        public void addList(List<ConsultItem> addlist) {
            try {
                for (ConsultItem c : addlist) {
                    data.add(c);
                }
            } catch (ConcurrentModificationException e) {

            }

        }

        public List<ConsultItem> getlist() {
            return data;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled; a new row stores its HolderObject as a tag, and a reused row
            // reads it back, so findViewById runs once per row view.
            if (convertView == null) {
                holder = new HolderObject();
                RelativeLayout mylayout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.person_consult_item, null);
                holder.obj_name = (TextView) mylayout.findViewById(R.id.obj_name);
                holder.contenTextView = (TextView) mylayout.findViewById(R.id.consult_content);
                holder.timeTextView = (TextView) mylayout.findViewById(R.id.consult_time);
                holder.consult_icon = (ImageView) mylayout.findViewById(R.id.consult_icon);
                convertView = mylayout;
                convertView.setTag(holder);
            } else {
                holder = (HolderObject) convertView.getTag();
            }

            ConsultItem item = data.get(position);
            if (item != null) {
                String contentString = item.getContent();
                if (contentString != null) {
                    holder.contenTextView.setText(contentString);
                } else {
                    holder.contenTextView.setText("");
                }
                holder.obj_name.setText(item.getObj_name() + "");
                // create_time is read as seconds since the epoch and multiplied by 1000 for
                // milliseconds, so 1500 becomes 1,500,000 ms; it is then formatted in the device's
                // default time zone.
                Date date = new Date(Long.parseLong(item.getCreate_time() + "") * 1000);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                String sd = format.format(date.getTime());
                holder.timeTextView.setText(sd);
            }
            // An is_read value of 1 hides the icon with INVISIBLE, which keeps its space in the
            // layout; any other value shows it.
            if (1 == item.getIs_read()) {
                holder.consult_icon.setVisibility(View.INVISIBLE);
            } else {
                holder.consult_icon.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        /**
         * Holds one row's child views so they are found once and reused on recycling.
         */
        public class HolderObject {
            public TextView obj_name;
            public TextView contenTextView;
            public TextView timeTextView;
            public ImageView consult_icon;
        }

    }
}
