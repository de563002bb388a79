package com.belbelix.androidsdk;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;

/**
 * Runs at most one download per model id. A later request for the same id replaces the listener
 * that is waiting.
 */
class VideoManager implements VastParseAndVideoDownloadTask.Listener {

    HashMap<String, VastParseAndVideoDownloadTask.Listener> currentTasks = new HashMap<>();
    final File outputDir;

    public VideoManager(Context context) {
        //Create a directory to store all the video
        outputDir = new File(context.getCacheDir(), "video");
        if (!outputDir.exists()) {
            outputDir.mkdirs();
        }
        //Delete old cache files
        deleteOldFiles(System.currentTimeMillis() - 86400000L);//24h
    }


    /**
     * Request the completed video and complete the model
     *
     * @param baseModel the ad we are requesting
     */
    void requestVideo(BaseModel baseModel, VastParseAndVideoDownloadTask.Listener listener, BaseListener baseListener) {
        if (baseModel == null || !baseModel.hasVastTag()) {
            return;
        }
        VideoModel videoModel = baseModel.getVideo();
        //if the model is already completed just return the success
        if (videoModel != null && !TextUtils.isEmpty(videoModel.getPath()) && new File(videoModel.getPath()).exists()) {
            if (listener != null) listener.onSuccess(baseModel);
            return;
        }
        //Check if a task is not already running
        if (!currentTasks.containsKey(baseModel.getId())) {
            VastParseAndVideoDownloadTask task = new VastParseAndVideoDownloadTask(this, outputDir, baseListener);
            task.executeAllVersions(baseModel);
        }
        //Keep the listener
        currentTasks.put(baseModel.getId(), listener);
    }

    /**
     * Complete the model and return it to the expecting listener
     */
    @Override
    public void onSuccess(BaseModel model) {
        // The entry is removed after notifying, so the next request for this id starts a fresh
        // task.
        VastParseAndVideoDownloadTask.Listener listener = currentTasks.get(model.getId());
        if (listener != null) listener.onSuccess(model);
        currentTasks.remove(model.getId());
    }


    @Override
    public void onFailure(VastParseAndVideoDownloadTask.Exception exception) {
        // A null exception is ignored. The model is marked failed before its listener hears of it.
        if (exception != null) {
            BaseModel model = exception.getModel();
            model.failToLoadVast();//Mark the model as a failed one
            VastParseAndVideoDownloadTask.Listener listener = currentTasks.get(model.getId());
            if (listener != null) listener.onFailure(exception);
            currentTasks.remove(model.getId());
        }
    }

    /**
     * Helper method to delete old video files. If something was last modified before
     * the given time then delete it
     *
     * @param deleteOlderThan all files older than this should be deleted(milliseconds)
     */
    @SuppressWarnings("ConstantConditions")
    void deleteOldFiles(long deleteOlderThan) {
        for (File f : outputDir.listFiles()) {
            // Only files strictly older than the cutoff are deleted. A file modified exactly at
            // the cutoff is kept.
            if (deleteOlderThan - f.lastModified() > 0) {
                f.delete();
            }
        }
    }

    /**
     * Clear all the listeners
     */
    void clear(){
        currentTasks.clear();
    }
}
