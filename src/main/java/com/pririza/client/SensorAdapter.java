/*
 * List adapter showing one row per added item, each with a title, description, logo and an
 * optional switch, looked up by an int type. update changes an item's text and switch value but
 * does not redraw. Callers follow it with notifyDataSetChanged, which this class throttles to at
 * most one redraw per 300 ms window, plus one deferred redraw when further calls arrive inside the
 * window.
 */
package com.pririza.client;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.List;

public class SensorAdapter extends BaseAdapter {

    private static final int MSG_UPDATE = 0;
    private final Context mContext;
    private Handler mHandler = null;
    private boolean updating = false;
    private boolean pending = false; // a change came while updating, to show when the wait ends
    private List<Item> mSensorList = new LinkedList<Item>();
    private CompoundButton.OnCheckedChangeListener mListener;

    public SensorAdapter(Context context)
    {
        this.mContext = context;

        // A Handler built with no Looper argument binds to the constructing thread's Looper. The
        // adapter must therefore be created on a thread that has one, such as the UI thread.
        mHandler =  new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == MSG_UPDATE) {
                    // Drops any other queued MSG_UPDATE so only one window timer is live. A
                    // pending redraw here starts a new window through notifyDataSetChanged.
                    mHandler.removeMessages(MSG_UPDATE);
                    updating = false;
                    if (pending) {
                        pending = false;
                        notifyDataSetChanged();
                    }
                }
            }
        };
    }

    public void add(int type, String title, String desc, int logo){
        add(type, title, desc, logo, false, false);
    }

    public void add(int type, String title, String desc, int logo, boolean needSwitch, boolean value){
        Item item = new Item(type, title, desc, logo, needSwitch, value);
        mSensorList.add(item);
    }

    public int getCount()
    {
        return mSensorList.size();
    }

    public Object getItem(int position)
    {
        return mSensorList.get(position);
    }

    /**
     * Returns the first item with the type, or null if there is none.
     */
    public Item getItemFromType(int type){
        for (int i = 0; i < mSensorList.size(); i++){
            if (type == mSensorList.get(i).mType){
                return mSensorList.get(i);
            }
        }
        return null;
    }

    /**
     * The id is the position itself.
     */
    public long getItemId(int id)
    {
        return id;
    }

    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.mContext);
            convertView = inflater.inflate(R.layout.row_sensor, parent, false);
        }

        // The holder kept in the view's tag lets a recycled row skip the findViewById lookups.
        SensorViewHolder holder = (SensorViewHolder)convertView.getTag();
        if (holder == null)
        {
            holder = new SensorViewHolder();
            holder.title = ((TextView)convertView.findViewById(R.id.pseudo));
            holder.description = ((TextView)convertView.findViewById(R.id.text));
            holder.image = ((ImageView)convertView.findViewById(R.id.avatar));
            holder.aSwitch =(Switch)convertView.findViewById(R.id.switch1);
            convertView.setTag(holder);
        }
        Item item = (Item) getItem(position);
        holder.title.setText(item.mTitle);
        holder.description.setText(item.mDesc);
        holder.image.setImageResource(item.mLogo);

        if(item.mNeedSwitch){
            holder.aSwitch.setVisibility(View.VISIBLE);
            // The switch id is set to the item type so the shared listener can tell which sensor
            // changed. The tag keeps the row position.
            holder.aSwitch.setId(item.mType);
            holder.aSwitch.setOnCheckedChangeListener(mListener);
            holder.aSwitch.setTag(position);
            holder.aSwitch.setChecked(item.mSwitchValue);
        }
        else {
            // Hidden explicitly because a recycled row may have shown a switch.
            holder.aSwitch.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Example: calls at 0, 100 and 200 ms redraw once at 0 and mark a redraw pending. At 300 ms
     * the handler redraws again and opens a new window that ends at 600 ms.
     */
    public void notifyDataSetChanged() {
        if(updating == false) {
            updating = true;
            super.notifyDataSetChanged();

            mHandler.sendEmptyMessageDelayed(MSG_UPDATE, 300);
        }
        else
            pending = true;
    }

    public void setListener(CompoundButton.OnCheckedChangeListener l){
        mListener = l;
    }

    public void update(int type, String desc){
        // The short form always sets the switch value to false.
        update(type, desc, false);
    }

    public void update(int type, String desc, boolean value)
    {
        // Only the first item with the type is changed, and an unknown type is ignored.
        for (int i = 0; i < mSensorList.size(); i++)
            if (type == mSensorList.get(i).mType){
                mSensorList.get(i).mDesc = desc;
                mSensorList.get(i).mSwitchValue = value;
                return;
            }
    }

    public class Item {

        public int mType;
        public String mTitle;
        public String mDesc;
        public int mLogo;
        public boolean mNeedSwitch;
        public boolean mSwitchValue;

        public Item(int type, String title, String desc, int logo, boolean needSwitch, boolean value){
            mType = type;
            mTitle = title;
            mDesc = desc;
            mLogo = logo;
            mNeedSwitch = needSwitch;
            mSwitchValue = value;
        }
    }

    public class SensorViewHolder
    {
        public TextView description;
        public ImageView image;
        public TextView title;
        public Switch aSwitch;
    }
}
