/*
 * Stand-in for the GME SDK's GMEJavaInstance, which sets GME's Java environment up for a native
 * engine. Plain: it keeps the activity it is handed.
 */
package com.tencent.av.wrapper;

import android.app.Activity;

public class GMEJavaInstance {

    public static Activity activity;

    public static void InitJavaEnv(Activity activity) {
        GMEJavaInstance.activity = activity;
    }
}
