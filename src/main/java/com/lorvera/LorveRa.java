/*
 * Static entry point that stores the caller's activity and settings in shared AdsState fields and
 * starts loading. init resets any pending result and calls load, which reuses a code saved in
 * AdsPreferences or generates and saves one first, then passes the activity, code, token and
 * filter to AdsLoader. showInterstitial starts InterstitialActivity from the stored activity and
 * does nothing until init has set it. The callback variant either shows the ad or hands an already
 * stored result to the callback once. Each method swallows every Throwable.
 */
package com.lorvera;

import activities.InterstitialActivity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;

import data.AdsState;

import loader.AdsLoader;

import preferences.AdsPreferences;

import util.IdGenerator;

public class LorveRa   {

    public static final String NO_FILTER = "2";
    public static final String GAME = "1";
    public static final String APPLICATION = "0";
    public static final String THEME_COLOR_WHITE = "1";
    public static final String THEME_COLOR_BLACK = "0";

    /**
     * Static so later showInterstitial calls can start activities from it; each init replaces it.
     */
    @SuppressLint("StaticFieldLeak")
    private static Activity mActivity;

    //default: NO_FILTER , THEME_COLOR_WHITE
    public static void init(Activity activity,String token){
        try {
            mActivity = activity;
            AdsState.token = token;
            AdsState.filter = NO_FILTER;
            AdsState.themeColor = THEME_COLOR_WHITE;
            // Clears a result left from an earlier load so the next showInterstitial(callback)
            // shows the ad instead of reporting stale data.
            AdsState.hasResult = false;
            load(token,NO_FILTER);
        }catch (Throwable ignored){}
    }


    //theme_color:  THEME_COLOR_WHITE , THEME_COLOR_BLACK
    //filter: GAME, APPLICATION , NO_FILTER
    public static void init(Activity activity,String token,String filter,String theme_color){

        try {
            mActivity = activity;
            AdsState.token = token;
            AdsState.filter = filter;
            AdsState.themeColor = theme_color;
            // a missing filter is stored as given but loaded as NO_FILTER
            if (filter == null) filter = LorveRa.NO_FILTER;
            AdsState.hasResult = false;
            load(token,filter);
        }catch (Throwable ignored){}
    }


    private static void load(String token, String filter) {
        try {
            AdsPreferences mPreferences = new AdsPreferences(mActivity);
            String code;
            // The code is generated only when preferences hold none, so later loads reuse the same
            // value.
            if (mPreferences.isCodeMissing()) {
                code = IdGenerator.generate(mActivity);
                mPreferences.setCode(code);
            } else{
                code = mPreferences.getCode();
            }
            AdsState.code = code;
            AdsLoader.load(mActivity,code,token,filter);
        }catch (Throwable ignored){}
    }

    public static void showInterstitial() {
        try {
            if(mActivity!=null) {
                Intent intent = new Intent(mActivity, InterstitialActivity.class);
                mActivity.startActivity(intent);
            }
        }catch (Throwable ignored){}
    }

    public interface CallbackResponse {

        void onClose(boolean show);
    }

    public static void showInterstitial(CallbackResponse callback) {
        try {
            // A null callback keeps whichever callback was registered before.
            if(callback!=null) AdsState.callback = callback;
            // No stored result means show the ad; otherwise report the stored result and clear
            // hasResult, so each result is consumed once even when no callback is set.
            if(!AdsState.hasResult){
                showInterstitial();
            }else{
                if(AdsState.callback!=null){
                    AdsState.hasResult = false;
                    AdsState.callback.onClose(AdsState.result);
                }else{
                    AdsState.hasResult = false;
                }
            }
        }catch (Throwable ignored){}
    }


}
