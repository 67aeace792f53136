/*
 * Holds the socket options of a VPN configuration and copies them across an Android Parcel. The
 * four nullable Booleans each use one three-state byte. The nullable queue length is written as a
 * presence byte, followed by the int only when a value exists. The writer and the Parcel
 * constructor must keep the same field order.
 */
package com.garleria.ignitervpn.config;

import android.os.Parcel;
import android.os.Parcelable;

public class TCP implements Parcelable {
    public Boolean   no_delay;
    public Boolean   keep_alive;
    public Boolean   reuse_port;
    public Boolean   fast_open;
    public Integer   fast_open_qlen;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The encoding is 0 for null, 1 for true and 2 for false. The constructor reads the bytes
        // back in this order.
        dest.writeByte((byte) (no_delay == null ? 0 : no_delay ? 1 : 2));
        dest.writeByte((byte) (keep_alive == null ? 0 : keep_alive ? 1 : 2));
        dest.writeByte((byte) (reuse_port == null ? 0 : reuse_port ? 1 : 2));
        dest.writeByte((byte) (fast_open == null ? 0 : fast_open ? 1 : 2));
        // For example, 5 is written as byte 1 followed by int 5, while null is written as byte 0
        // with no int after it.
        if (fast_open_qlen == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(fast_open_qlen);
        }
    }


    public TCP(Parcel in) {
        byte tmpNo_delay = in.readByte();
        this.no_delay = tmpNo_delay == 0 ? null : tmpNo_delay == 1;
        byte tmpKeep_alive = in.readByte();
        this.keep_alive = tmpKeep_alive == 0 ? null : tmpKeep_alive == 1;
        byte tmpReuse_port = in.readByte();
        this.reuse_port = tmpReuse_port == 0 ? null : tmpReuse_port == 1;
        byte tmpFast_open = in.readByte();
        this.fast_open = tmpFast_open == 0 ? null : tmpFast_open == 1;

        // The int is read only when the flag is nonzero, matching the writer. Reading it
        // unconditionally would take the next value's bytes.
        byte tmpFast_open_qlen = in.readByte();
        if (tmpFast_open_qlen == 0)
            this.fast_open_qlen = null;
        else
            this.fast_open_qlen = in.readInt();
    }

    public static final Parcelable.Creator<TCP> CREATOR = new Parcelable.Creator<TCP>() {
        @Override
        public TCP createFromParcel(Parcel source) {
            return new TCP(source);
        }

        @Override
        public TCP[] newArray(int size) {
            return new TCP[size];
        }
    };
}
