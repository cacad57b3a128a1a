/*
 * Runs its one test through JUnitCore from a plain main method, so the example can be started as a
 * program with the job's JSON as its only argument. The JSON reaches the test through a system
 * property because JUnit builds the test instance itself. The test thread starts the download,
 * answers any permission request by hand, then blocks on a latch that only the finish callback
 * counts down.
 */
package com.ixlevan.uniplugin.m3u8.example;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixlevan.uniplugin.m3u8.M3u8Plugin;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the uni-app host's part for M3u8Plugin, with Robolectric as the Android host: an Activity,
 * the module's instance, a yes to the permission request, then startDownload with the JSON given
 * as the argument. Prints each callback payload and, once finished, getVideoInfos().
 */
@RunWith(RobolectricTestRunner.class)
public class M3u8Example {

    public static void main(String[] args) {
        // args[0] must hold the JSON text; run() reads it back from this property.
        System.setProperty("example.json", args[0]);
        Result result = JUnitCore.runClasses(M3u8Example.class);
        // Only failures print, each as a stack trace on standard error; a pass prints nothing
        // here.
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 0 for a pass and 1 otherwise, so a calling script can tell the outcome.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        // setup() takes the Activity through creation to the resumed state, giving the module a
        // live Activity to request permissions on.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        M3u8Plugin plugin = new M3u8Plugin();
        plugin.setUniSDKInstance(new UniModule.Instance(activity));

        // Only this latch is awaited; the progress callback gets a latch of its own that nothing
        // waits on, so progress reports print without ending the wait.
        CountDownLatch finished = new CountDownLatch(1);
        plugin.startDownload(JSONObject.parseObject(System.getProperty("example.json")),
                new PrintingCallback("progress", new CountDownLatch(1)), new PrintingCallback("finish", finished));

        // Null when startDownload asked for no permission; then nothing is answered and the
        // download goes on by itself.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // What the system does when the user says yes.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // One PERMISSION_GRANTED entry per requested name, in the same order as the names.
            int[] grantResults = new int[request.requestedPermissions.length];
            Arrays.fill(grantResults, PackageManager.PERMISSION_GRANTED);
            // The request code is passed back unchanged from the recorded request.
            plugin.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
        }

        // On timeout the download may still be running; the outcome is only printed and does not
        // fail the test.
        if (finished.await(10, TimeUnit.MINUTES)) {
            System.out.println("getVideoInfos: " + plugin.getVideoInfos());
        } else {
            System.out.println("no finish callback within 10 minutes");
        }
    }

    private static class PrintingCallback implements UniJSCallback {
        private final String name;
        private final CountDownLatch called;

        PrintingCallback(String name, CountDownLatch called) {
            this.name = name;
            this.called = called;
        }

        @Override
        public void invoke(Object data) {
            // Both entry points print and count down alike, whichever one the plugin calls.
            invokeAndKeepAlive(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println(name + ": " + JSON.toJSONString(data));
            // countDown on a latch already at zero does nothing, so repeated progress reports are
            // harmless.
            called.countDown();
        }
    }
}
