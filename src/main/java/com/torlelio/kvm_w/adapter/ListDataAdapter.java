/*
 * Shows a list of strings as rows of R.layout.list_item, rewriting the letters A to D in each
 * string before display and recycling row views through a ViewHolder kept in each view's tag.
 */
package com.torlelio.kvm_w.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlelio.kvm_w.R;
import com.torlelio.kvm_w.utils.Dlog;

import java.util.ArrayList;

public class ListDataAdapter extends BaseAdapter {

    private ArrayList<String> mArrayList;
    private Context mContext;
    private ViewHolder holder;

    public ListDataAdapter(Context context, ArrayList<String> arrayList) {
        this.mContext = context;
        this.mArrayList = arrayList;
    }

    /**
     * Only swaps the list reference; getCount and getView read the new list on their next call.
     */
    public void updateArray(ArrayList<String> arrayList) {
        this.mArrayList = arrayList;
    }

    @Override
    public int getCount() {
        return mArrayList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A null view means there is no recycled row. The inflated row keeps its holder in the
        // tag, so later reuse skips findViewById.
        if (view == null) {

            holder = new ViewHolder();
            LayoutInflater layoutInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.list_item, null);
            holder.mTextview = view.findViewById(R.id.textView);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Each A is removed and B, C and D become '-', ' ' and ':', so "AB1C2D3" shows as "-1
        // 2:3".
        holder.mTextview.setText(mArrayList.get(i)
                .replace("A", "")
                .replace("B", "-")
                .replace("C", " ")
                .replace("D", ":"));
        Dlog.i("Array" + mArrayList.size(), mArrayList.get(i));
        return view;
    }

    class ViewHolder {
        TextView mTextview;
    }
}
