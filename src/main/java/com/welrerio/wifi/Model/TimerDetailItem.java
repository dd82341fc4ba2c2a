package com.welrerio.wifi.Model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One timer of a device. uniId tells the timer editor which entry of the list to edit; a delay
 * timer switches after a duration instead of at a clock time.
 * <p>
 * hour and minute are the time of day, or for a delay timer the wait. weekDays holds the days a
 * clock timer repeats on, bit 0 Monday to bit 6 Sunday; 0 runs it once. channel is the channel of
 * a multi-channel switch it switches, from 1, or 0 for the whole device; powerOn is its action,
 * switching on or off. ProtocolCodec.buildSetTimersCommand gives the bytes a device keeps it as.
 * <p>
 * The screens hand a list of timers to the editors with Intent.putExtra, which takes an ArrayList
 * as Serializable, and get it back as Parcelables, so a timer is both.
 */
public class TimerDetailItem implements Parcelable, Serializable {
    public String uniId;
    private boolean enabled;
    private boolean delay;
    private int hour;
    private int minute;
    private int weekDays;
    private int channel;
    private boolean powerOn;

    public TimerDetailItem() {
    }

    protected TimerDetailItem(Parcel in) {
        uniId = in.readString();
        enabled = in.readByte() != 0;
        delay = in.readByte() != 0;
        hour = in.readInt();
        minute = in.readInt();
        weekDays = in.readInt();
        channel = in.readInt();
        powerOn = in.readByte() != 0;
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

    public void setDelay(boolean delay) {
        this.delay = delay;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public int getWeekDays() {
        return weekDays;
    }

    public void setWeekDays(int weekDays) {
        this.weekDays = weekDays;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public boolean isPowerOn() {
        return powerOn;
    }

    public void setPowerOn(boolean powerOn) {
        this.powerOn = powerOn;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniId);
        dest.writeByte((byte) (enabled ? 1 : 0));
        dest.writeByte((byte) (delay ? 1 : 0));
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(weekDays);
        dest.writeInt(channel);
        dest.writeByte((byte) (powerOn ? 1 : 0));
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
