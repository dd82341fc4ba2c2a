package com.welrerio.wifi.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One timer of a device. uniId tells the timer editor which entry of the list to edit; a delay
 * timer switches after a duration instead of at a clock time.
 */
public class TimerDetailItem implements Parcelable {
    public String uniId;
    private boolean enabled;
    private boolean delay;

    public TimerDetailItem() {
    }

    protected TimerDetailItem(Parcel in) {
        uniId = in.readString();
        enabled = in.readByte() != 0;
        delay = in.readByte() != 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDelay() {
        return delay;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniId);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (delay ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TimerDetailItem> CREATOR = new Creator<TimerDetailItem>() {
        @Override
        public TimerDetailItem createFromParcel(Parcel in) {
            return new TimerDetailItem(in);
        }

        @Override
        public TimerDetailItem[] newArray(int size) {
            return new TimerDetailItem[size];
        }
    };
}
