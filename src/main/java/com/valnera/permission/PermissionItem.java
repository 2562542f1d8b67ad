package com.valnera.permission;

/**
 * 待申请的权限
 */
public class PermissionItem {
    private String mValue;

    public PermissionItem(String value) {
        mValue = value;
    }

    /**
     * The permission name, e.g. android.permission.BLUETOOTH_SCAN.
     */
    public String getValue() {
        return mValue;
    }
}
