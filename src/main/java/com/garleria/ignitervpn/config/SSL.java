/*
 * Carries the TLS options of a VPN configuration and copies them across an Android Parcel.
 * VpnConfig.Builder fills the public fields from JSON with Gson by field name, and can then
 * replace cert through setCert. writeToParcel and the Parcel constructor must handle the same
 * fields in the same order, or every later value is misread. Nullable Booleans travel as a single
 * byte, so null survives the round trip.
 */
package com.garleria.ignitervpn.config;

import android.os.Parcel;
import android.os.Parcelable;

public class SSL implements Parcelable {
    public Boolean    verify;
    public Boolean    verify_hostname;
    public String    cert;
    public String    cipher;
    public String    cipher_tls13;
    public String    sni;
    public String[]  alpn;
    public Boolean   reuse_session;
    public Boolean   session_ticket;
    public String    curves;

    /**
     * VpnConfig.Builder.build calls this to put its pemPath in place of whatever cert the JSON
     * gave.
     */
    public void setCert(String cert) {
        this.cert = cert;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Stores the Boolean in three states: 0 means null, 1 means true and 2 means false. The
        // constructor decodes it at the same position.
        dest.writeByte((byte) (verify == null ? 0 : verify ? 1 : 2));
        dest.writeByte((byte) (verify_hostname == null ? 0 : verify_hostname ? 1 : 2));
        dest.writeString(this.cert);
        dest.writeString(this.cipher);
        dest.writeString(this.cipher_tls13);
        dest.writeString(this.sni);
        // The array may be null; createStringArray on the reading side gives null back for it.
        dest.writeStringArray(this.alpn);
        dest.writeByte((byte) (reuse_session == null ? 0 : reuse_session ? 1 : 2));
        dest.writeByte((byte) (session_ticket == null ? 0 : session_ticket ? 1 : 2));
        dest.writeString(this.curves);
    }


    public SSL(Parcel in) {
        byte tmpVerify = in.readByte();
        // A byte of 0 becomes null, and any other byte becomes true only when it is 1. So 2 reads
        // as false.
        this.verify = tmpVerify == 0 ? null : tmpVerify == 1;
        byte tmpVerify_hostname = in.readByte();
        this.verify_hostname = tmpVerify_hostname == 0 ? null : tmpVerify_hostname == 1;
        this.cert = in.readString();
        this.cipher = in.readString();
        this.cipher_tls13 = in.readString();
        this.sni = in.readString();
        this.alpn = in.createStringArray();
        byte tmpReuse_session = in.readByte();
        this.reuse_session = tmpReuse_session == 0 ? null : tmpReuse_session == 1;
        byte tmpSession_ticket = in.readByte();
        this.session_ticket = tmpSession_ticket == 0 ? null : tmpSession_ticket == 1;
        this.curves = in.readString();
    }

    /**
     * Parcelable requires this field, and readParcelable in VpnConfig uses it to rebuild the
     * nested SSL object.
     */
    public static final Parcelable.Creator<SSL> CREATOR = new Parcelable.Creator<SSL>() {
        @Override
        public SSL createFromParcel(Parcel source) {
            return new SSL(source);
        }

        @Override
        public SSL[] newArray(int size) {
            return new SSL[size];
        }
    };
}
