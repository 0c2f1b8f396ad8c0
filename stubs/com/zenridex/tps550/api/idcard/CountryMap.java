// Stand-in for the terminal SDK's table of country codes for foreigners' cards (callers only fetch it).
package com.zenridex.tps550.api.idcard;

public class CountryMap {
    private static final CountryMap instance = new CountryMap();

    public static CountryMap getInstance() {
        return instance;
    }
}
