/*
 * Backs a RecyclerView of devices with one row per address: updateItem inserts or replaces by
 * address, removeItem deletes by address, and each change sends the narrowest notify call so only
 * the affected row redraws. A row shows the name, or the address when the name is empty, and a
 * connected or disconnected label from mState. Clicks go to one listener with the row's current
 * position, which getItem turns back into a DeviceItem.
 */
package com.valnera.bt;

import android.bluetooth.BluetoothProfile;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import zddz.smarttravel.R;

/**
 * Device list keyed by address: each address appears at most once.
 */
public class DeviceItemRAdapter extends RecyclerView.Adapter<DeviceItemRAdapter.ViewHolder> {
    private final List<DeviceItem> mList = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tv_name;
        TextView tv_connecting;

        ViewHolder(View itemView) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_connecting = itemView.findViewById(R.id.tv_connecting);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Returns null for a position outside the list.
     */
    public DeviceItem getItem(int position) {
        // Out-of-range positions give null instead of an IndexOutOfBoundsException from the list.
        if (position < 0 || position >= mList.size()) {
            return null;
        }
        return mList.get(position);
    }

    /**
     * Adds the item, or replaces the one with the same address.
     */
    public void updateItem(DeviceItem item) {
        for (int i = 0; i < mList.size(); i++) {
            // Linear search by address; the match is replaced in place and keeps its position, so
            // a name update to the third device redraws row 2 only.
            if (mList.get(i).mAddress.equals(item.mAddress)) {
                mList.set(i, item);
                notifyItemChanged(i);
                return;
            }
        }
        // New addresses are appended at the end of the list.
        mList.add(item);
        notifyItemInserted(mList.size() - 1);
    }

    public void removeItem(String address) {
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).mAddress.equals(address)) {
                mList.remove(i);
                notifyItemRemoved(i);
                return;
            }
        }
    }

    public void clear() {
        mList.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            // The position is read at click time, not bind time, so rows shifted by inserts or
            // removals report their current index; NO_POSITION during a pending change is ignored.
            int position = holder.getAdapterPosition();
            if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
                mOnItemClickListener.onItemClick(v, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DeviceItem item = mList.get(position);
        holder.tv_name.setText(TextUtils.isEmpty(item.mName) ? item.mAddress : item.mName);
        // Every state other than STATE_CONNECTED, connecting included, shows as disconnected.
        holder.tv_connecting.setText(item.mState == BluetoothProfile.STATE_CONNECTED
                ? R.string.device_connected : R.string.device_disconnected);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }
}
