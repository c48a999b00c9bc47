/*
 * Binds messages to list rows that show an unread marker and, in delete mode, a checkbox for
 * selecting messages. The selected ids live in strListIds: boxes add or remove their row's id,
 * setAllSelect fills or empties it for the whole list, and updateData removes the selected
 * messages from the list and clears it. Every change of mode or selection ends in
 * notifyDataSetChanged, so the rows are redrawn from this state. getSelectedIds hands the caller
 * the live list rather than a copy.
 */
package com.altevan.consumer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.altevan.consumer.R;
import com.altevan.consumer.entity.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * 消息中心
 *
 */
public class MessageListAdapter extends BaseAdapter {

    /**
     * Delete mode: when true the boxes show and the unread markers are hidden.
     */
    private boolean isShow = false;
    /**
     * When true, every bound row is ticked. setAllSelect puts every message's id in strListIds.
     */
    private boolean allSelect = false;

    private LayoutInflater inflater;
    private List<Msg> list;
    /**
     * Ids of the ticked messages. The box listener keeps it free of duplicates.
     */
    private List<String> strListIds;

    public MessageListAdapter(Context context, List<Msg> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
        strListIds = new ArrayList<>();
    }


    public List<String> getSelectedIds() {
        return strListIds;
    }

    /**
     * With messages 1, 2 and 3, setAllSelect(true) leaves [1, 2, 3] and setAllSelect(false) leaves
     * the list empty, even if some messages were ticked by hand.
     */
    public void setAllSelect(boolean allSelect) {
        this.allSelect = allSelect;
        // Rows off the screen are selected or cleared too, not only those drawn again.
        strListIds.clear();
        if (allSelect) {
            for (Msg msg : list) {
                strListIds.add(msg.getId());
            }
        }
        notifyDataSetChanged();
    }


    /**
     * Toggles delete mode; the selection and allSelect are left as they are.
     */
    public void isShowDelete(boolean isShow) {
        this.isShow = isShow;
        notifyDataSetChanged();
    }


    /**
     * For each selected id, removes the first message with that id; for example, selection [2]
     * over messages 1, 2, 3 leaves 1 and 3. The selection is then cleared and the list redrawn.
     * allSelect is left unchanged, so while it is true the redrawn rows tick themselves and add
     * their ids again.
     */
    public void updateData() {
        for (int i = 0; i < strListIds.size(); i++) {
            String id = strListIds.get(i);
            for (int j = 0; j < list.size(); j++) {
                if (id.equals(list.get(j).getId())) {
                    list.remove(j);
                    break;
                }
            }
        }

        strListIds.clear();
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ViewHolder viewHolder ;
        // New rows are inflated and tagged with their holder; recycled rows reuse it.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_me_msg_list,parent,false);
            viewHolder = new ViewHolder();
            viewHolder.imgStatus = (ImageView) convertView.findViewById(R.id.img_status);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
            viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_content);
            viewHolder.cbSelect = (CheckBox) convertView.findViewById(R.id.cb_select);
            viewHolder.splitLine = convertView.findViewById(R.id.split_line);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Msg msg = list.get(i);
        String strStatus = msg.getStatus();
        // Only status "0" shows the unread marker; any other value, including null, hides it. In
        // delete mode the branch below hides it again, overriding this check.
        if ("0".equals(strStatus)) {
            viewHolder.imgStatus.setVisibility(View.VISIBLE);
        }else {
            viewHolder.imgStatus.setVisibility(View.INVISIBLE);
        }


        viewHolder.tvContent.setText(msg.getContent());
        // The listener left from the view's previous message is dropped before the box is reset,
        // and the box is tagged with this message's id for the new listener.
        viewHolder.cbSelect.setOnCheckedChangeListener(null);
        viewHolder.cbSelect.setChecked(false);
        viewHolder.cbSelect.setTag(msg.getId());
        if (isShow) {
            viewHolder.cbSelect.setVisibility(View.VISIBLE);
            viewHolder.imgStatus.setVisibility(View.INVISIBLE);
        }else {
            viewHolder.cbSelect.setVisibility(View.GONE);
        }

        // The id is read from the tag, not captured, so a reused box always updates the message it
        // now shows. An add happens only if the id is absent, and a remove only if it is present.
        viewHolder.cbSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                String strId = (String) ((CheckBox)buttonView).getTag();
                if (isChecked) {
                    if (!strListIds.contains(strId)) {
                        strListIds.add(strId);
                    }
                }else {
                    if (strListIds.contains(strId)){
                        strListIds.remove(strId);
                    }
                }

            }
        });

        // Runs after the listener is attached, so under select-all a drawn row is ticked and its id
        // kept. Otherwise the box shows whether this message is in the selection.
        if (allSelect) {
            viewHolder.cbSelect.setChecked(true);
        }else {
            viewHolder.cbSelect.setChecked(strListIds.contains(msg.getId()));
        }
        // The divider is hidden only on the last row, for example the fourth of four messages.
        // Both branches set it, so a recycled row gets the right state back.
        if (i == list.size() - 1) {
            viewHolder.splitLine.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.splitLine.setVisibility(View.VISIBLE);
        }

        return convertView;
    }


    /**
     * Caches a row's child views, including the divider, so that recycled rows skip the lookups.
     */
    class ViewHolder {
        ImageView imgStatus;
        TextView tvTime;
        TextView tvContent;
        CheckBox cbSelect;
        View splitLine;
    }


}
