/*
 * Sets up and shows ads from two interstitial sources and one banner source, and falls back to
 * EvraRel whenever the chosen interstitial is not ready. One of the init overloads must run first,
 * because it fills the static fields that the show methods read. The g_2 object is reloaded with
 * the same request each time it is closed, so a single init keeps one ready for later calls. The
 * banner method remembers its view so that onDestroyAppNextBannerAd can release it. Every method
 * catches any Throwable, so a failure shows nothing rather than reaching the caller.
 */
package com.evrarel.ads;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.view.View;

import com.appnext.ads.interstitial.Interstitial;
import com.appnext.ads.interstitial.InterstitialConfig;
import com.appnext.banners.BannerAdRequest;
import com.appnext.banners.BannerListener;
import com.appnext.banners.BannerSize;
import com.appnext.banners.BannerView;
import com.appnext.base.Appnext;
import com.appnext.core.AppnextError;
import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.g_2;
import com.google.android.gms.ads.h;

public class AdsManager {

    /**
     * Set only by showAppNextBannerAd and cleared only by onDestroyAppNextBannerAd.
     */
    private static BannerView mAppNextBannerAd;
    /**
     * Created only by the five-argument init, so it stays null if only the four-argument form has
     * run.
     */
    private static Interstitial appNextSDK;
    /**
     * Shared by both init overloads; a later init call replaces it with a new instance.
     */
    private static g_2 interstitialAd;

    /**
     * Size codes matched by showAppNextBannerAd. They are not final, so reassigning one changes
     * which bannerSize values match.
     */
    public static int BANNER_SMALL = 0;
    public static int BANNER_MEDIUM = 1;
    public static int BANNER_LARGE = 2;

    /**
     * When true, both init overloads build their request with addTestDevice(ADMOB_TEST_ID) instead
     * of a plain request.
     */
    private static boolean ADMOB_TEST_ENABLED = false;
    private static String ADMOB_TEST_ID = "";

    /**
     * Four-argument form: EvraRel is initialised but no Appnext interstitial is created, so
     * showAppNextInterstitialAd will always fall back to EvraRel unless the five-argument form
     * also runs.
     */
    public static void init(final Activity activity, String admobAppId, String admobAdUnitId, String gappKey) {
        try {
            if(activity != null) {
                Appnext.init(activity);

                EvraRel.init(activity, gappKey);

                h.initialize(activity, admobAppId);
                interstitialAd = new g_2(activity);
                interstitialAd.setAdUnitId(admobAdUnitId);

                // Declared final so the onAdClosed listener below can reuse the same request for
                // every reload.
                final c_2 adRequest;

                if(ADMOB_TEST_ENABLED) {
                    adRequest = new c_2.a_2()
                            .addTestDevice(ADMOB_TEST_ID)
                            .build();
                } else {
                    adRequest = new c_2.a_2()
                            .build();
                }
                interstitialAd.loadAd(adRequest);
                // Each close triggers loadAd with the same request, so after the first show
                // another load starts at once.
                interstitialAd.setAdListener(new a_2() {
                    @Override
                    public void onAdClosed() {
                        interstitialAd.loadAd(adRequest);
                    }
                });
            }
        } catch (Throwable e) {}
    }

    /**
     * Five-argument form: as the other init, but it also builds and starts loading the Appnext
     * interstitial, so both show methods have their own source.
     */
    public static void init(final Activity activity, String admobAppId, String admobAdUnitId, String gappKey, String appNextKey) {
        try {
            if(activity != null) {
                EvraRel.init(activity, gappKey);

                Appnext.init(activity);
                InterstitialConfig appnextInterstitialConfig = new InterstitialConfig();
                appnextInterstitialConfig.setOrientation("automatic");
                appnextInterstitialConfig.setCreativeType("static");
                appnextInterstitialConfig.setBackButtonCanClose(true);
                appnextInterstitialConfig.setAutoPlay(true);
                appnextInterstitialConfig.setMute(false);
                appNextSDK = new Interstitial(activity, appNextKey, appnextInterstitialConfig);
                // Loading starts here so that the ad may already be loaded when
                // showAppNextInterstitialAd checks isAdLoaded.
                appNextSDK.loadAd();

                h.initialize(activity, admobAppId);
                interstitialAd = new g_2(activity);
                interstitialAd.setAdUnitId(admobAdUnitId);
                interstitialAd.setAdListener(new a_2() {});

                final c_2 adRequest;

                if(ADMOB_TEST_ENABLED) {
                    adRequest = new c_2.a_2()
                            .addTestDevice(ADMOB_TEST_ID)
                            .build();
                } else {
                    adRequest = new c_2.a_2()
                            .build();
                }
                interstitialAd.loadAd(adRequest);
                interstitialAd.setAdListener(new a_2() {
                    @Override
                    public void onAdClosed() {
                        interstitialAd.loadAd(adRequest);
                    }
                });
            }
        } catch (Throwable e) {}
    }

    /**
     * If the interstitial has not finished loading, the EvraRel interstitial is shown instead. A
     * null activity shows nothing.
     */
    public static void showAdMobInterstitialAd(Activity activity) {
        try {
            if(activity != null) {
                // The null check covers a call before either init; with no loaded ad, EvraRel is
                // shown instead.
                if(interstitialAd != null && interstitialAd.isLoaded()) {
                    interstitialAd.show();
                } else {
                    EvraRel.showInterstitial(activity);
                }
            }
        } catch (Throwable e1) {}
    }

    public static void showAppNextInterstitialAd(Activity activity) {
        try {
            if(activity != null) {
                // appNextSDK is null when only the four-argument init has run, which sends the
                // call to EvraRel.
                if(appNextSDK != null && appNextSDK.isAdLoaded()) {
                    appNextSDK.showAd();
                } else {
                    EvraRel.showInterstitial(activity);
                }
            }
        } catch (Throwable e) {}
    }

    public static void showAppNextBannerAd(final Activity activity, String appNextKey, final BannerView appNextBannerView, final CardView cvAppNextBanner, int bannerSize) {
        try {
            if(activity != null) {
                // Replaces any earlier stored view, so onDestroyAppNextBannerAd reaches only the
                // view from the latest call.
                mAppNextBannerAd = appNextBannerView;
                appNextBannerView.setPlacementId(appNextKey);

                // Example: bannerSize 1 sets LARGE_BANNER and 2 sets MEDIUM_RECTANGLE; a value
                // such as 5 matches none of them and leaves the size unchanged.
                if(BANNER_SMALL == bannerSize) {
                    appNextBannerView.setBannerSize(BannerSize.BANNER);
                } else if(BANNER_MEDIUM == bannerSize) {
                    appNextBannerView.setBannerSize(BannerSize.LARGE_BANNER);
                } else if(BANNER_LARGE == bannerSize) {
                    appNextBannerView.setBannerSize(BannerSize.MEDIUM_RECTANGLE);
                }

                // Visibility follows the load outcome: the card, if given, and the banner are
                // hidden on error and shown on load.
                appNextBannerView.setBannerListener(new BannerListener() {
                    @Override
                    public void onError(AppnextError error) {
                        if(cvAppNextBanner != null) {
                            cvAppNextBanner.setVisibility(View.GONE);
                        }
                        appNextBannerView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAdLoaded(String placementId) {
                        if(cvAppNextBanner != null) {
                            cvAppNextBanner.setVisibility(View.VISIBLE);
                        }
                        appNextBannerView.setVisibility(View.VISIBLE);
                    }
                });

                BannerAdRequest request = new BannerAdRequest();
                request.setCreativeType("static");
                appNextBannerView.loadAd(request);
            }
        } catch (Throwable e) {}
    }

    /**
     * Clearing the field makes a repeated call do nothing.
     */
    public static void onDestroyAppNextBannerAd() {
        try {
            if(mAppNextBannerAd != null) {
                mAppNextBannerAd.destroy();
                mAppNextBannerAd = null;
            }
        } catch (Throwable e) {}
    }
}
