/*
 * Runs the EvraRel ad flow on the calling activity. init stores configuration in a_2 and passes
 * the resolved country, key, maturity and filter to e.a_2.get. showInterstitial launches
 * InterstitialActivity, and showBanner fills whichever caller-supplied views are non-null after a
 * delay. A banner click calls k.go and then BannerClickTask, which works off the main thread to
 * start or bind InstallAppService and to report the click for packages that are not installed.
 * Throwables are caught at each entry point and inside the posted work.
 */
package com.evrarel.ads;

import activities.InterstitialActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import b.a_2;

import com.android.volley.n;
import com.android.volley.s;

import d.b_2;

import events.InstallAppService;

import f.f_2;
import f.h;
import f.i;
import f.k;
import f.m;

import objects.AdObject;

/**
 * Entry points for the EvraRel network. Key, maturity, filter, type, country and the pending
 * close callback live in shared static fields, and each init call overwrites them.
 */
public class EvraRel {

    /**
     * onClose gets a_2.a directly when showInterstitial has no activity; otherwise the callback
     * waits in a_2.b.
     */
    public interface CallbackResponse {
        void onClose(boolean isInstall);
    }

    /**
     * Codes passed through unchanged to a_2 and e.a_2.get; they are strings, not numbers.
     */
    public static final String MATURITY_LOW = "0";
    public static final String MATURITY_MEDIUM = "1";
    public static final String MATURITY_HIGH = "2";

    public static final String THEME_COLOR_STYLE_BLACK = "0";
    public static final String THEME_COLOR_STYLE_WHITE = "1";

    public static final String NO_FILTER = "0";

    public static final String APPLICATION = "1";
    public static final String GAME = "2";

    /**
     * Short form: defaults of low maturity, no filter and application type.
     */
    public static void init(Activity activity, String key) {
        try {
            a_2.e = key;
            a_2.f = MATURITY_LOW;
            a_2.g = NO_FILTER;
            a_2.d = APPLICATION;
            EvraRel.load(activity, key, MATURITY_LOW, NO_FILTER);
        } catch (Throwable e) {}
    }

    /**
     * A null maturity or filter is stored as null in a_2.f or a_2.g, but load receives the
     * defaults MATURITY_LOW and NO_FILTER in their place.
     */
    public static void init(Activity activity, String key, String maturity, String filter, String type) {
        try {
            a_2.e = key;
            a_2.f = maturity;
            a_2.g = filter;
            a_2.d = type;
            EvraRel.load(activity, key, maturity == null ? MATURITY_LOW : maturity, filter == null ? NO_FILTER : filter);
        } catch (Throwable e) {}
    }

    /**
     * The country comes from one of two sources, chosen by grantedCollectData on the b_2 object.
     */
    private static void load(Activity activity, String key, String maturity, String filter) {
        try {
            //Country
            String country;
            b_2 sharedPref = new b_2(activity);
            // When true, the country is recomputed with f_2.getCountryCode and saved; otherwise
            // the last saved value from getCountry is reused.
            if (sharedPref.grantedCollectData()) {
                country = f_2.getCountryCode(activity);
                sharedPref.setCountry(country);
            } else {
                country = sharedPref.getCountry();
            }
            // The country is placed in a_2.h before the get call so that both hold the same value.
            a_2.h = country;

            e.a_2.get(activity, country, key, maturity, filter);
        } catch (Throwable e) {}
    }

    /**
     * With a null activity nothing happens and no callback is involved.
     */
    public static void showInterstitial(Activity activity) {
        try {
            if(activity != null) {
                activity.startActivity(new Intent(activity, InterstitialActivity.class));
                // Passing 0 for both animations starts the activity with no transition.
                activity.overridePendingTransition(0, 0);
            }
        } catch (Throwable e) {}
    }

    /**
     * The callback is stored before the activity starts and replaces any earlier pending one in
     * a_2.b.
     */
    public static void showInterstitial(Activity activity, CallbackResponse callback) {
        try {
            if(activity != null) {
                a_2.b = callback;
                activity.startActivity(new Intent(activity, InterstitialActivity.class));
                activity.overridePendingTransition(0, 0);
            } else if (callback != null){
                // With no activity to show on, the callback fires at once with the current a_2.a.
                callback.onClose(a_2.a);
            }
        } catch (Throwable e) {}
    }

    /**
     * Every view parameter may be null; each one is set only when present. A null
     * savedInstanceState marks a fresh show, which picks a new ad, waits before showing it and
     * reports an impression. A non-null one restores the stored ad at once and reports no
     * impression.
     */
    public static void showBanner(final Activity activity, final Bundle savedInstanceState, final LinearLayout gapBanner, final ImageView gapIcon, final TextView gapName, final TextView gapDescription, final ImageView gapStars, final ImageView gapBadge, final LinearLayout gapInstall, final TextView gapInstallTitle, final ImageView gapPolicy) {
        if(activity != null) {
            try {
                // Example: a fresh show on a slow connection gives 8000 ms, but if a_2.c holds 2
                // entries the delay drops to 0. A restored state always gives 0.
                int delay = 0;
                if (savedInstanceState == null) {
                    delay = i.isConnectionFast(activity) ? 3000 : 8000;
                }

                if (a_2.c != null && a_2.c.size() > 0) {
                    delay = 0;
                }

                // new Handler() binds to the calling thread's looper, so the posted view work runs
                // on that thread; without a looper it throws and the outer catch swallows it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            b_2 sharedPref = new b_2(activity);

                            AdObject ad;
                            // Reading the stored ad keeps the same ad across recreation.
                            if (savedInstanceState != null) {
                                //Refresh data
                                ad = sharedPref.getBannerAd();
                            } else {
                                ad = f.a_2.getAd(activity);
                                // Saved so that a later recreation with a saved state can restore
                                // this ad.
                                if (ad != null) {
                                    //Store data
                                    sharedPref.setBannerAd(ad.getDeveloperId(), ad.getPlatform(), ad.getCountry(), ad.getName(), ad.getPackageName(), ad.getIcon(), ad.getDescription());
                                }
                            }

                            if (ad != null) {
                                //Icon
                                if (gapIcon != null) {
                                    // Looked up in the in-memory map keyed by the icon string; on
                                    // a miss the icon is fetched from f.a_2.getUrlAdQuality
                                    // followed by that string.
                                    Bitmap bitmapIcon = (Bitmap) a_2.getBitmapHashMap().get(ad.getIcon());
                                    if (bitmapIcon == null) {
                                        final AdObject gapAd = ad;
                                        String url = f.a_2.getUrlAdQuality(activity) + ad.getIcon();
                                        new g.b_2(activity, url, new n.b_2<Bitmap>() {
                                            @Override
                                            public void onResponse(Bitmap bitmap) {
                                                gapIcon.setImageBitmap(bitmap);

                                                // The bitmap is saved both through b_2 and in the
                                                // in-memory map, so later shows of the same icon
                                                // skip the download.
                                                b_2 sharedPref = new b_2(activity);
                                                sharedPref.putBitmap(gapAd.getIcon(), bitmap);
                                                a_2.getBitmapHashMap().put(gapAd.getIcon(), bitmap);

                                                // The banner becomes visible only after its icon is
                                                // set; if gapIcon is null, this method never sets it
                                                // to VISIBLE.
                                                if (gapBanner != null) {
                                                    gapBanner.setVisibility(View.VISIBLE);

                                                    //Impression
                                                    if (savedInstanceState == null) {
                                                        events.a_2 serverCommunication = new events.a_2(activity);
                                                        serverCommunication.impression(gapAd.getDeveloperId(), gapAd.getPlatform(), gapAd.getPackageName(), gapAd.getCountry(), "3");
                                                    }
                                                }
                                            }
                                        }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565, new n.a_2() {
                                            @Override
                                            public void onErrorResponse(s error) {
                                                // A failed icon fetch hides the whole banner.
                                                if (gapBanner != null) {
                                                    gapBanner.setVisibility(View.GONE);
                                                }
                                            }
                                        });
                                    } else {
                                        gapIcon.setImageBitmap(bitmapIcon);

                                        if (gapBanner != null) {
                                            gapBanner.setVisibility(View.VISIBLE);

                                            //Impression
                                            if (savedInstanceState == null) {
                                                events.a_2 serverCommunication = new events.a_2(activity);
                                                serverCommunication.impression(ad.getDeveloperId(), ad.getPlatform(), ad.getPackageName(), ad.getCountry(), "3");
                                            }
                                        }
                                    }
                                }

                                //Name
                                if (gapName != null) {
                                    gapName.setTextColor(h.getColor(activity, R.color.gap_black_1001));
                                    gapName.setText(ad.getName());
                                }

                                //Description
                                if (gapDescription != null) {
                                    gapDescription.setTextColor(h.getColor(activity, R.color.gap_black_1001));
                                    gapDescription.setText(ad.getDescription());
                                }

                                //Star
                                if (gapStars != null) {
                                    gapStars.setImageResource(R.mipmap.gap_ic_stars);
                                }

                                //Badge
                                if (gapBadge != null) {
                                    gapBadge.setImageResource(R.mipmap.gap_gp);
                                }

                                //Banner
                                if (gapBanner != null) {
                                    gapBanner.setBackground(h.getDrawable(activity, R.drawable.gap_bn_sh));

                                    // A final copy is needed so the click listener can capture the
                                    // ad.
                                    final AdObject gapAd = ad;
                                    gapBanner.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // k.go runs first on the main thread; the click report
                                            // and service work follow in the background task.
                                            k.go(activity, gapAd.getPackageName());

                                            //Click
                                            new BannerClickTask(activity, gapAd).execute();
                                        }
                                    });
                                }

                                //Install
                                if (gapInstall != null) {
                                    gapInstall.setBackgroundColor(h.getColor(activity, R.color.gap_green_1001));
                                }

                                if (gapInstallTitle != null) {
                                    gapInstallTitle.setTextColor(h.getColor(activity, R.color.gap_white_1001));
                                    // toUpperCase without an argument uses the device's default
                                    // locale.
                                    gapInstallTitle.setText(activity.getString(R.string.gap_install_90567).toUpperCase());
                                }

                                //Info
                                if (gapPolicy != null) {
                                    gapPolicy.setImageResource(R.mipmap.gap_ic_info_grey);
                                    gapPolicy.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            try {
                                                Intent target = new Intent(Intent.ACTION_VIEW);
                                                target.setData(Uri.parse("https://www.adnetwork.example/CookiePolicy"));
                                                target.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                target.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                                                // Without this check startActivity would throw when
                                                // no app can handle the link; here the tap just does
                                                // nothing.
                                                if (target.resolveActivity(activity.getPackageManager()) != null) {
                                                    activity.startActivity(target);
                                                }
                                            } catch (Throwable e1) {
                                            }
                                        }
                                    });
                                }
                            } else {
                                // No ad was found or stored, so the banner stays hidden.
                                if (gapBanner != null) {
                                    gapBanner.setVisibility(View.GONE);
                                }
                            }
                        } catch (Throwable e) {}
                    }
                }, delay);
            } catch (Throwable e) {}
        }
    }

    /**
     * Does the install check, service start or bind, and click report off the main thread for one
     * clicked banner ad.
     */
    private static class BannerClickTask extends AsyncTask<Void, Void, Void> {
        @SuppressLint("StaticFieldLeak")
        private Activity mActivity;
        private AdObject mAdObject;

        BannerClickTask(Activity activity, AdObject adObject) {
            this.mActivity = activity;
            this.mAdObject = adObject;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                if(mActivity != null && mAdObject != null) {
                    // Three outcomes: if the package is installed nothing is done. If it is not
                    // installed and the service is running, the service is bound. If it is not
                    // installed and the service is not running, the service is started.
                    boolean isInstalled = f.b_2.appIsInstalled(mActivity, mAdObject.getPackageName());
                    boolean isMyServiceRunning = m.isMyServiceRunning(mActivity, InstallAppService.class);
                    final Intent intent = new Intent(mActivity, InstallAppService.class);
                    intent.putExtra("package_name", mAdObject.getPackageName());
                    intent.putExtra("country_code", mAdObject.getCountry());
                    intent.putExtra("ad_type", "3");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The ServiceConnection does nothing; the binding is made with BIND_IMPORTANT.
                    if(isMyServiceRunning && !isInstalled) {
                        mActivity.bindService(intent, new ServiceConnection() {
                            public void onServiceConnected(ComponentName className, IBinder service) {}
                            public void onServiceDisconnected(ComponentName className) {}
                        }, Context.BIND_IMPORTANT);
                    }
                    if(!isMyServiceRunning && !isInstalled) {
                        // startService runs only when resolveActivity returns non-null for this
                        // intent.
                        if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                            mActivity.startService(intent);
                        }
                    }
                    //Click
                    if(!isInstalled) {
                        events.a_2 serverCommunication = new events.a_2(mActivity);
                        serverCommunication.click(mAdObject.getDeveloperId(), mAdObject.getPlatform(), mAdObject.getPackageName(), mAdObject.getCountry(), "3");
                    }
                }
            } catch (Throwable e) {}

            // Nothing is returned because the task does not post any result.
            return null;
        }
    }
}
