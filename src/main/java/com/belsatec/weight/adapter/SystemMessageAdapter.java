/*
 * Lists system messages in a fixed layout and sets each row's title from the message. Rows are
 * reused through a ViewHolder kept in the view's tag. A recycled view without a holder is treated
 * like a new one and inflated again.
 */
package com.belsatec.weight.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belsatec.weight.R;
import com.belsatec.weight.model.result.SystemMessage;

import java.util.ArrayList;
import java.util.List;

public class SystemMessageAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor replaces this empty list with its argument, so the adapter shows the
     * caller's list by reference.
     */
    private List<SystemMessage> items = new ArrayList<SystemMessage>();

    public SystemMessageAdapter(Context context, List<SystemMessage> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SystemMessage getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder view = null;

            // Reading the tag first lets the check below rebuild the row when a passed-in view
            // carries no holder, instead of failing on a null holder.
            if(convertView != null) {
                view=(ViewHolder) convertView.getTag();
            }

            if (convertView == null ||view==null) {

                convertView = LayoutInflater.from(context).inflate(R.layout.activity_system_msg_listitem, null);

                view = new ViewHolder();
                view.title = (TextView) convertView.findViewById(R.id.title);
                view.date = (TextView) convertView.findViewById(R.id.date);

                convertView.setTag(view);
            }

            SystemMessage systemMessage = getItem(position);
            view.title.setText(systemMessage.getMsgTitle());

        return convertView;
    }


    static class ViewHolder {
        TextView date;
        TextView title;
        TextView content;
    }
}
