/*
 * Holds the permissions a permission screen still has to request, as a ListView adapter with one
 * row per permission value and no duplicates. addPermissions, removePermission and removal through
 * getList change the rows and call notifyDataSetChanged; getPermissions returns the values in row
 * order. Each row looks up its title and function in R.array.permissions, read as consecutive
 * triples.
 */
package com.valnera.permission;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import zddz.smarttravel.R;

/**
 * Rows of the runtime permissions still pending. R.array.permissions holds, for each known
 * permission, its name, its title and the function that needs it.
 */
public class PermissionAdapter extends BaseAdapter {
    private final List<PermissionItem> mList = new ArrayList<>();

    /**
     * Adds the permissions not yet listed; null adds nothing.
     */
    public void addPermissions(String[] permissions) {
        if (permissions == null) {
            return;
        }
        for (String permission : permissions) {
            // Values already listed are skipped, so a second request that is merged in keeps one
            // row each; adding fine and coarse location twice leaves two rows.
            if (indexOf(permission) < 0) {
                mList.add(new PermissionItem(permission));
            }
        }
        notifyDataSetChanged();
    }

    public void removePermission(String permission) {
        int index = indexOf(permission);
        if (index >= 0) {
            mList.remove(index);
            notifyDataSetChanged();
        }
    }

    /**
     * A live view of the rows. Removing through it, or through its iterator, updates the list.
     */
    public List<PermissionItem> getList() {
        // AbstractList builds its iterator on remove(int), so removing through the iterator also
        // refreshes the view; add and set are not overridden and throw
        // UnsupportedOperationException.
        return new AbstractList<PermissionItem>() {
            @Override
            public PermissionItem get(int index) {
                return mList.get(index);
            }

            @Override
            public int size() {
                return mList.size();
            }

            @Override
            public PermissionItem remove(int index) {
                PermissionItem item = mList.remove(index);
                notifyDataSetChanged();
                return item;
            }
        };
    }

    public String[] getPermissions() {
        String[] permissions = new String[mList.size()];
        for (int i = 0; i < permissions.length; i++) {
            // Order follows the rows, which is the order the permissions were first added.
            permissions[i] = mList.get(i).getValue();
        }
        return permissions;
    }

    private int indexOf(String permission) {
        for (int i = 0; i < mList.size(); i++) {
            if (mList.get(i).getValue().equals(permission)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as id, so ids shift when earlier rows are removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.permission_item, parent, false);
        }
        String value = mList.get(position).getValue();
        // An unknown permission shows its short name and no function.
        String title = value.substring(value.lastIndexOf('.') + 1);
        String function = "";
        String[] permissions = parent.getResources().getStringArray(R.array.permissions);
        // Steps by three over name, title and function; the i + 2 bound ignores a trailing
        // incomplete triple.
        for (int i = 0; i + 2 < permissions.length; i += 3) {
            if (permissions[i].equals(value)) {
                title = permissions[i + 1];
                function = permissions[i + 2];
                break;
            }
        }
        ((TextView) convertView.findViewById(R.id.tv_permission)).setText(title);
        ((TextView) convertView.findViewById(R.id.tv_function)).setText(function);
        return convertView;
    }
}
