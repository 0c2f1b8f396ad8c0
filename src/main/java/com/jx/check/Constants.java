/*
 * Holds DeviceInfo, a plain record of a device's network settings; its toString joins name, IP,
 * netmask, gateway, DNS and port with no separators and leaves out the MAC address.
 */
package com.jx.check;

public class Constants {

    public static class DeviceInfo{
        public String DevName;
        public String  DevIP;
        public String  DevMacAddr;
        public String  DevNetmask;
        public String  DevGateWay;
        public String DevDNS;
        public int DevPort ;
        @Override
        public String toString() {
            return DevName+DevIP+DevNetmask+DevGateWay+DevDNS+DevPort;
        }
    }
}
