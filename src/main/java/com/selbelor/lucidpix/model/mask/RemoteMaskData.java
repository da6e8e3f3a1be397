package com.selbelor.lucidpix.model.mask;

/**
 * One frame entry of the Realtime Database, filled field by field from its keys. The name is the
 * entry's key.
 */
public final class RemoteMaskData {

    public String name;
    public String thumb;
    public String frame;
    public String depth;
    public int framelayer;
    public long timestamp;
    public boolean premium;
    public String productid;

    public RemoteMaskData() {
    }
}
