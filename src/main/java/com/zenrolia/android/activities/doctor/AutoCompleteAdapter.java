/*
 * Shows a list of maps as rows of each map's "name" text, coloring in red the part that matches
 * the keyword string given at construction. A recycled row keeps its TextView in a ViewHolder tag,
 * so the view lookup runs once per row view rather than once per bind.
 */
package com.zenrolia.android.activities.doctor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenrolia.android.R;

import java.util.List;
import java.util.Map;

class AutoCompleteAdapter extends BaseAdapter {
    /**
     * May be null, in which case getCount reports zero rows. Each map needs a "name" entry, which
     * getView reads.
     */
    List<Map<String, Object>> list;
    private Context context;
    private String keywords;

    public AutoCompleteAdapter(Context context, List<Map<String, Object>> list,
                               String keywords) {
        this.context = context;
        this.list = list;
        this.keywords = keywords;
    }

    public int getCount() {
        return list != null ? list.size() : 0;
    }

    public Object getItem(int index) {
        return list.get(index);
    }

    public long getItemId(int index) {
        return index;
    }

    @SuppressLint("InflateParams")
    public View getView(int index, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means a new row is inflated and its holder attached as the tag.
        // Otherwise the recycled row's holder is read back from that tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(
                    R.layout.hospital_autocomplete_list_item, null);

            viewHolder.tv_hospital_name = (TextView) convertView
                    .findViewById(R.id.tv_hospital_name);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        String text = list.get(index).get("name").toString();
        SpannableStringBuilder str = new SpannableStringBuilder(text);

        // An exact match colors the whole text, from 0 to keywords.length().
        if (text.equals(keywords)) {
            str.setSpan(new ForegroundColorSpan(context.getResources().getColor(
                    R.color.red_text_light)), 0, keywords.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        } else if (!text.equals("") && text.contains(keywords)) {
            // highlight the first occurrence of the keywords
            int start = text.indexOf(keywords);
            // Only the first occurrence is colored. For example, text "City Hospital" with
            // keywords "Hosp" gives start 5 and colors characters 5 to 9.
            str.setSpan(new ForegroundColorSpan(context.getResources().getColor(
                    R.color.red_text_light)), start,
                    start + keywords.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }

        viewHolder.tv_hospital_name.setText(str);
        return convertView;
    }

    class ViewHolder {
        TextView tv_hospital_name;
    }
}
