/*
 * A plain stand-in for the native video telephony library, which can't be had here: a Robolectric
 * shadow that implements each native method VideoTelephonyEngine calls and posts its status events
 * the way native code does, through the engine's postEventsFromNative. It is a local loopback:
 * what the engine sends comes back to it only when prestart's localLoopback was true.
 */
package com.drataza.videotelephony;

import android.view.Surface;

import com.drataza.videotelephony.VideoTelephonyEngine.CallHangupType;
import com.drataza.videotelephony.VideoTelephonyEngine.CallPreferences;
import com.drataza.videotelephony.VideoTelephonyEngine.CamIdSet;
import com.drataza.videotelephony.VideoTelephonyEngine.DataDumps;
import com.drataza.videotelephony.VideoTelephonyEngine.EnhancedfeatureType;
import com.drataza.videotelephony.VideoTelephonyEngine.LogicalChannelType;
import com.drataza.videotelephony.VideoTelephonyEngine.MediaMode;
import com.drataza.videotelephony.VideoTelephonyEngine.ModuleTraceLevel;
import com.drataza.videotelephony.VideoTelephonyEngine.NonStandardIdentifier;
import com.drataza.videotelephony.VideoTelephonyEngine.UserInputIndication;
import com.drataza.videotelephony.VideoTelephonyEngine.VendorID;
import com.drataza.videotelephony.VideoTelephonyEngine.VendorIdConfiguration;
import com.drataza.videotelephony.VideoTelephonyEngine.VideoTelephonyOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(value = VideoTelephonyEngine.class, isInAndroidSdk = false)
public class ShadowVideoTelephonyEngine {

    /** START and STOP events of each EnhancedfeatureType, indexed by its value. */
    private static final int[] FEATURE_START_EVENTS = {VideoTelephonyEngine.EV_CAMERA_START,
        VideoTelephonyEngine.EV_AVATAR_START, VideoTelephonyEngine.EV_CALLRECORD_START,
        VideoTelephonyEngine.EV_FILESHARING_START};
    private static final int[] FEATURE_STOP_EVENTS = {VideoTelephonyEngine.EV_CAMERA_STOP,
        VideoTelephonyEngine.EV_AVATAR_STOP, VideoTelephonyEngine.EV_CALLRECORD_STOP,
        VideoTelephonyEngine.EV_FILESHARING_STOP};

    @RealObject private VideoTelephonyEngine mEngine;

    /** What the native side keeps for one engine; VTcleanup starts it anew. */
    static final class State {
        boolean mInitialized;
        VendorID mVendorID;
        Surface mSurfacePreview;
        Surface mSurfaceFarview;
        boolean mLocalLoopback;
        VideoTelephonyOptions mVTOptions;
        CallPreferences mCallPreferences;
        int mCamId;
        boolean mPrestarted;
        Socket mSocket;
        Set<Integer> mOpenChannels = new LinkedHashSet<>();
        int mTxMediaMode = MediaMode.NXPSWVTIL_AUDIOVIDEO;
        int mRxMediaMode = MediaMode.NXPSWVTIL_AUDIOVIDEO;
        int mActiveFeature = EnhancedfeatureType.FEATURE_NONE;
        byte[] mLocalFrame = new byte[0];
        Map<String, String> mCameraParameters = new LinkedHashMap<>();
        int mFrontCameraId = 0;
        int mBackCameraId = 1;
        UserInputIndication mReceivedIndication;
        VendorID mRemoteVendorID;
        ModuleTraceLevel mTraceLevel;
        DataDumps mDataDumps;
    }

    State mState = new State();

    @Implementation
    protected void VTinit(VendorID vendor, Surface sfPreview, Surface sfFarview, boolean localLoopback) {
        mState.mVendorID = new VendorID();
        copy(vendor, mState.mVendorID);
        mState.mSurfacePreview = sfPreview;
        mState.mSurfaceFarview = sfFarview;
        mState.mLocalLoopback = localLoopback;
        mState.mInitialized = true;
    }

    @Implementation
    protected void VTsetVideoTelephonyOptions(VideoTelephonyOptions vtOptions) {
        requireInit();
        mState.mVTOptions = vtOptions;
    }

    @Implementation
    protected void VTprestart(CallPreferences cp, int camId) {
        requireInit();
        mState.mCallPreferences = cp;
        mState.mCamId = camId;
        mState.mPrestarted = true;
        post(VideoTelephonyEngine.EV_CALLPRESTART, 0);
    }

    @Implementation
    protected void VTcallstart(Socket sockFD) {
        if (sockFD == null || !sockFD.isConnected())
            throw new IllegalArgumentException("socket is not connected");
        if (!mState.mPrestarted)
            throw new IllegalStateException("callstart before prestart");
        mState.mSocket = sockFD;
        post(VideoTelephonyEngine.EV_CALLSTART, 0);
        if (mState.mLocalLoopback && (mState.mVTOptions == null
                || mState.mVTOptions.vendorIdConfiguration != VendorIdConfiguration.NXPSWVTIL_DISABLE_VENDORID)) {
            mState.mRemoteVendorID = mState.mVendorID;
            post(VideoTelephonyEngine.EV_VENDORID, 0);
        }
    }

    @Implementation
    protected void VTstartMedia(int lcType) {
        if (lcType < LogicalChannelType.NXPSWVTIL_CHANNELRxAUDIO || lcType > LogicalChannelType.NXPSWVTIL_CHANNELTxVIDEO)
            throw new IllegalArgumentException("unknown logical channel " + lcType);
        requireCall();
        mState.mOpenChannels.add(lcType);
        post(VideoTelephonyEngine.EV_LCOPEN, lcType);
    }

    @Implementation
    protected void VTcallStop(int hangupType) {
        if (hangupType != CallHangupType.NXPSWVTIL_CALLHANGUP_NORMAL
                && hangupType != CallHangupType.NXPSWVTIL_CALLHANGUP_ABNORMAL)
            throw new IllegalArgumentException("unknown hangup type " + hangupType);
        requireCall();
        for (int channel : mState.mOpenChannels)
            post(VideoTelephonyEngine.EV_LCCLOSE, channel);
        mState.mOpenChannels.clear();
        mState.mSocket = null;
        post(VideoTelephonyEngine.EV_CALLSTOP, hangupType);
    }

    @Implementation
    protected void VTcleanup() {
        requireInit();
        mState = new State();
    }

    @Implementation
    protected void VTsetTransmitMediaMode(int mode) {
        mState.mTxMediaMode = mode;
    }

    @Implementation
    protected void VTsetReceiveMediaMode(int mode) {
        mState.mRxMediaMode = mode;
    }

    @Implementation
    protected void VTswitchFeature(int featureType, int featureParam, String filePath) {
        if (featureType == EnhancedfeatureType.FEATURE_AVATAR) {
            try {
                mState.mLocalFrame = Files.readAllBytes(Paths.get(filePath));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (mState.mActiveFeature != EnhancedfeatureType.FEATURE_NONE)
            post(FEATURE_STOP_EVENTS[mState.mActiveFeature], 0);
        mState.mActiveFeature = featureType;
        if (featureType != EnhancedfeatureType.FEATURE_NONE)
            post(FEATURE_START_EVENTS[featureType], 0);
    }

    @Implementation
    protected void VTgetLastLocalFrame(byte[] buffer) {
        System.arraycopy(mState.mLocalFrame, 0, buffer, 0, Math.min(mState.mLocalFrame.length, buffer.length));
    }

    @Implementation
    protected void VTgetLastRemoteFrame(byte[] buffer) {
        if (mState.mLocalLoopback && (mState.mTxMediaMode & MediaMode.NXPSWVTIL_VIDEO) != 0
                && (mState.mRxMediaMode & MediaMode.NXPSWVTIL_VIDEO) != 0)
            VTgetLastLocalFrame(buffer);
    }

    @Implementation
    protected void VTsetCameraParameter(String key, String value) {
        mState.mCameraParameters.put(key, value);
    }

    @Implementation
    protected String VTgetCameraParameter() {
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> parameter : mState.mCameraParameters.entrySet())
            pairs.add(parameter.getKey() + "=" + parameter.getValue());
        return String.join(";", pairs);
    }

    @Implementation
    protected void VTsetCameraIdNum(int frontCameraId, int backCameraId) {
        mState.mFrontCameraId = frontCameraId;
        mState.mBackCameraId = backCameraId;
    }

    @Implementation
    protected void VTswitchCamera(int camID) {
        boolean front = camID == CamIdSet.frontCamera || camID == CamIdSet.frontCameraMirror;
        post(VideoTelephonyEngine.EV_CAMERA_START, front ? mState.mFrontCameraId : mState.mBackCameraId);
    }

    @Implementation
    protected void VTsendUserInputIndication(UserInputIndication userInputIndication) {
        if (mState.mLocalLoopback && (mState.mVTOptions == null || !mState.mVTOptions.bDisableUIISupport)) {
            mState.mReceivedIndication = new UserInputIndication();
            copy(userInputIndication, mState.mReceivedIndication);
            post(VideoTelephonyEngine.EV_UII, 0);
        }
    }

    @Implementation
    protected void VTreceiveUserInputIndication(UserInputIndication userInputIndication) {
        if (mState.mReceivedIndication != null)
            copy(mState.mReceivedIndication, userInputIndication);
    }

    @Implementation
    protected void VTgetRemoteVendorId(VendorID vendor) {
        if (mState.mRemoteVendorID != null)
            copy(mState.mRemoteVendorID, vendor);
    }

    @Implementation
    protected void VTsetTraceLevel(ModuleTraceLevel moduleTraceLevel) {
        mState.mTraceLevel = moduleTraceLevel;
    }

    @Implementation
    protected void VTenableDataDumps(DataDumps dataDumps) {
        mState.mDataDumps = dataDumps;
    }

    private void requireInit() {
        if (!mState.mInitialized)
            throw new IllegalStateException("VTinit has not been called");
    }

    private void requireCall() {
        if (mState.mSocket == null)
            throw new IllegalStateException("no call started");
    }

    void post(int what, int channelType) {
        ReflectionHelpers.callInstanceMethod(mEngine, "postEventsFromNative",
                ClassParameter.from(int.class, what),
                ClassParameter.from(int.class, channelType),
                ClassParameter.from(int.class, 0));
    }

    private static void copy(VendorID from, VendorID to) {
        to.nonStandardIdentifier = copyOf(from.nonStandardIdentifier);
        to.vendorIdType = from.vendorIdType;
        to.productNumber = from.productNumber;
        to.productVersion = from.productVersion;
    }

    private static void copy(UserInputIndication from, UserInputIndication to) {
        to.nonStandardIdentifier = copyOf(from.nonStandardIdentifier);
        to.userInputType = from.userInputType;
        to.userString = from.userString == null ? null : from.userString.clone();
        to.userStringLength = from.userStringLength;
    }

    private static NonStandardIdentifier copyOf(NonStandardIdentifier from) {
        if (from == null)
            return null;
        NonStandardIdentifier to = new NonStandardIdentifier();
        to.T35CountryCode = from.T35CountryCode;
        to.T35Extension = from.T35Extension;
        to.ManufacturerCode = from.ManufacturerCode;
        to.objectIdentifier = from.objectIdentifier == null ? null : from.objectIdentifier.clone();
        to.objectIdentifierLength = from.objectIdentifierLength;
        return to;
    }
}
