package com.belbelix.androidsdk;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.belbelix.vastparser.Vast;
import com.belbelix.vastparser.model.CompanionAd;
import com.belbelix.vastparser.model.MediaFile;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parcelable video ad data. The listener itself is never parceled, only its hash, which is looked
 * up in the static listeners map.
 */
class VideoModel implements Parcelable {

    final boolean scalable;
    final boolean autoplay;
    final boolean pausable;
    final boolean muteByDefault;
    final String adTitle;
    final String description;
    final long duration;
    final String clickThrough;
    final String localPath;
    final List<String> impressions;
    final List<String> clickTracking;
    final List<String> error;
    final Map<String, List<String>> trackers;
    final String ctaText;
    final List<CompanionAd> companionAds;
    final SparseArray<List<String>> progressTracker;
    /**
     * The offsets in progressTracker, sorted ascending.
     */
    final List<Integer> progressToTrack;

    //////////////////////////////////////////////////////////////////////
    // Only at runtime
    /////////////////////////////////////////////////////////////////////
    private int currentPosition;
    /**
     * Runtime state that is still written to the parcel, along with currentPosition and isPaused.
     */
    private boolean isMute;
    private int listenerHash;
    boolean isPaused = false;


    /**
     * Constructor that accepts a {@link Vast} object  to create the video
     *
     * @param vast                the {@link Vast} model
     * @param localPath           the path to the cached video
     * @param selectedMedia       the {@link MediaFile}that it will be used
     * @param autoplay            true to autoplay
     * @param pausable            true to be pausable
     * @param muteByDefault       true to start muted
     * @param baseListener        the {@link BaseListener} listener of the ad
     * @param baseModelForTracker the container model to track some events
     */
    VideoModel(@NonNull Vast vast, @NonNull String localPath, @NonNull MediaFile selectedMedia,
               boolean autoplay, boolean pausable, boolean muteByDefault, BaseListener baseListener,
               @NonNull BaseModel baseModelForTracker) {

        this.localPath = localPath;
        this.scalable = selectedMedia.getScalable();
        this.autoplay = autoplay;
        this.pausable = pausable;
        this.muteByDefault = muteByDefault;
        this.isMute = muteByDefault;
        this.currentPosition = 0;
        //Set everything from the parsed vast object
        adTitle = vast.getAdTitle();
        description = vast.getDescription();
        duration = vast.getDuration();
        clickThrough = vast.getClickThrough();
        impressions = vast.getImpressions();
        clickTracking = vast.getClickTracking();
        //Add here also the click urls so they will be tracked to
        clickTracking.addAll(baseModelForTracker.getClickUrls());
        error = vast.getError();
        trackers = vast.getTrackers();
        ctaText = baseModelForTracker.getCTAText();
        companionAds = vast.getCompanionAds();
        for (CompanionAd companionAd : companionAds) {
            //Track companion ads clicks also
            companionAd.getClickTracking().addAll(baseModelForTracker.getClickUrls());
        }
        //Add some more trackers from the base model to the list of trackers
        for (Map.Entry<String, List<String>> e : baseModelForTracker.getTrackers().entrySet()) {
            String trackerName = e.getKey();
            if (trackers.containsKey(trackerName)) {
                trackers.get(trackerName).addAll(e.getValue());
            } else {
                trackers.put(trackerName, e.getValue());
            }
        }
        //Keep the listener so we may communicate events to the outside world
        if (baseListener != null) {
            // Keyed by hashCode, so two listeners with equal hashes share one slot and the later
            // one wins. The SoftReference lets the listener be collected, after which
            // getListener() returns null.
            listenerHash = baseListener.hashCode();
            listeners.put(listenerHash, new SoftReference<>(baseListener));
        }
        //Extract the progress offsets that the user wishes to be notifed
        progressTracker = Utils.getProgressToTrigger(this);
        progressToTrack = extractProgressToTrack();
        isPaused = false;
    }

    boolean isScalable() {
        return scalable;
    }

    public boolean isAutoplay() {
        return autoplay;
    }

    public boolean isPausable() {
        return pausable;
    }

    public boolean isMuteByDefault() {
        return muteByDefault;
    }

    public String getPath() {
        return localPath;
    }

    public void setCurrentPosition(int currentPosition) {
        this.currentPosition = currentPosition;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setMute(boolean isMute) {
        this.isMute = isMute;
    }

    public boolean isMute() {
        return isMute;
    }

    public List<CompanionAd> getCompanionAds() {
        return companionAds;
    }

    ////////////////////////////////////////////////////////////////
    // Parcel related methods
    ////////////////////////////////////////////////////////////////
    VideoModel(Parcel in) {
        //Read the booleans first
        scalable = in.readInt() == 1;
        autoplay = in.readInt() == 1;
        pausable = in.readInt() == 1;
        muteByDefault = in.readInt() == 1;
        isMute = in.readInt() == 1;
        isPaused = in.readInt() == 1;
        //Start reading strings from here
        localPath = in.readString();
        currentPosition = in.readInt();
        adTitle = in.readString();
        description = in.readString();
        duration = in.readLong();
        clickThrough = in.readString();
        //Read the lists
        impressions = new ArrayList<>();
        in.readStringList(impressions);
        clickTracking = new ArrayList<>();
        in.readStringList(clickTracking);
        error = new ArrayList<>();
        in.readStringList(error);
        //Read the map
        trackers = in.readHashMap(getClass().getClassLoader());
        ctaText = in.readString();
        //read the companion ads
        companionAds = new ArrayList<>();
        in.readList(companionAds, CompanionAd.class.getClassLoader());
        //Read the listener key
        listenerHash = in.readInt();
        //Read the progress
        progressToTrack = new ArrayList<>();
        in.readList(progressToTrack, Integer.class.getClassLoader());
        // progressTracker is rebuilt rather than parceled, while progressToTrack is read back as
        // written.
        progressTracker = Utils.getProgressToTrigger(this);
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //first export the booleans
        dest.writeInt(scalable ? 1 : 0);
        dest.writeInt(autoplay ? 1 : 0);
        dest.writeInt(pausable ? 1 : 0);
        dest.writeInt(muteByDefault ? 1 : 0);
        dest.writeInt(isMute ? 1 : 0);
        dest.writeInt(isPaused ? 1 : 0);
        //Dump the strings
        dest.writeString(localPath);
        dest.writeInt(currentPosition);
        dest.writeString(adTitle);
        dest.writeString(description);
        dest.writeLong(duration);
        dest.writeString(clickThrough);
        //Dump the the lists
        dest.writeStringList(impressions);
        dest.writeStringList(clickTracking);
        dest.writeStringList(error);
        //Dump the map
        dest.writeMap(trackers);
        //More strings
        dest.writeString(ctaText);
        //Dump companion ads
        dest.writeList(companionAds);
        dest.writeInt(listenerHash);
        //Dump the progress
        dest.writeList(progressToTrack);
    }

    public static final Parcelable.Creator<VideoModel> CREATOR = new Parcelable.Creator<VideoModel>() {
        @Override
        public VideoModel createFromParcel(Parcel in) {
            return new VideoModel(in);
        }

        @Override
        public VideoModel[] newArray(int size) {
            return new VideoModel[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    /////////////////////////////////////////////////////////////////////////
    // Trackers
    /////////////////////////////////////////////////////////////////////////

    List<String> getTracker(String trackerName) {
        return trackers.get(trackerName);
    }

    /**
     * The list of all the progress to be triggered
     *
     * @return the progress to track
     */
    public List<Integer> getProgressToTrack() {
        return progressToTrack;
    }

    /**
     * An internal method that processes the progress list of the video and it will keep all the required {@code Integer}
     * values into a regular list
     */
    List<Integer> extractProgressToTrack() {
        // Collects the progressTracker offsets in ascending order, e.g. keys {75, 25, 50} → [25,
        // 50, 75].
        List<Integer> toReturn = new ArrayList<>();
        //Extract all the time values
        int size = progressTracker.size();
        for (int i = 0; i < size; i++) {
            toReturn.add(progressTracker.keyAt(i));
        }
        //Sort the array so the values will be in correct order
        Collections.sort(toReturn);
        return toReturn;
    }

    /**
     * Get the trackers of a specific progress
     *
     * @param progress the progress
     * @return the list of trackers
     */
    public List<String> getProgressTracker(int progress) {
        // Returns null when no tracker exists at that offset.
        return progressTracker.get(progress);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Listeners
    /////////////////////////////////////////////////////////////////////////////

    /**
     * A static hash map to hold soft references to the originating listener
     */
    static HashMap<Integer, SoftReference<BaseListener>> listeners = new HashMap<>();

    /**
     * Retrieves the listener associated with this model, null if none
     *
     * @return the listener of this event
     */

    public BaseListener getListener() {
        // Null when no listener was given, it has been collected, or its hash is not in the map.
        BaseListener baseListener = null;
        SoftReference<BaseListener> baseListenerSoftReference = listeners.get(listenerHash);
        if (baseListenerSoftReference != null) baseListener = baseListenerSoftReference.get();
        return baseListener;
    }

    /**
     * Indication that we have need to pause
     */
    void needToPause(){
        isPaused = true;
    }

    /**
     * We need no more to be paused
     */
    void resetPause(){
        isPaused = false;
    }

    boolean isPaused(){
        return isPaused;
    }




}
