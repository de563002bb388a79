/*
 * Forwards user and player events from a video ad to tracking URLs, companion-ad display, click
 * redirects and fullscreen playback. It holds the context and controller only through weak
 * references, so each callback that needs them first reads the reference. Most callbacks just look
 * up the event's trackers on the VideoModel and fire them through Utils.triggerTracker, tagged
 * with the model's provider and a label.
 */
package com.belbelix.androidsdk;

import android.content.Context;

import com.belbelix.androidsdk.logging.BelbelixLogger;
import com.belbelix.vastparser.ErrorCodes;
import com.belbelix.vastparser.VastValidationException;
import com.belbelix.vastparser.VideoEvents;

import java.lang.ref.WeakReference;

/**
 * Listener to control and intercept all the user's actions on {@link VideoView}
 */
public class BelbelixVideoListener implements VideoListener {

    /**
     * Both fields are weak, so the context or controller can be collected while this listener
     * still exists; get() may then return null.
     */
    WeakReference<Context> weakContext;
    WeakReference<BaseController> controller;


    BelbelixVideoListener(Context context, BaseController controller) {
        weakContext = new WeakReference<Context>(context);
        this.controller = new WeakReference<BaseController>(controller);
    }

    @Override
    public void onAdVideoImpression(VideoModel videoModel) {
        // One impression fires two tracker sets: the model's impression URLs and its creativeView
        // event trackers, each under its own label.
        Utils.triggerTracker(videoModel.impressions,
                videoModel.getProvider(), "videoImpression");
        Utils.triggerTracker(videoModel.getTracker(VideoEvents.creativeView.name()),
                videoModel.getProvider(), "videoCreativeView");
    }

    @Override
    public void onAdVideoProgress(VideoModel videoModel, int progress) {
        // The caller's progress value selects which progress trackers the model returns.
        Utils.triggerTracker(videoModel.getProgressTracker(progress),
                videoModel.getProvider(), "videoProgress");
    }

    @Override
    public void onAdVideoShowCompoundAd(VideoModel videoModel, VideoView videoView) {
        // Without a live context no companion view can be built, so the video view is left in
        // place.
        if (weakContext.get() == null) return;

        try {
            final CompanionAdView companionAdView = new CompanionAdView(weakContext.get(),
                    videoModel.getCompanionAds(),
                    videoModel.getProvider());
            // The player is released only after the companion view has taken its place; if
            // building the companion throws, neither the swap nor the release happens.
            Utils.swapView(videoView, companionAdView);
            videoView.release();
        } catch (VastValidationException e) {
            // A VAST validation failure reports the error URLs for its specific error code; any
            // other exception is only logged.
            Utils.triggerTracker(ErrorCodes.getURLs(videoModel.error, e.errorCode),
                    videoModel.getProvider(), "error");
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR,
                    "Unsupported CompanionAdView", e,
                    "errorCode", e.errorCode.name());
        } catch (Exception e) {
            BelbelixLogger.BelbelixLog(BelbelixLogger.Levels.ERROR,
                    "Cannot add CompanionAdView", e);
        }
    }

    @Override
    public void onAdClickThru(VideoModel videoModel) {
        Utils.redirectUser(weakContext.get(), videoModel.clickThrough,
                videoModel.clickTracking, videoModel.getListener(), videoModel.getProvider());
    }

    @Override
    public void onAdPaused(VideoModel videoModel) {
        Utils.triggerTracker(videoModel.getTracker(VideoEvents.pause.name()),
                videoModel.getProvider(), "videoPaused");
    }

    @Override
    public void onAdResume(VideoModel videoModel) {
        Utils.triggerTracker(videoModel.getTracker(VideoEvents.resume.name()),
                videoModel.getProvider(), "videoResumed");
    }

    @Override
    public void onAdError(VideoModel videoModel, int what, int error) {
        // Every player failure is reported under the single VIDEO_PLAYER_CANNOT_PLAY code,
        // whatever the what and error values are.
        Utils.triggerTracker(ErrorCodes.getURLs(videoModel.error, ErrorCodes.VIDEO_PLAYER_CANNOT_PLAY),
                videoModel.getProvider(), "videoError");
    }

    @Override
    public void onAdFullscreen(VideoModel videoModel) {
        BaseController baseController = controller.get();
        // With the controller collected, no fullscreen video is opened.
        if (baseController != null) {
            baseController.loadFullscreenVideo(videoModel);
        }
    }

    @Override
    public void onAdMuted(VideoModel videoModel) {
        Utils.triggerTracker(videoModel.getTracker("mute"),
                videoModel.getProvider(), "videoMute");
    }

    @Override
    public void onAdUnmuted(VideoModel videoModel) {
        Utils.triggerTracker(videoModel.getTracker("unmute"),
                videoModel.getProvider(), "videoUnmute");
    }
}
