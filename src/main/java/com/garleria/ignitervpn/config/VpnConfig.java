/*
 * Holds a client configuration for the proxy core. Builder parses the configuration from JSON text
 * or a file with Gson, and can override the certificate path. The result can be parcelled, with
 * the nested SSL and TCP objects written after the scalar fields. VpnProfile embeds it this way so
 * it can ride inside broadcast and service intents. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package com.garleria.ignitervpn.config;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class VpnConfig implements Parcelable {
    public String    run_type;
    public String    local_addr;
    public Integer   local_port;
    public String    remote_addr;
    public Integer   remote_port;
    public String[]  password;
    public Integer   log_level;
    public String    machine_key;
    /**
     * The JSON keys "ssl" and "tcp" map to these nested objects. Gson builds them from their own
     * public fields.
     */
    @SerializedName("ssl")
    public SSL       ssl;
    @SerializedName("tcp")
    public TCP       tcp;

    /**
     * Each nullable Integer is preceded by a presence byte. A 0 means null and no int follows; any
     * other value means an int follows.
     */
    public VpnConfig(Parcel in) {
        this.run_type = in.readString();
        this.local_addr = in.readString();
        byte tmpLocal_port = in.readByte();
        if (tmpLocal_port == 0)
            this.local_port = null;
        else
            this.local_port = in.readInt();

        this.remote_addr = in.readString();
        byte tmpRemote_port = in.readByte();
        if (tmpRemote_port == 0)
            this.remote_port = null;
        else
            this.remote_port = in.readInt();

        this.password = in.createStringArray();
        byte tmpLog_level = in.readByte();
        if (tmpLog_level == 0)
            this.log_level = null;
        else
            this.log_level = in.readInt();

        this.machine_key = in.readString();
        // readParcelable resolves the class through the given loader. A null written by
        // writeParcelable comes back as null.
        this.ssl = in.readParcelable(SSL.class.getClassLoader());
        this.tcp = in.readParcelable(TCP.class.getClassLoader());
    }

    /**
     * Gson can use this no-argument constructor when it parses JSON in Builder.build.
     */
    public VpnConfig() {}

    public Integer getLocalPort() { return local_port; }

    public void setLocalPort(Integer local_port) { this.local_port = local_port; }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getRemoteAddr() {
        return remote_addr;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.run_type);
        dest.writeString(this.local_addr);
        if (local_port == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(local_port);
        }

        dest.writeString(this.remote_addr);
        if (this.remote_port == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(this.remote_port);
        }

        // Null arrays are allowed, and the constructor's createStringArray restores them as null.
        dest.writeStringArray(this.password);


        if (this.log_level == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(this.log_level);
        }

        dest.writeString(this.machine_key);
        // writeParcelable records the class name before the contents, which is what lets
        // readParcelable rebuild the SSL and TCP objects.
        dest.writeParcelable(this.ssl, flags);
        dest.writeParcelable(this.tcp, flags);
    }

    public static final Creator<VpnConfig> CREATOR = new Creator<VpnConfig>() {
        @Override
        public VpnConfig createFromParcel(Parcel in) {
            return new VpnConfig(in);
        }

        @Override
        public VpnConfig[] newArray(int size) {
            return new VpnConfig[size];
        }
    };

    public static class Builder {
        public String pemPath;
        public String configJson;

        /**
         * Throws FileNotFoundException when the file does not exist. Otherwise it sizes the buffer
         * from available(), reads into it and decodes the bytes as UTF-8.
         */
        public Builder(File configFile) throws IOException {
            if (!configFile.exists())
                throw new FileNotFoundException("No file in path");

            FileInputStream fis = new FileInputStream(configFile);
            byte[] buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();

            configJson = new String(buffer, "UTF-8");
        }

        /**
         * The text is kept as given and is parsed only when build is called.
         */
        public Builder(String configJson) {
            this.configJson = configJson;
        }
        /**
         * Returns the builder so that calls can be chained before build.
         */
        public Builder setPemPath(String pemPath) {
            this.pemPath = pemPath;
            return this;
        }

        /**
         * Parses configJson afresh on every call, so each build returns a new VpnConfig. When
         * pemPath is set, the JSON must contain an "ssl" object so that config.ssl exists for
         * setCert.
         */
        public VpnConfig build() {
            VpnConfig config = new Gson().fromJson(configJson, VpnConfig.class);
            if (pemPath != null)
                config.ssl.setCert(pemPath);
            return config;
        }
    }

}
