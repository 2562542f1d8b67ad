package com.valnera.bt;

import org.litepal.crud.LitePalSupport;

/**
 * A scanned light whose scan record holds 5A44, kept by address. mfudata is the scan record in hex.
 */
public class DevRecord extends LitePalSupport {
    private String name;
    private String address;
    public String mfudata;

    public DevRecord() {
    }

    public DevRecord(String name, String address, String mfudata) {
        this.name = name;
        this.address = address;
        this.mfudata = mfudata;
    }
}
