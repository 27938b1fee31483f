package com.drataza.videotelephony;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.net.Socket;

/**
 * Thin Java wrapper over the native video telephony library. Every call goes to a native method,
 * and native status events come back through postEventsFromNative. The expected order is prestart,
 * then callstart, then callhangup, then cleanup.
 */
public class VideoTelephonyEngine {
    /**
     * <i>Multiplex Levels</i>
     */
    public static final class MuxLevel {

        /** Mux level: unknown */
        public static final int NXPSWVTIL_MUXLUNKNOWN      = 0;

        /** Mux level: 0 */
        public static final int NXPSWVTIL_MUXL0            = 1;

        /** Mux level: 1 */
        public static final int NXPSWVTIL_MUXL1            = 2;

        /** Mux level: 1 with double flag */
        public static final int NXPSWVTIL_MUXL1_DFLAG      = 3;

        /** Mux level: 2 */
        public static final int NXPSWVTIL_MUXL2            = 4;

        /** Mux level: 2 with optional header */
        public static final int NXPSWVTIL_MUXL2_OPTHEADER  = 5;
    }

    /**
     * <i>Video Adaptation Levels</i>
     */
    public static final class VideoAdaptaionLevel {

        /** Adaptation level: unknown */
        public static final int NXPSWVTIL_ALUNKNOWN = 0;

        /** Adaptation level: AL2 */
        public static final int NXPSWVTIL_AL2       = 1;

        /** Adaptation level: AL3 */
        public static final int NXPSWVTIL_AL3       = 2;
    }

    /**
     * <i>Video Formats</i>
     */
    public static final class VideoFrameResolution {

         /** Video resolution: 176 * 144 */
        public static final int NXPSWVTIL_QCIF   = 0;

        /** Video resolution: 160 * 120 */
        public static final int NXPSWVTIL_QQVGA   = 1;

        /** Video resolution: 128 * 96 */
        public static final int NXPSWVTIL_SQCIF   = 2;
    }
    
    /**
     * <i>Video Codec</i>
     */
    public static final class VideoCodingType {

        /** Video Codec: MPEG4 */
        public static final int NXPSWVTIL_MPEG4      = 0;

        /** Video Codec: H263 */
        public static final int NXPSWVTIL_H263       = 1;
    } 

    /**
     * <i>Video Bit Rate</i>
     */
     public static final class VideoBitRate {

         /** Video bit rate: 20kbps */
        public static final int NXPSWVTIL_20KBPS    = 20000;

        /** Video bit rate: 24kbps */
        public static final int NXPSWVTIL_24KBPS    = 24000;

        /** Video bit rate: 28kbps */
        public static final int NXPSWVTIL_28KBPS    = 28000;

        /** Video bit rate: 40kbps */
        public static final int NXPSWVTIL_40KBPS    = 40000;

        /** Video bit rate: 48kbps */
        public static final int NXPSWVTIL_48KBPS    = 48000;

        /** Video bit rate: 52kbps */
        public static final int NXPSWVTIL_52KBPS    = 52000;

        /** Video bit rate: 56kbps */
        public static final int NXPSWVTIL_56KBPS    = 56000;
    }

    /**
     * <i>Video Frame Rate</i>
     */
    public static final class VideoFrameRate{

        /** Video frame rate: 2.5 FPS*/      
        public static final int NXPSWVTIL_2_5FPS = 25;

        /** Video frame rate: 5 FPS*/
        public static final int NXPSWVTIL_5FPS   = 50;

        /** Video frame rate: 7.5 FPS*/
        public static final int NXPSWVTIL_7_5FPS = 75;

        /** Video frame rate: 10 FPS*/
        public static final int NXPSWVTIL_10FPS  = 100;
        
        /** Video frame rate: 12.5 FPS*/
        public static final int NXPSWVTIL_12_5FPS= 125;

        /** Video frame rate: 15 FPS*/
        public static final int NXPSWVTIL_15FPS  = 150;
    }

    /**
     * <i>Audio formats </i>
     */
    public static final class AudioFormat {

        /** AUDIO Codec: PCM16 Audio (Uncompressed)*/
        public static final int NXPSWVTIL_PCM16   = 0;

        /** AUDIO Codec: AMR NB Audio */
        public static final int NXPSWVTIL_AMRNB   = 1;
    

        /** AUDIO Codec: G.723.1 Audio */
        public static final int NXPSWVTIL_G7231   = 2;
    } 

    /**
     * <i>Audio Bit Rate</i>
     */
     public static final class AudioBitRate {

         /** Audio bit rate: 4.75 kbps */
        public static final int NXPSWVTIL_k475KBPS = 4750; 
        /** Audio bit rate: 5.15 kbps */
        public static final int NXPSWVTIL_k515KBPS = 5150;
            /** Audio bit rate: 5.90 kbps */
        public static final int NXPSWVTIL_k590KBPS = 5900;
            /** Audio bit rate: 6.70 kbps */
        public static final int NXPSWVTIL_k670KBPS = 6700;
            /** Audio bit rate: 7.40 kbps */
        public static final int NXPSWVTIL_k740KBPS = 7400;
            /** Audio bit rate: 7.95 kbps */
        public static final int NXPSWVTIL_k795KBPS = 7950;
            /** Audio bit rate: 10.2 kbps */
        public static final int NXPSWVTIL_k102KBPS = 10200;
            /** Audio bit rate: 12.2 kbps */
        public static final int NXPSWVTIL_k122KBPS = 12200;

    }

    /**
     * <i>Media Mode for a call </i>
     */
    public static final class MediaMode {

        /** Tx/Rx Media Mode: NONE*/
        public static final int NXPSWVTIL_NONE        = 0;
                
                /** Tx/Rx Media Mode: AUDIO*/
        public static final int NXPSWVTIL_AUDIO       = 1;
        
                /** Tx/Rx Media Mode: VIDEO*/
        public static final int NXPSWVTIL_VIDEO       = 16;
        
                /** Tx/Rx Media Mode: AUDIO+VIDEO*/
        public static final int NXPSWVTIL_AUDIOVIDEO  = 17;
    }
    
    /** 
     *<i>Enumeration for different camera </i>
     */
    public static final class CamIdSet {

        /** frontCamera: 0 */
        public static final int frontCamera  = 0;
        
        /** backCamera: 1 */
        public static final int backCamera   = 1;
        
        /** frontCameraMirror: 2 */
        public static final int frontCameraMirror  = 2;
        
        /** backCameraMirror: 3 */
        public static final int backCameraMirror   = 3;
    }

    /**
     *<i>Class for call preferences </i>
     */
    public static final class CallPreferences {
 
         /** Video Codec to be used 
          * default: MPEG4
          * values:
          * <ul>
          *    <li>VideoCodingType.NXPSWVTIL_MPEG4</li>
          *    <li>VideoCodingType.NXPSWVTIL_H263</li>
          * </ul>
          */
        public int    videoCodingFormat = VideoCodingType.NXPSWVTIL_MPEG4;
        
        /** Video Bitrate to be used 
          * default: 40kbps
          * values:
          * <ul>
          *    <li>VideoBitRate.NXPSWVTIL_20KBPS</li>
          *    <li>VideoBitRate.NXPSWVTIL_24KBPS</li>
          *    <li>VideoBitRate.NXPSWVTIL_28KBPS</li>
          *    <li>VideoBitRate.NXPSWVTIL_40KBPS</li>
          *    <li>VideoBitRate.NXPSWVTIL_48KBPS</li>
          *    <li>VideoBitRate.NXPSWVTIL_52KBPS</li>
          *    <li>VideoBitRate.NXPSWVTIL_56KBPS</li>
          * </ul>
          */
        public int    videoCodingBitrate = VideoBitRate.NXPSWVTIL_40KBPS;
        
        
        /** Video Framerate to be used 
          * default: 10 FPS
          * values:
          * <ul>
          *    <li>VideoFrameRate.NXPSWVTIL_2_5FPS</li>
          *    <li>VideoFrameRate.NXPSWVTIL_5FPS</li>
          *    <li>VideoFrameRate.NXPSWVTIL_7_5FPS</li>
          *    <li>VideoFrameRate.NXPSWVTIL_10FPS</li>
          *    <li>VideoFrameRate.NXPSWVTIL_12_5FPS</li>
          *    <li>VideoFrameRate.NXPSWVTIL_15FPS</li>
          * </ul>
          */
        public int   videoFrameRate = VideoFrameRate.NXPSWVTIL_10FPS;
        
        /** Audio Codec to be used 
          * default: AMR-NB Audio codec
          * values:
          * <ul>
          *    <li>AudioFormat.NXPSWVTIL_PCM16</li>
          *    <li>AudioFormat.NXPSWVTIL_AMRNB</li>
          *    <li>AudioFormat.NXPSWVTIL_G7231</li>
          * </ul>
          */
        public int   audioCodingFormat = AudioFormat.NXPSWVTIL_AMRNB;
            
        /** Audio bitrate to be used 
          * default: 12.2 kbps
          * values:
          * <ul>
          *    <li>AudioBitRate.NXPSWVTIL_k475KBPS</li>
          *    <li>AudioBitRate.NXPSWVTIL_k515KBPS</li>
          *    <li>AudioBitRate.NXPSWVTIL_k590KBPS</li>
          *    <li>AudioBitRate.NXPSWVTIL_k670KBPS</li>
          *    <li>AudioBitRate.NXPSWVTIL_k740KBPS</li>
          *    <li>AudioBitRate.NXPSWVTIL_k795KBPS</li>
          *    <li>AudioBitRate.NXPSWVTIL_k102KBPS</li>
          *    <li>AudioBitRate.NXPSWVTIL_k122KBPS</li>
          * </ul>
          */      
        public int   audioBitrate     = AudioBitRate.NXPSWVTIL_k122KBPS;
       
        /** Frequency of Intra frame 
          * default: 2
          */
        public int  intraFrameInterval = 2;

        /** enable Deblocking Filter
          * default: selected
          * values:
          * <ul>
          *    <li>true</li>
          *    <li>false</li>
          * </ul>
          */
    
        public boolean  bEnableDeblockingFilter      = true;

        /** enable DTX mode for audio
          * default: selected
          * values:
          * <ul>
          *    <li>true</li>
          *    <li>false</li>
          * </ul>
          */
        public boolean  bEnableDTX                   = true;
    }
    /**
     *<i>Trace Levels for stack </i>
     */
    public static final class TraceLevel {

        /** TraceLevel: Disable logs*/
        public static final int NXPSWVTIL_kTRACE_DISABLED = 0;

        /** TraceLevel: Critical and Error level Logs*/
        public static final int NXPSWVTIL_kTRACE_NORMAL   = 1;
    

        /** TraceLevel: DEBUG level logs*/
        public static final int NXPSWVTIL_kTRACE_DEBUG    = 2;

        /** TraceLevel: VERBOSE mode logs*/
        public static final int NXPSWVTIL_kTRACE_VERBOSE  = 3;
    }

    /**
     * Per-module trace levels, each a TraceLevel value. All default to disabled.
     */
    public static final class ModuleTraceLevel {
        public int VTelSTraceLevel         = TraceLevel.NXPSWVTIL_kTRACE_DISABLED;
        public int callControlTraceLevel   = TraceLevel.NXPSWVTIL_kTRACE_DISABLED;
        public int eVTelSTraceLevel        = TraceLevel.NXPSWVTIL_kTRACE_DISABLED;
        public int stack3g324mTraceLevel   = TraceLevel.NXPSWVTIL_kTRACE_DISABLED;
    }

    /**
     * <b>Data Dump </b>
     */
    public static final class DataDumps {
         /**
          * All dumps are off by default. They are sent to native code only through
          * enableDataDumps.
          */
         public boolean bEnableNWDataDumps   = false;
         public boolean bEnableTxAVDataDumps = false;
         public boolean bEnableRxAVDataDumps = false;
    }

    /** 
     *<i>Logical channel Type </i>
     */ 
    public static final class LogicalChannelType {

        /** no channel logical channel */
        public static final int NXPSWVTIL_CHANNELNONE        = 0;

        /** Receive path Audio logical channel */
        public static final int NXPSWVTIL_CHANNELRxAUDIO     = 1;

        /** Receive path Video logical channel */
        public static final int NXPSWVTIL_CHANNELRxVIDEO     = 2;

        /** Transmission path Audio logical channel */
        public static final int NXPSWVTIL_CHANNELTxAUDIO     = 3;

        /** Transmission path Video logical channel */
        public static final int NXPSWVTIL_CHANNELTxVIDEO     = 4;
    }
    
    /** 
     *<i>Call Hangup Type </i>
     */ 
    public static final class CallHangupType {

        /** normal call hang-up*/
        public static final int NXPSWVTIL_CALLHANGUP_NORMAL        = 0;

        /** abnormal call hang-up*/
        public static final int NXPSWVTIL_CALLHANGUP_ABNORMAL      = 1;
    }
    
    /** 
     *<i>Image Type </i>
     */ 
    public static final class ImageType {

        /** Avatar type is YUV420 */
        public static final int NXPSWVTIL_AVATARYUV420            = 0;

        /** Avatar type is RGB565 */
        public static final int NXPSWVTIL_AVATARRGB565            = 1;

        /** Avatar type is JPEG */
        public static final int NXPSWVTIL_AVATARJPEG              = 2;
   
        /** Avatar type is PNG */
        public static final int NXPSWVTIL_AVATARPNG               = 3;
    
        /** Avatar type is WBMP */
        public static final int NXPSWVTIL_AVATARWBMP              = 4;
    }

    /** 
     *<i>AV clip format </i>
     */ 
    public static final class AVclipFormat {

        /** clip is saved in 3gp file format */
        public static final int NXPSWVTIL_CLIPTYPE_3GP           = 0;  
    }
     
     /** 
     *<i>Call recording media type</i>
     */ 
    public static final class RecordDirection {

        /** Record Audio and Video coming from far end */
        public static final int NXPSWVTIL_RECORD_FAREND           = 0;
                
        /** Do not record any kind of AVclip */      
        public static final int NXPSWVTIL_RECORD_NONE             = 3;   
    }
    
    /**
     *<i>AV clip configuration</i>
     */
    public static final class AVCallerRecordConfig {
        
        /** Type of avclip recording */
        public int iSideType;
        
        /** 
         * Format for clip recording. only one format is currently supported i.e.,
         * 3GP. 
        */
        public int iFormatType;
        
        /**
         * Path for file recording
         */
        public String szFilePath;
        
        /** 
         * maximum length of file to be recorded in bytes.
         */
        public int maxFileSize2bRecorded;
    }
    
    /**
     *<i>Avatar Configuration</i>
     */
    public static class AvatarConfig{
        /**
         * Avatar file name with complete path where avatar file is located.
        */
        public String pAvatarDataFile;

        /**
         * Type of avatar.
        */
        public int avatarImageType;
    }
    
    /**
     *<i>file streaming configuration</i>
     */
    public static class FileStreamingConfig{
        /**
         * file to be streamed.
        */
        public String streamingFileName;
    }
   
   /**
     *<i>Feature type for switching features</i>
     */
    public static final class EnhancedfeatureType {
        
        /**
          * no additional feature active
        */ 
        public static final int FEATURE_NONE         =-1; 
         
        /**
         * camera
        */
        public static final int FEATURE_CAMERA       = 0;
        
        /**
         * local still image (avatar)
        */
        public static final int FEATURE_AVATAR       = 1;
        
        /**
         * call recording
        */
        public static final int FEATURE_CALLRECORD   = 2;

        /**
         * file streaming
        */
        public static final int FEATURE_STREAMING    = 3;
        
    }
    
    /**
     *<i>Call state type</i>
     */
    private static class CallStateType {
        /**
         * These states are not referenced by the Java code in this class.
         */
        static final int STATE_DEFAULT               = 0;
        static final int STATE_INITIALIZED           = 1;
        static final int STATE_PRESTART              = 2;
        static final int STATE_CALLSTART             = 3;
        static final int STATE_CALLEND               = 4;
    }
    
    /**
     *<i>Call information class</i>
     */
    private static class CallInfo {
             /**
              * Negotiated call parameters, split into transmit (tx) and receive (rx) sides.
              */
             public int       muxLevel;
         public int  videoAL;
         public int  txMediaMode;
         public int  txVideoSize;
         public int  txVideoCoding;
         public int  txVideoBitRate;
         public int  txVideoFrameRate;
         public int  txAudioCoding;
         public int  txAudioBitRate;
         public int  rxMediaMode;
         public int  rxVideoSize;
         public int  rxVideoCoding;
         public int  rxVideoBitRate;
         public int  rxVideoFrameRate;
         public int  rxAudioCoding;
         public int  rxAudioBitRate;
    }
    
    /**
     * <i>Non standard identifier</i>
     */
    public static class NonStandardIdentifier {
        public byte T35CountryCode;
        public byte T35Extension;
        public int ManufacturerCode;
        public char objectIdentifier[];
        public int objectIdentifierLength;
    } 
    
     public static final class VendorIdType {
    
        /** object Identifier for vendor derfiniion */
        public static final int NXPSWVTIL_OBJECT_ID              = 0;
        
        /** H.221 non standard params for vendor defintion */
        public static final int NXPSWVTIL_H221_NONSTANDARD       = 1;
    }
    
    /**
     * <i>Vendor ID</i>
     */ 
    public static class VendorID {
        public NonStandardIdentifier nonStandardIdentifier;
        public int vendorIdType ;
        public String productNumber ;
        public String productVersion ;
    
        /**
         * @hide
        */
        public VendorID() {
              this.vendorIdType = VendorIdType.NXPSWVTIL_H221_NONSTANDARD;
          this.productNumber = "VideoTelephony";
          this.productVersion = "1.2.0";
          this.nonStandardIdentifier = new NonStandardIdentifier();
              this.nonStandardIdentifier.T35CountryCode = 0;
          this.nonStandardIdentifier.T35Extension = 0;
          this.nonStandardIdentifier.ManufacturerCode = 0;
          this.nonStandardIdentifier.objectIdentifierLength = 0;
    }
  };
     
      
    public static final class UserInputType {

        /** user Input indication with object identifier */
        public static final int NXPSWVTIL_UII_NONSTANDARD_OBJECT_ID          = 0;
        
        /** user Input indication with H.221 definition */
        public static final int NXPSWVTIL_UII_NONSTANDARD_H221_PARAMS        = 1;
        
        /** user input type controlled by string parameter */
        public static final int NXPSWVTIL_UII_ALPHANUMERIC                   = 2;
    }
    
    /**
     * <i>User input indication</i>
     */
    public static class UserInputIndication {
           public NonStandardIdentifier nonStandardIdentifier;
           public int  userInputType;
           public char userString[];
           public int  userStringLength;
    
        /**
         * @ hide
         */
        public UserInputIndication() {
           this.userInputType = UserInputType.NXPSWVTIL_UII_ALPHANUMERIC;
           this.nonStandardIdentifier = new NonStandardIdentifier();
               this.nonStandardIdentifier.T35CountryCode = 0;
           this.nonStandardIdentifier.T35Extension = 0;
           this.nonStandardIdentifier.ManufacturerCode = 0;
           this.nonStandardIdentifier.objectIdentifierLength = 0;
       }
    }
    
    public static final class VendorIdConfiguration {

        /** Vendor ID is not configured for terminal identfiation */
        public static final int NXPSWVTIL_DISABLE_VENDORID                    = 0;
        
        /** Vendor ID will be sent to peer before Terminal Capability Set information */
        public static final int NXPSWVTIL_SEND_VENDORID_BEFORE_TCS           = 1;
        
        /** Vendor ID will be sent after MSD procrdure */
        public static final int NXPSWVTIL_SEND_VENDORID_AFTER_MSD             = 2;
    }
    
    
    /**
     * <i> Video Telephony Options</i>
     */
    public static class VideoTelephonyOptions {
        public int  terminalType;
        public boolean bDisableMPEG4Codec;
        public boolean bDisableH263Codec;
        public boolean bDisableUIISupport;
        public boolean bDisableMaxPDUSize;    
        public boolean bDisableSkewIndication;
        public boolean bDisableTSTOSupport; 
        public boolean bDisableMUXLevelChange;
        public int  vendorIdConfiguration; //Not sending vendorID/before TCS/after MSD
        
        /**
         * Defaults: all features enabled and vendor ID sent after MSD. terminalType starts at
         * 0x80.
         */
        public VideoTelephonyOptions() { 
        terminalType           = 0x80;
        bDisableMPEG4Codec     = false;
        bDisableH263Codec      = false;
        bDisableUIISupport     = false;
        bDisableMaxPDUSize     = false;    
        bDisableSkewIndication = false;
        bDisableTSTOSupport    = false;
            bDisableMUXLevelChange = false;
            vendorIdConfiguration  = VendorIdConfiguration.NXPSWVTIL_SEND_VENDORID_AFTER_MSD; //Not sending vendorID/before TCS/after MSD
        }
    } 
       
    /**
     * These are the message codes native code passes as "what" to postEventsFromNative. Their
     * values must stay in sync with the native side.
     */
    public static final int EV_LCOPEN          = 0;
    public static final int EV_LCCLOSE         = 1;
    public static final int EV_CALLPRESTART    = 2;
    public static final int EV_CALLSTART       = 3;
    public static final int EV_FIRST_VIDEO_FRAME_RCVD = 4;
    public static final int EV_UII             = 5;
    
    public static final int EV_REMOTE_FRAME_CAPTURED = 6;
    public static final int EV_LOCAL_FRAME_CAPTURED  = 7;
    
    // to handle remote avatar start 
    public static final int EV_AVATAR_START         = 8;
    public static final int EV_AVATAR_STOP          = 9;
    
    // EVENTS FOR CALL
    public static final int EV_CALLSTOP        = 10;
    
    // events to handle call record start and stop
    public static final int EV_CALLRECORD_START = 11;
    public static final int EV_CALLRECORD_STOP = 12;
    
    // event for handling disk is full
    public static final int EV_CALLRECORD_STORAGE_FULL = 13;
    
    // event for inform about file streaming
    public static final int EV_FILESHARING_START = 14;
    public static final int EV_FILESHARING_STOP = 15;
    
    // event on avmute or avsecret operation
    public static final int EV_AVMUTE_DONE = 16;
    public static final int EV_AVSECRET_DONE = 17;
    
    public static final int EV_CAMERA_START = 18;
    public static final int EV_CAMERA_STOP = 19;                                                                
    public static final int EV_TERMINAL_NUM = 20;
    public static final int EV_VENDORID = 21;
    
    /**
     * One past the highest event code. It is not itself an event.
     */
    public static final int EV_MAX = 22;            
             
    static private final String TAG = "VideoTelephony";
    private Surface mSurfacePreview;
    private Surface mSurfaceFarview;
    private SurfaceHolder mSurfaceHolderPreview;
    private SurfaceHolder mSurfaceHolderFarview;
    private Camera mCam    ;
    private CallPreferences mCallPreferences;
    private int nxpSoftwareVTILContext;
    private OnStatusChangeListener mOnStatusCallback;
    private EventHandler mEventHandler;
    /**
     * Fixed version string returned by getVersion.
     */
    public static class Version{
        public String versionNumber = "LVMM_GEN_SP_VT1.2_AND2.1_0_0_4";
    }
    private Version mVerNumber;
    private VendorID mVendorIDparam;
    private VideoTelephonyOptions mVTOptions;
    private boolean bNewVTOptionsSet;
    
    /**
     * The handler binds to the constructing thread's looper if it has one, else to the main
     * looper. Status callbacks are delivered on that thread, so listeners must not block it.
     */
    public VideoTelephonyEngine () {
        try {
             System.load("/system/lib/liblifevibes_videotelephony.so");
        } catch (UnsatisfiedLinkError e) {
            Log.e("VideoTelephonyEngine","liblifevibes_videotelephony.so can not be loaded");
        }
        mVendorIDparam = new VendorID();
        mVerNumber = new Version();
        mOnStatusCallback = null;
        bNewVTOptionsSet = false;
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
    }
    
    /**
     * Same as the default constructor, but uses the caller's VendorID object as is instead of
     * building defaults. Changes the caller makes to it before prestart are what VTinit receives.
     */
    public VideoTelephonyEngine (VendorID vendorID) {
        try {
             System.load("/system/lib/liblifevibes_videotelephony.so");
        } catch (UnsatisfiedLinkError e) {
            Log.e("VideoTelephonyEngine","liblifevibes_videotelephony.so can not be loaded");
        }
        mVendorIDparam = vendorID;
        mVerNumber = new Version();
        mOnStatusCallback = null;
        bNewVTOptionsSet = false;
        Looper looper;
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }
    }
    
    /**
    * Status Change Listener Interface
  */
  public interface OnStatusChangeListener{
    void OnStatusCallback(int eventType, int channelType);
  };
  
  /**
   * Receive VT status
   */
  public void setOnStatusChangeListener(OnStatusChangeListener statusListener) {
          mOnStatusCallback = statusListener;
  }

  /**
   * Order matters here. VTinit must run first, then any stored options are applied, then
   * VTprestart runs with the preferences. Options set after this call are not applied until the
   * next prestart. Both holders are dereferenced immediately, so null holders throw before any
   * native call.
   */
  public void prestart(CallPreferences videocallPreferences, 
                       SurfaceHolder shPreview, 
                       SurfaceHolder shFarView, 
             int camId, boolean localLoopback) throws IllegalArgumentException{
        mSurfaceHolderPreview = shPreview;
        mSurfacePreview = shPreview.getSurface();
        mSurfaceHolderFarview = shFarView;
        mSurfaceFarview = shFarView.getSurface();
        mCallPreferences = videocallPreferences;
        
    VTinit(mVendorIDparam, mSurfacePreview, mSurfaceFarview, localLoopback);
    
    // mVTOptions is sent only if setVideoTelephonyOptions was called. Otherwise the native side
    // keeps its own defaults.
    if (true == bNewVTOptionsSet) 
      VTsetVideoTelephonyOptions(mVTOptions);
    
        VTprestart(this.mCallPreferences,camId);
  }

  /**
   * Switch avatar or camera
   */
  public void switchFeature(int featureType, int featureParam, String filePath){
    VTswitchFeature(featureType, featureParam, filePath);
  }

  /**
   * The connected socket is handed to native code, which carries the call media over it.
   */
  public void callstart(Socket sockFD) throws IllegalArgumentException, IllegalStateException{
    VTcallstart(sockFD);
  }

  /**
   * Hangs up normally.
   */
  public void callhangup() throws IllegalStateException{
    VTcallStop(CallHangupType.NXPSWVTIL_CALLHANGUP_NORMAL);
  }

  public void callhangup(int hangupType) throws IllegalStateException, IllegalArgumentException{
    VTcallStop(hangupType);
  }

  /**
   * channelType is one of LogicalChannelType.
   */
  public void startMedia(int channelType) throws IllegalArgumentException{
    VTstartMedia(channelType);
  }

  /**
   * Releases native resources. The engine needs a new prestart before it can be used again.
   */
  public void cleanup() throws IllegalStateException{
    VTcleanup();
  }

  /**
   * Get Version
   */
  public Version getVersion(){
    return mVerNumber;
  }

  /**
        * Tx/Rx Media modes
    */ 
  public void setTxMediaMode(int type){
    VTsetTransmitMediaMode(type);
  }

  public void setRxMediaMode(int type){
    VTsetReceiveMediaMode(type);
  }

  /**
   * Native code fills the caller's buffer. The buffer must already be large enough for one frame
   * in the negotiated format.
   */
  public void getLastLocalFrame(byte[] buffer){
    VTgetLastLocalFrame(buffer);
  }

  /**
   * Same contract as getLastLocalFrame, but for the last frame received from the far end.
   */
  public void getLastRemoteFrame(byte[] buffer){
    VTgetLastRemoteFrame(buffer);
  }
  
  /**
   * The indication object is passed as is. Its type field decides which of its other fields are
   * used.
   */
  public void sendUserInputIndication (UserInputIndication userInputIndication) {
    VTsendUserInputIndication(userInputIndication);
  }
    
  public void setCameraParameter(String key, String value) {
    VTsetCameraParameter(key, value);
  }
  
  public String getCameraParameter() {
    return VTgetCameraParameter();
  }
  
  public void switchCamera(int camID) {
    VTswitchCamera(camID);
  }

  public void setTraceLevel(ModuleTraceLevel moduleTraceLevel) {
    VTsetTraceLevel(moduleTraceLevel);
  }

  public void enableDataDumps(DataDumps dataDumps) {
    VTenableDataDumps(dataDumps);
  }

  /**
   * Native code fills the caller-supplied VendorID with the peer's values.
   */
  public void getRemoteVendorId (VendorID vendorID) {
    VTgetRemoteVendorId(vendorID);
  }

  /**
   * Native code fills the caller-supplied object with the received indication.
   */
  public void receiveUserInputIndication (UserInputIndication userInputIndication) {
    VTreceiveUserInputIndication(userInputIndication);
  }
  
  /**
   * Stores a field-by-field copy, so later changes to vtOptions do not reach the engine. Nothing
   * is sent to native code here; prestart sends the copy.
   */
  public void setVideoTelephonyOptions(VideoTelephonyOptions vtOptions) {

    bNewVTOptionsSet = true;
    mVTOptions  = new VideoTelephonyOptions();
    
    mVTOptions.terminalType           = vtOptions.terminalType;
    mVTOptions.bDisableMPEG4Codec     = vtOptions.bDisableMPEG4Codec;
    mVTOptions.bDisableH263Codec      = vtOptions.bDisableH263Codec;
    mVTOptions.bDisableUIISupport     = vtOptions.bDisableUIISupport;
    mVTOptions.bDisableMaxPDUSize     = vtOptions.bDisableMaxPDUSize;    
    mVTOptions.bDisableSkewIndication = vtOptions.bDisableSkewIndication;
    mVTOptions.bDisableTSTOSupport    = vtOptions.bDisableTSTOSupport;
    mVTOptions.bDisableMUXLevelChange = vtOptions.bDisableMUXLevelChange;
    mVTOptions.vendorIdConfiguration  = vtOptions.vendorIdConfiguration; 
  }

  /**
   * Maps the logical front and back cameras to device camera IDs. It must be called before the
   * camera is selected by id.
   */
  public void setCameraIdNum(int frontCameraId, int backCameraId) {
    VTsetCameraIdNum(frontCameraId, backCameraId);
  }

  private class EventHandler extends Handler {
    private VideoTelephonyEngine mVT;

    public EventHandler(VideoTelephonyEngine mvtengine, Looper lp){
      super(lp);
      mVT = mvtengine;
    }

    @Override
    public void handleMessage(Message msg){
      switch (msg.what){
        case VideoTelephonyEngine.EV_LCOPEN:
          if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_LCOPEN, msg.arg1);
          return;
        case VideoTelephonyEngine.EV_LCCLOSE:
          if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_LCCLOSE, msg.arg1);
            return;
        case VideoTelephonyEngine.EV_CALLPRESTART:
          if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_CALLPRESTART, msg.arg1);
            return;
        case VideoTelephonyEngine.EV_CALLSTART:
          if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_CALLSTART, msg.arg1);
            return;
        case VideoTelephonyEngine.EV_FIRST_VIDEO_FRAME_RCVD:
          if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_FIRST_VIDEO_FRAME_RCVD, msg.arg1);
            return;
        case VideoTelephonyEngine.EV_UII:
          if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_UII, msg.arg1);
            return;
        case VideoTelephonyEngine.EV_REMOTE_FRAME_CAPTURED:
          if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_REMOTE_FRAME_CAPTURED, msg.arg1);
            return;
        case VideoTelephonyEngine.EV_LOCAL_FRAME_CAPTURED:
          if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_LOCAL_FRAME_CAPTURED, msg.arg1);
            return;
        case VideoTelephonyEngine.EV_AVATAR_START:
          if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_AVATAR_START, msg.arg1);
            return;
        case VideoTelephonyEngine.EV_AVATAR_STOP:
          if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_AVATAR_STOP, msg.arg1);
            return;    
        case VideoTelephonyEngine.EV_CALLSTOP:
          if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_CALLSTOP, msg.arg1);
            return;   
         case VideoTelephonyEngine.EV_CALLRECORD_START:
          if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_CALLRECORD_START, msg.arg1);
            return;    
        case VideoTelephonyEngine.EV_CALLRECORD_STOP:
           if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_CALLRECORD_STOP, msg.arg1);
          return;
        case VideoTelephonyEngine.EV_CALLRECORD_STORAGE_FULL:
          if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_CALLRECORD_STORAGE_FULL, msg.arg1);
          return;
        case VideoTelephonyEngine.EV_FILESHARING_START:
          if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_FILESHARING_START, msg.arg1);
            return;    
        case VideoTelephonyEngine.EV_FILESHARING_STOP:
           if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_FILESHARING_STOP, msg.arg1);
          return;    
        case VideoTelephonyEngine.EV_AVMUTE_DONE:
            if (mOnStatusCallback != null)
                mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_AVMUTE_DONE, msg.arg1);
            return;
        case VideoTelephonyEngine.EV_AVSECRET_DONE:
            if (mOnStatusCallback != null)
                mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_AVSECRET_DONE, msg.arg1);
            return;                           
         case VideoTelephonyEngine.EV_CAMERA_START:
            if (mOnStatusCallback != null)
              mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_CAMERA_START, msg.arg1);
            return;
        case VideoTelephonyEngine.EV_CAMERA_STOP:
            if (mOnStatusCallback != null)
              mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_CAMERA_STOP, msg.arg1);
            return;                                 
        case VideoTelephonyEngine.EV_TERMINAL_NUM:
            if (mOnStatusCallback != null)
              mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_TERMINAL_NUM, msg.arg1);
            return;
        case VideoTelephonyEngine.EV_VENDORID:
        if (mOnStatusCallback != null)
            mOnStatusCallback.OnStatusCallback(VideoTelephonyEngine.EV_VENDORID, msg.arg1);
        return;
        }
    }
  }
    
  /**
   *Native methods to be used with VideoTelephony calls
   */
  private native void VTinit(VendorID vendor, Surface sfPreview, Surface sfFarview, boolean localLoopback);
  private native void VTprestart(CallPreferences cp, int camId); 
  private native void VTcallstart(Socket sockFD); 
  private native void VTstartMedia(int lcType); 
  private native void VTcallStop(int hangupType); 
  private native void VTcleanup(); 
  private native void VTgetVersion();
  private native void VTsetTransmitMediaMode(int mode);
  private native void VTsetReceiveMediaMode(int mode);
  private native void VTswitchFeature(int featureType, int featureParam, String filePath);
  private native void VTgetLastLocalFrame(byte[] buffer);
  private native void VTgetLastRemoteFrame(byte[] buffer);
  private native void VTsetCameraParameter(String key, String value);
  private native String VTgetCameraParameter();
  private native void VTswitchCamera(int camID);
  private native void VTsendUserInputIndication(UserInputIndication userInputIndication);
  private native void VTsetTraceLevel(ModuleTraceLevel moduleTraceLevel);
  private native void VTenableDataDumps(DataDumps dataDumps);
  private native void VTgetRemoteVendorId(VendorID vendor);
  private native void VTreceiveUserInputIndication(UserInputIndication userInputIndication);
  private native void VTsetVideoTelephonyOptions(VideoTelephonyOptions vtOptions);
  private native void VTsetCameraIdNum(int frontCameraId, int backCameraId);

  //Call back received from native code for VT status
  private void postEventsFromNative(int what, int channelType, int arg2){
    if (mEventHandler != null){
      Message msg1 = mEventHandler.obtainMessage(what, channelType, arg2);
      mEventHandler.sendMessage(msg1);
    }   
    return;
  }
}
