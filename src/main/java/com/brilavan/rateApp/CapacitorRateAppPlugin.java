package com.brilavan.rateApp;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Lets the user rate the app on its store listing: the store app where one takes market:// links,
 * else the listing's web page.
 */
@CapacitorPlugin(name = "CapacitorRateApp")
public class CapacitorRateAppPlugin extends Plugin {

    @PluginMethod
    public void requestReview(PluginCall call) {
        String packageName = getContext().getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(getContext().getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        getActivity().startActivity(intent);
        call.resolve();
    }
}
