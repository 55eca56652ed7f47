// Stand-in for SensorsData analytics' auto-track helper (an analytics service, not served):
// it records nothing and sends nothing.
package com.sensorsdata.analytics.android.autotrack.aop;

import android.view.View;
import android.widget.AdapterView;

public class SensorsDataAutoTrackHelper {
    public static void trackListView(AdapterView<?> adapterView, View view, int position) {
    }

    public static void trackViewOnClick(View view) {
    }
}
