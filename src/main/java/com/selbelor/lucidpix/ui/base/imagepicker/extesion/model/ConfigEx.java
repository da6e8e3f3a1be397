/*
 * Extends the picker library's Config with colour resource ids, toolbar visibility, a camera
 * switch and a mode number. It carries these through a Parcel after the base fields.
 */
package com.selbelor.lucidpix.ui.base.imagepicker.extesion.model;

import android.os.Parcel;

import com.nguyenhoanglam.imagepicker.model.Config;

public class ConfigEx extends Config {
    /**
     * Zero means no resource override; in that case initConfig in the fragment falls back to the
     * base Config colour.
     */
    public int backgroundColorRes;
    public int barColorRes;
    public boolean toolbarVisible = true;
    public boolean cameraEnabled;
    public int modeType = 0;

    public ConfigEx() {
    }

    public ConfigEx(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, after the base class;
        // changing one side alone shifts every later value.
        super(in);
        this.backgroundColorRes = in.readInt();
        this.barColorRes = in.readInt();
        this.toolbarVisible = in.readByte() != 0;
        this.cameraEnabled = in.readByte() != 0;
        this.modeType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.backgroundColorRes);
        dest.writeInt(this.barColorRes);
        dest.writeByte(this.toolbarVisible ? (byte) 1 : (byte) 0);
        dest.writeByte((byte) (cameraEnabled ? 1 : 0));
        dest.writeInt(modeType);
    }

    public static final Creator<ConfigEx> CREATOR = new Creator<ConfigEx>() {
        @Override
        public ConfigEx createFromParcel(Parcel source) {
            return new ConfigEx(source);
        }

        @Override
        public ConfigEx[] newArray(int size) {
            return new ConfigEx[size];
        }
    };
}
