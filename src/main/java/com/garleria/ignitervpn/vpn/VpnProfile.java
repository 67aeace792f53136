/*
 * Bundles the tunnel settings with the VpnConfig they apply to, so that one Parcelable can go
 * through VpnCommunicator's start broadcast to ProxyService. The settings are MTU, route, DNS
 * servers and the clash options. Fields start with defaults and setters replace them. When rebuilt
 * from a Parcel, every field takes the parcelled value instead, null included. The writer and the
 * Parcel constructor share one field order, ending with the nested VpnConfig.
 */
package com.garleria.ignitervpn.vpn;

import com.google.gson.Gson;

import android.os.Parcel;
import android.os.Parcelable;

import com.garleria.ignitervpn.config.VpnConfig;

public class VpnProfile implements Parcelable {
    public static final String PRIVATE_VLAN4_CLIENT = "172.19.0.1";
    public static final String PRIVATE_VLAN6_CLIENT = "fdfe:dcba:9876::1";

    /**
     * By default the session is named after the fully qualified class name.
     */
    public String sessionName = VpnProfile.class.getName();

    /**
     * These defaults hold only for profiles made with the VpnConfig constructor. The Parcel
     * constructor overwrites all of them.
     */
    public Integer vpnMtu         = 1500;
    public String  route          = "0.0.0.0";
    /**
     * Four public DNS resolvers, two for each of two providers, used unless setDnsServers replaces
     * them.
     */
    public String  dnsServers[]   = {"8.8.8.8", "8.8.4.4", "1.1.1.1", "1.0.0.1"};
    public Boolean enableClash    = true;
    public String  clashConfigsDir;
    public String  clashFileName;
    public VpnConfig   mVpnConfig;


    public String[] getDnsServers() {
        return dnsServers;
    }

    public Boolean isEnableClash() {
        return enableClash;
    }

    public String getRoute() {
        return route;
    }

    public String getClashConfigsDir() {
        return clashConfigsDir;
    }

    public String getClashFileName() {
        return clashFileName;
    }

    public VpnConfig getVpnConfig() {
        return mVpnConfig;
    }

    public Integer getVpnMtu() {
        return vpnMtu;
    }

    public String getSessionName() {
        return sessionName;
    }

    /**
     * Serializes the config back to JSON with Gson. By Gson's default, null fields are left out of
     * the output.
     */
    public String getVpnConfigAsJson() {
        return new Gson().toJson(mVpnConfig);
    }

    public void setSessionName(String name) {
        this.sessionName = name;
    }

    public void setVpnMtu(Integer vpnMtu) {
        this.vpnMtu = vpnMtu;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public void setDnsServers(String[] dnsServers) {
        this.dnsServers = dnsServers;
    }

    public void setEnableClash(Boolean enableClash) {
        this.enableClash = enableClash;
    }

    public void setClashConfigsDir(String clashConfigsDir) {
        this.clashConfigsDir = clashConfigsDir;
    }

    public void setClashFileName(String clashFileName) {
        this.clashFileName = clashFileName;
    }

    /**
     * Only the config is set here; the other settings keep their field defaults.
     */
    public VpnProfile(VpnConfig vpnConfig) {
        mVpnConfig = vpnConfig;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionName);

        // The MTU uses the same presence byte scheme as VpnConfig's ports. For example, 1500 is
        // written as byte 1 followed by int 1500.
        if (vpnMtu == null) {
            dest.writeByte((byte) (0));
        } else {
            dest.writeByte((byte) (1));
            dest.writeInt(vpnMtu);
        }

        dest.writeString(this.route);
        dest.writeStringArray(this.dnsServers);
        // The encoding is 0 for null, 1 for true and 2 for false. The constructor decodes it at
        // the matching position.
        dest.writeByte((byte) (enableClash == null ? 0 : enableClash ? 1 : 2));
        dest.writeString(this.clashConfigsDir);
        dest.writeString(this.clashFileName);
        // The nested config is written last. It carries its own class name so that readParcelable
        // can rebuild it.
        dest.writeParcelable(this.mVpnConfig, flags);
    }

    public VpnProfile(Parcel in) {
        sessionName = in.readString();
        byte tmpVpnMtu = in.readByte();

        if (tmpVpnMtu == 0)
            vpnMtu = null;
        else
            vpnMtu = in.readInt();

        this.route = in.readString();
        this.dnsServers = in.createStringArray();
        byte tmpEnableClash = in.readByte();
        // Only byte 1 yields true and 0 yields null; any other value gives false.
        this.enableClash = tmpEnableClash == 0 ? null : tmpEnableClash == 1;
        this.clashConfigsDir = in.readString();
        this.clashFileName = in.readString();
        // The VpnConfig class loader lets readParcelable find the VpnConfig CREATOR.
        this.mVpnConfig = in.readParcelable(VpnConfig.class.getClassLoader());
    }

    public static final Parcelable.Creator<VpnProfile> CREATOR = new Parcelable.Creator<VpnProfile>() {
        @Override
        public VpnProfile createFromParcel(Parcel source) {
            return new VpnProfile(source);
        }

        @Override
        public VpnProfile[] newArray(int size) {
            return new VpnProfile[size];
        }
    };

}
