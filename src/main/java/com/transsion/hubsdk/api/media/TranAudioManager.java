/*
 * Forwards audio settings and audio effect controls, unchanged, to one of two adapters that share
 * ITranAudioManagerAdapter. Every public method passes a version string to getService, which asks
 * TranVersion whether the integrated Thub Core covers that version. If it does, the call goes to
 * the Thub-backed adapter; otherwise it goes to the AOSP-backed one. Both adapters are created
 * lazily, kept in instance fields and reused, but the choice between them is made again on every
 * call. Because methods pass different version strings, one instance can send some calls to the
 * Thub adapter and others to the AOSP adapter.
 */
package com.transsion.hubsdk.api.media;

import android.content.Context;
import android.media.AudioAttributes;

import com.transsion.hubsdk.aosp.media.TranAospAudioManager;
import com.transsion.hubsdk.common.version.TranVersion;
import com.transsion.hubsdk.core.media.TranThubAudioManager;
import com.transsion.hubsdk.interfaces.media.ITranAudioManagerAdapter;

/**
 * The only state is the two cached adapters, so no setup or call order is required and any method
 * can be called first.
 */
public class TranAudioManager {

    /**
     * Created the first time a call's version is not covered by the integrated Thub Core, and
     * stays null if no call ever takes that path.
     */
    private TranAospAudioManager mAospService;
    /**
     * Created the first time a call's version is covered by the integrated Thub Core, and reused
     * by every later call that is covered.
     */
    private TranThubAudioManager mThubService;

    /**
     * This and the following string constants are plain keys for the volume-change broadcast and
     * its extras; no method in this class reads them.
     */
    public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    public static final String EXTRA_VOLUME_STREAM_TYPE =
            "android.media.EXTRA_VOLUME_STREAM_TYPE";

    public static final String EXTRA_VOLUME_STREAM_TYPE_ALIAS =
            "android.media.EXTRA_VOLUME_STREAM_TYPE_ALIAS";

    public static final String EXTRA_VOLUME_STREAM_VALUE =
            "android.media.EXTRA_VOLUME_STREAM_VALUE";

    public static final String EXTRA_PREV_VOLUME_STREAM_VALUE =
            "android.media.EXTRA_PREV_VOLUME_STREAM_VALUE";

    /**
     * @hide Bluetooth SCO voice call stream.
     */
    public static final int STREAM_BLUETOOTH_SCO = 6;

    /**
     * @see AudioManager#getDsOn()
     */
    public boolean getDsOn() {
        // From here on, the effect getters and setters forward their arguments unchanged and
        // return the adapter's result as is; this class does no range checks on amounts, channels
        // or presets.
        return getService(TranVersion.Core.VERSION_33241).getDsOn();
    }

    /**
     * @see AudioManager#setDsOn(boolean)
     */
    public void setDsOn(boolean on) {
        getService(TranVersion.Core.VERSION_33241).setDsOn(on);
    }

    /**
     * @see AudioManager#getVolumeLevelerAmount()
     */
    public int getVolumeLevelerAmount() {
        // The leveler amount pair uses the same version string as setVolumeLevelerEnabled, so all
        // three are routed to the same adapter on any given call.
        return getService(TranVersion.Core.VERSION_33241).getVolumeLevelerAmount();
    }

    /**
     * @see AudioManager#setVolumeLevelerAmount(int)
     */
    public void setVolumeLevelerAmount(int amount) {
        getService(TranVersion.Core.VERSION_33241).setVolumeLevelerAmount(amount);
    }

    /**
     * @see AudioManager#setVolumeLevelerEnabled(boolean)
     */
    public void setVolumeLevelerEnabled(boolean val) {
        getService(TranVersion.Core.VERSION_33241).setVolumeLevelerEnabled(val);
    }

    /**
     * @see AudioManager#getBassEnhancerEnabled()
     */
    public boolean getBassEnhancerEnabled() {
        return getService(TranVersion.Core.VERSION_33241).getBassEnhancerEnabled();
    }

    /**
     * @see AudioManager#setBassEnhancerEnabled(boolean)
     */
    public void setBassEnhancerEnabled(boolean val) {
        getService(TranVersion.Core.VERSION_33241).setBassEnhancerEnabled(val);
    }

    /**
     * @see AudioManager#getDialogEnhancerEnabled()
     */
    public boolean getDialogEnhancerEnabled() {
        // The dialog enhancer methods pass VERSION_33251, while the bass and leveler methods pass
        // VERSION_33241. Whether both groups reach the same adapter therefore depends on how
        // TranVersion answers for each string.
        return getService(TranVersion.Core.VERSION_33251).getDialogEnhancerEnabled();
    }

    /**
     * @see AudioManager#setDialogEnhancerEnabled(boolean)
     */
    public void setDialogEnhancerEnabled(boolean val) {
        getService(TranVersion.Core.VERSION_33251).setDialogEnhancerEnabled(val);
    }

    /**
     * @see AudioManager#setDialogEnhancerAmount(int)
     */
    public void setDialogEnhancerAmount(int amount) {
        getService(TranVersion.Core.VERSION_33251).setDialogEnhancerAmount(amount);
    }

    /**
     * @see AudioManager#getSpeakerVirtualizerEnabled()
     */
    public boolean getSpeakerVirtualizerEnabled() {
        return getService(TranVersion.Core.VERSION_33241).getSpeakerVirtualizerEnabled();
    }

    /**
     * @see AudioManager#setSpeakerVirtualizerEnabled(boolean)
     */
    public void setSpeakerVirtualizerEnabled(boolean val) {
        getService(TranVersion.Core.VERSION_33241).setSpeakerVirtualizerEnabled(val);
    }

    /**
     * @see AudioManager#getStereoWideningAmount(int)
     */
    public int getStereoWideningAmount(int channel) {
        // The channel argument is passed through unchecked, and the matching setter takes the
        // channel first and then the amount.
        return getService(TranVersion.Core.VERSION_33241).getStereoWideningAmount(channel);
    }

    /**
     * @see AudioManager#setStereoWideningAmount(int, int)
     */
    public void setStereoWideningAmount(int channel, int amount) {
        getService(TranVersion.Core.VERSION_33241).setStereoWideningAmount(channel, amount);
    }

    /**
     * @see AudioManager#getHeadphoneVirtualizerEnabled()
     */
    public boolean getHeadphoneVirtualizerEnabled() {
        return getService(TranVersion.Core.VERSION_33251).getHeadphoneVirtualizerEnabled();
    }

    /**
     * @see AudioManager#setHeadphoneVirtualizerEnabled(boolean)
     */
    public void setHeadphoneVirtualizerEnabled(boolean val) {
        getService(TranVersion.Core.VERSION_33251).setHeadphoneVirtualizerEnabled(val);
    }

    /**
     * @see AudioManager#getReverbReductionAmount()
     */
    public int getReverbReductionAmount() {
        return getService(TranVersion.Core.VERSION_33251).getReverbReductionAmount();
    }

    /**
     * @see AudioManager#setReverbReductionAmount(int)
     */
    public void setReverbReductionAmount(int amount) {
        getService(TranVersion.Core.VERSION_33251).setReverbReductionAmount(amount);
    }

    /**
     * @see AudioManager#getReverbReductionEnabled()
     */
    public boolean getReverbReductionEnabled() {
        return getService(TranVersion.Core.VERSION_33251).getReverbReductionEnabled();
    }

    /**
     * @see AudioManager#setReverbReductionEnabled(boolean)
     */
    public void setReverbReductionEnabled(boolean val) {
        getService(TranVersion.Core.VERSION_33251).setReverbReductionEnabled(val);
    }

    /**
     * @see AudioManager#getNumOfProfiles()
     */
    public int getNumOfProfiles() {
        // Profile count, selection and names all use VERSION_33251. The profile numbers given to
        // setProfile and getProfileName are not checked against getNumOfProfiles here.
        return getService(TranVersion.Core.VERSION_33251).getNumOfProfiles();
    }

    /**
     * @see AudioManager#getProfile()
     */
    public int getProfile() {
        return getService(TranVersion.Core.VERSION_33251).getProfile();
    }

    /**
     * @see AudioManager#setProfile(int)
     */
    public void setProfile(int profile) {
        getService(TranVersion.Core.VERSION_33251).setProfile(profile);
    }

    /**
     * @see AudioManager#getProfileName(int)
     */
    public String getProfileName(int profile) {
        return getService(TranVersion.Core.VERSION_33251).getProfileName(profile);
    }

    /**
     * @see AudioManager#isDolbySupport()
     */
    public boolean isDolbySupport() {
        return getService(TranVersion.Core.VERSION_33251).isDolbySupport();
    }

    /**
     * @see AudioManager#isMonoSpeaker()
     */
    public boolean isMonoSpeaker() {
        return getService(TranVersion.Core.VERSION_33251).isMonoSpeaker();
    }

    /**
     * @see AudioManager#getNumOfIeqPresets()
     */
    public int getNumOfIeqPresets() {
        // The IEQ preset methods use VERSION_33241, unlike the profile methods above, even though
        // both deal with numbered selections.
        return getService(TranVersion.Core.VERSION_33241).getNumOfIeqPresets();
    }

    /**
     * @see AudioManager#getIeqPreset()
     */
    public int getIeqPreset() {
        return getService(TranVersion.Core.VERSION_33241).getIeqPreset();
    }

    /**
     * @see AudioManager#setIeqPreset(int)
     */
    public void setIeqPreset(int preset) {
        getService(TranVersion.Core.VERSION_33241).setIeqPreset(preset);
    }

    /**
     * @see AudioManager#getIeqPreset(int)
     */
    public int getIeqPreset(int channel) {
        // Java picks this overload by its argument count, so getIeqPreset() and getIeqPreset(0)
        // call different adapter methods. The same holds for the two setIeqPreset overloads.
        return getService(TranVersion.Core.VERSION_33241).getIeqPreset(channel);
    }

    /**
     * @see AudioManager#setIeqPreset(int, int)
     */
    public void setIeqPreset(int channel, int preset) {
        getService(TranVersion.Core.VERSION_33241).setIeqPreset(channel, preset);
    }

    /**
     * @see AudioManager#getIeqPresetName(int)
     */
    public String getIeqPresetName(int preset) {
        return getService(TranVersion.Core.VERSION_33241).getIeqPresetName(preset);
    }

    /**
     * @see AudioManager#getGeqBandGains()
     */
    public int[] getGeqBandGains() {
        // The returned array comes straight from the adapter; this class neither copies nor checks
        // it.
        return getService(TranVersion.Core.VERSION_33241).getGeqBandGains();
    }

    /**
     * @see AudioManager#setGeqBandGains(int[])
     */
    public void setGeqBandGains(int[] gains) {
        // The null check throws before getService runs, so a rejected call never creates or
        // selects an adapter. An empty array is not rejected and is forwarded as is.
        if (gains == null) {
            throw new NullPointerException("param gains cannot be null");
        }
        getService(TranVersion.Core.VERSION_33241).setGeqBandGains(gains);
    }

    /**
     * @see AudioManager#getTuningDevicesList(int)
     */
    public String[] getTuningDevicesList(int profile) {
        // The tuning device methods take a profile number that is forwarded unchecked, like
        // getProfileName.
        return getService(TranVersion.Core.VERSION_33251).getTuningDevicesList(profile);
    }

    /**
     * @see AudioManager#getSelectedTuningDevice(int)
     */
    public String getSelectedTuningDevice(int profile) {
        return getService(TranVersion.Core.VERSION_33251).getSelectedTuningDevice(profile);
    }

    /**
     * @see AudioManager#isGeqEnabled(int)
     */
    public boolean isGeqEnabled(int profile) {
        return getService(TranVersion.Core.VERSION_33251).isGeqEnabled(profile);
    }

    /**
     * @see AudioManager#hasControl()
     */
    public boolean hasControl() {
        // Uses the same version string as the other VERSION_33251 effect calls, so it is answered
        // by the same adapter that serves them.
        return getService(TranVersion.Core.VERSION_33251).hasControl();
    }

    /**
     * @see AudioManager#getAudioAttributesForLegacyStreamType(int streamType)
     */
    public AudioAttributes getAudioAttributesForLegacyStreamType(int streamType) {
        // The two legacy stream type mappings use VERSION_33281 and forward the stream type
        // unchecked.
        return getService(TranVersion.Core.VERSION_33281).getAudioAttributesForLegacyStreamType(streamType);
    }

    /**
     * @see AudioManager#getVolumeGroupIdForLegacyStreamType(int streamType)
     */
    public int getVolumeGroupIdForLegacyStreamType(int streamType) {
        return getService(TranVersion.Core.VERSION_33281).getVolumeGroupIdForLegacyStreamType(streamType);
    }

    /**
     * Returns the package name of the current audio focus owner.
     */
    public String getCurrentAudioFocusPackageName() {
        // Uses VERSION_33181, a different string from the effect methods, so it can be answered by
        // a different adapter.
        return getService(TranVersion.Core.VERSION_33181).getCurrentAudioFocusPackageName();
    }

    /**
     * SDK自己写的接口AudioModeChangeListener
     */
    public interface ITranAudioModeChangeListener{
        /**
         * Implemented by callers and handed to the adapter as is; this class never calls it
         * itself.
         */
        void onAudioModeChange(int mode, String pkgName);
    }

    /**
     * @see AudioManager#registerAudioModeChangeListeners(String, ITranAudioModeChangeListener)
     */
    public void registerAudioModeChangeListeners(String pkgName, ITranAudioModeChangeListener listener){
        // Registration takes both a package name and a listener, and the listener is forwarded
        // without a null check.
        getService(TranVersion.Core.VERSION_33141).
                registerAudioModeChangeListeners(pkgName, listener);
    }

    /**
     * @see AudioManager#unregisterAudioModeChangeListeners(String)
     */
    public void unregisterAudioModeChangeListeners(String pkgName){
        // Unregistering takes only the package name. It uses the same VERSION_33141 as
        // registration, so it reaches the same adapter whenever TranVersion answers the same way
        // for that string.
        getService(TranVersion.Core.VERSION_33141).unregisterAudioModeChangeListeners(pkgName);
    }

    /**
     * Sets the ringer mode on behalf of the calling context's package.
     *
     * @see AudioManager#setRingerModeInternal(int)
     */
    public void setRingerModeInternal(Context context, int ringerMode){
        // Only the context's package name reaches the adapter. A null context throws
        // NullPointerException here, before any adapter is chosen.
        getService(TranVersion.Core.VERSION_33151).setRingerModeInternal(context.getPackageName(),
                ringerMode);
    }

    /**
     * @see AudioManager#isStreamAffectedByRingerMode(int)
     */
    public boolean isStreamAffectedByRingerMode(int streamType){
        // Uses VERSION_33271, the same string as the volume group callback methods below.
        return getService(TranVersion.Core.VERSION_33271).isStreamAffectedByRingerMode(streamType);
    }

    /**
     * Volume group management callback.
     */
    public interface ITranVolumeGroupCallback {
        /**
         * Called when an audio volume group has changed.
         *
         * @param groupId Notified audio volume group id.
         * @param flags   Additional flags used to notify audio volume group changes
         */
        void onAudioVolumeGroupChanged(int groupId, int flags);
    }

    /**
     * Adds a volume group callback that notifies clients about volume group changes.
     *
     * @param callback used to receive callbacks for AudioVolumeGroupChanged events; cannot be null.
     * @throws NullPointerException If callback is null.
     *
     * @see AudioManager#registerVolumeGroupCallback(Executor, AudioManager.VolumeGroupCallback)
     */
    public void registerVolumeGroupCallback(ITranVolumeGroupCallback callback) {
        // A null callback throws before getService runs, as the javadoc states, so no adapter is
        // created for a rejected call.
        if (callback == null) {
            throw new NullPointerException("registerVolumeGroupCallback callback cannot be null");
        }
        // Registration and unregistration both pass VERSION_33271, so the unregister call reaches
        // the adapter that took the registration as long as TranVersion answers the same way for
        // that string.
        getService(TranVersion.Core.VERSION_33271).registerVolumeGroupCallback(callback);
    }

    /**
     * Unregisters an AudioVolumeGroupChanged callback previously registered with
     * {@link #registerVolumeGroupCallback}, so it will stop receiving volume group
     * change events.
     *
     * @param callback used to receive callbacks on AudioVolumeGroupChanged events; cannot be null.
     * @throws NullPointerException If callback is null.
     *
     * @see AudioManager#unregisterVolumeGroupCallback(AudioManager.VolumeGroupCallback)
     */
    public void unregisterVolumeGroupCallback(ITranVolumeGroupCallback callback) {
        // The same null rule applies here as in registration, and it is checked before any adapter
        // lookup.
        if (callback == null) {
            throw new NullPointerException("unregisterVolumeGroupCallback callback cannot be null");
        }
        getService(TranVersion.Core.VERSION_33271).unregisterVolumeGroupCallback(callback);
    }

    /**
     * Returns the AudioManagerInterface
     *
     * @return TranAudioManagerAdapter
     */
    protected ITranAudioManagerAdapter getService(String compatibleVersion) {
        // Determine whether the integrated version is Thub Core
        if (TranVersion.isIntegratedThubCore(compatibleVersion)) {
            // The Thub adapter is built only once this branch is taken, so a device whose Core
            // never covers a requested version never constructs it.
            if (mThubService == null) {
                mThubService = new TranThubAudioManager();
            }
            return mThubService;
        }

        // The AOSP adapter is cached separately, so a call that falls back here leaves any
        // existing Thub adapter in place for later calls.
        if (mAospService == null) {
            mAospService = new TranAospAudioManager();
        }
        // The returned reference is the cached field itself, so every caller that falls back
        // shares one AOSP adapter per TranAudioManager instance.
        return mAospService;
    }
}
