package io.dcloud.feature.uniapp.common;

import android.content.Context;

/**
 * Stand-in for the uni-app runtime, which is not to be had here: the base of a module. The host
 * hands each module its instance, whose context is the Activity that runs the JS app, and passes
 * on the Activity's permission results.
 */
public class UniModule {

    protected Instance mUniSDKInstance;

    public void setUniSDKInstance(Instance instance) {
        mUniSDKInstance = instance;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    /**
     * The running JS app as a module sees it.
     */
    public static class Instance {
        private final Context context;

        public Instance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
