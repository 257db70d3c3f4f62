// Stand-in for the Weex host's page instance, which is not served: it only hands the modules
// the Context of the page that loaded them.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
