// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker (not served by any
// registry): instead of uploading hits it keeps every hit it is sent, in order, in `hits`.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class Tracker {

    public final ArrayList<Map<String, String>> hits = new ArrayList<>();

    public void send(Map<String, String> params) {
        hits.add(new HashMap<>(params));
    }
}
