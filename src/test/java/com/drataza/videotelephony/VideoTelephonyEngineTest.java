/*
 * Tests VideoTelephonyEngine under Robolectric by checking what it posts to its status listener
 * and what it throws when calls come in the wrong order or with bad arguments. Each engine built
 * through newEngine records its events as [eventType, channelType] pairs in the shared events
 * list. delivered() idles the main looper, returns what arrived and empties the list, so each
 * assertion sees only the events since the previous delivered() call. Calls go prestart, then
 * callstart with a socket connected to the per-test loopback server, then media, features and
 * hangup; cleanup resets that order. Two tests reach the engine's Robolectric shadow through
 * Shadow.extract.
 */
package com.drataza.videotelephony;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drataza.videotelephony.VideoTelephonyEngine.CallHangupType;
import com.drataza.videotelephony.VideoTelephonyEngine.CallPreferences;
import com.drataza.videotelephony.VideoTelephonyEngine.CamIdSet;
import com.drataza.videotelephony.VideoTelephonyEngine.DataDumps;
import com.drataza.videotelephony.VideoTelephonyEngine.EnhancedfeatureType;
import com.drataza.videotelephony.VideoTelephonyEngine.ImageType;
import com.drataza.videotelephony.VideoTelephonyEngine.LogicalChannelType;
import com.drataza.videotelephony.VideoTelephonyEngine.MediaMode;
import com.drataza.videotelephony.VideoTelephonyEngine.ModuleTraceLevel;
import com.drataza.videotelephony.VideoTelephonyEngine.RecordDirection;
import com.drataza.videotelephony.VideoTelephonyEngine.UserInputIndication;
import com.drataza.videotelephony.VideoTelephonyEngine.VendorID;
import com.drataza.videotelephony.VideoTelephonyEngine.VendorIdConfiguration;
import com.drataza.videotelephony.VideoTelephonyEngine.VideoTelephonyOptions;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoTelephonyEngineTest {
    /**
     * TemporaryFolder makes a fresh directory for each test and deletes it afterwards. The avatar
     * test puts its image file and recording path there.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every engine made through newEngine shares this list, so events from both engines in the
     * vendor ID test land here in posting order.
     */
    private final List<List<Integer>> events = new ArrayList<>();
    private VideoTelephonyEngine engine;
    private SurfaceHolder holder;
    private ServerSocket server;

    @Before
    public void setUp() throws IOException {
        engine = newEngine(new VideoTelephonyEngine());
        holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();
        // Port 0 picks a free port. Backlog 4 leaves room for the up to two connections a test
        // opens, none of which is ever accepted.
        server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
    }

    @After
    public void tearDown() throws IOException {
        // Frees the listening port that setUp opened for this test.
        server.close();
    }

    private VideoTelephonyEngine newEngine(VideoTelephonyEngine vt) {
        // Each event is recorded as a pair so tests can compare whole lists with equals.
        vt.setOnStatusChangeListener((eventType, channelType) -> events.add(event(eventType, channelType)));
        return vt;
    }

    private static List<Integer> event(int eventType, int channelType) {
        // Lists from Arrays.asList are equal element by element, so an expected event(...) equals
        // a recorded one with the same two ints.
        return Arrays.asList(eventType, channelType);
    }

    /** Lets the main looper deliver what was posted, and returns the events since the last call. */
    private List<List<Integer>> delivered() {
        shadowOf(Looper.getMainLooper()).idle();
        List<List<Integer>> got = new ArrayList<>(events);
        events.clear();
        return got;
    }

    private Socket connected() throws IOException {
        // The connection completes at once through the server's backlog, without an accept call.
        return new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    }

    private void prestartLoopback(VideoTelephonyEngine vt) {
        vt.prestart(new CallPreferences(), holder, holder, CamIdSet.frontCamera, true);
    }

    @Test
    public void prestartPostsCallPrestartAndNullHolderThrowsBeforeAnyNativeCall() {
        assertThrows(NullPointerException.class,
                () -> engine.prestart(new CallPreferences(), null, holder, CamIdSet.frontCamera, true));
        // VTinit was not reached: the native side refuses cleanup before it
        assertThrows(IllegalStateException.class, engine::cleanup);

        prestartLoopback(engine);
        // The loopback prestart posts exactly one event, EV_CALLPRESTART with channel 0, and it
        // arrives only once delivered() runs the looper.
        assertEquals(Arrays.asList(event(VideoTelephonyEngine.EV_CALLPRESTART, 0)), delivered());
    }

    @Test
    public void callstartNeedsPrestartAndAConnectedSocket() throws IOException {
        // connected() runs inside the lambda, so the socket passed really is connected and the
        // failure can only come from the missing prestart.
        assertThrows(IllegalStateException.class, () -> engine.callstart(connected()));
        prestartLoopback(engine);
        assertThrows(IllegalArgumentException.class, () -> engine.callstart(null));
        // An unconnected Socket is rejected the same way as null, with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> engine.callstart(new Socket()));
        // Drops the prestart event so the next check sees only what callstart posts.
        delivered();

        engine.callstart(connected());
        // This uses contains rather than equals because, with loopback on and no options set,
        // callstart may also post EV_VENDORID.
        assertTrue(delivered().contains(event(VideoTelephonyEngine.EV_CALLSTART, 0)));
    }

    @Test
    public void mediaChannelsOpenAndCloseAroundHangup() throws IOException {
        prestartLoopback(engine);
        // There is no call before callstart, so opening a channel fails with IllegalStateException
        // even after prestart.
        assertThrows(IllegalStateException.class,
                () -> engine.startMedia(LogicalChannelType.NXPSWVTIL_CHANNELRxVIDEO));
        engine.callstart(connected());
        // Both calls are rejected as bad arguments even though a call is running: CHANNELNONE is
        // not an openable channel and 2 is not a hangup type.
        assertThrows(IllegalArgumentException.class,
                () -> engine.startMedia(LogicalChannelType.NXPSWVTIL_CHANNELNONE));
        assertThrows(IllegalArgumentException.class, () -> engine.callhangup(2));
        // Clears the prestart, callstart and any vendor ID events so the list below holds only
        // channel and hangup events.
        delivered();

        engine.startMedia(LogicalChannelType.NXPSWVTIL_CHANNELRxVIDEO);
        engine.startMedia(LogicalChannelType.NXPSWVTIL_CHANNELTxVIDEO);
        engine.callhangup(CallHangupType.NXPSWVTIL_CALLHANGUP_ABNORMAL);
        // Hangup closes the open channels in the order they were opened, Rx then Tx, each as
        // EV_LCCLOSE with its channel. Only after that does it post EV_CALLSTOP, carrying the
        // hangup type as its second value.
        assertEquals(Arrays.asList(
                event(VideoTelephonyEngine.EV_LCOPEN, LogicalChannelType.NXPSWVTIL_CHANNELRxVIDEO),
                event(VideoTelephonyEngine.EV_LCOPEN, LogicalChannelType.NXPSWVTIL_CHANNELTxVIDEO),
                event(VideoTelephonyEngine.EV_LCCLOSE, LogicalChannelType.NXPSWVTIL_CHANNELRxVIDEO),
                event(VideoTelephonyEngine.EV_LCCLOSE, LogicalChannelType.NXPSWVTIL_CHANNELTxVIDEO),
                event(VideoTelephonyEngine.EV_CALLSTOP, CallHangupType.NXPSWVTIL_CALLHANGUP_ABNORMAL)),
                delivered());
        // No call is left after hangup, so a second hangup fails. The next callstart still works
        // without another prestart.
        assertThrows(IllegalStateException.class, () -> engine.callhangup());

        engine.callstart(connected());
        delivered();
        // The hangup with no argument is expected to report NXPSWVTIL_CALLHANGUP_NORMAL.
        engine.callhangup();
        assertEquals(Arrays.asList(event(VideoTelephonyEngine.EV_CALLSTOP, CallHangupType.NXPSWVTIL_CALLHANGUP_NORMAL)),
                delivered());
    }

    @Test
    public void afterCleanupCallstartNeedsANewPrestart() throws IOException {
        prestartLoopback(engine);
        // cleanup undoes prestart, so the callstart right after it is refused.
        engine.cleanup();
        assertThrows(IllegalStateException.class, () -> engine.callstart(connected()));

        // A second prestart on the same engine makes it usable again.
        prestartLoopback(engine);
        engine.callstart(connected());
        assertTrue(delivered().contains(event(VideoTelephonyEngine.EV_CALLSTART, 0)));
    }

    @Test
    public void vendorIdOptionIsCopiedAndTheLoopbackPeerSendsTheOwnVendorId() throws IOException {
        VideoTelephonyOptions options = new VideoTelephonyOptions();
        options.vendorIdConfiguration = VendorIdConfiguration.NXPSWVTIL_DISABLE_VENDORID;
        // The options object is changed after it is set. The assertion below holds only if the
        // engine kept DISABLE_VENDORID as it was at set time.
        engine.setVideoTelephonyOptions(options);
        options.vendorIdConfiguration = VendorIdConfiguration.NXPSWVTIL_SEND_VENDORID_AFTER_MSD;
        prestartLoopback(engine);
        engine.callstart(connected());
        assertFalse(delivered().contains(event(VideoTelephonyEngine.EV_VENDORID, 0)));

        VendorID own = new VendorID();
        own.productNumber = "Handset-7";
        // The second engine is built with its own VendorID, and its loopback peer reports that ID
        // back as the remote one.
        VideoTelephonyEngine vt = newEngine(new VideoTelephonyEngine(own));
        prestartLoopback(vt);
        vt.callstart(connected());
        assertTrue(delivered().contains(event(VideoTelephonyEngine.EV_VENDORID, 0)));
        VendorID remote = new VendorID();
        vt.getRemoteVendorId(remote);
        // Only productNumber was set, so only productNumber is compared.
        assertEquals("Handset-7", remote.productNumber);
    }

    @Test
    public void userInputIndicationComesBack() throws IOException {
        prestartLoopback(engine);
        engine.callstart(connected());
        delivered();
        UserInputIndication sent = new UserInputIndication();
        sent.userString = "12#".toCharArray();
        // A length of 3 matches the three chars of "12#"; the received string is rebuilt from this
        // length.
        sent.userStringLength = 3;
        engine.sendUserInputIndication(sent);
        // Sending in loopback posts exactly one event, EV_UII.
        assertEquals(Arrays.asList(event(VideoTelephonyEngine.EV_UII, 0)), delivered());

        UserInputIndication received = new UserInputIndication();
        // Seeding with -1 makes the next assertion show that userInputType was really copied from
        // the sent indication and not left alone.
        received.userInputType = -1;
        engine.receiveUserInputIndication(received);
        assertEquals(sent.userInputType, received.userInputType);
        assertEquals("12#", new String(received.userString, 0, received.userStringLength));
    }

    @Test
    public void avatarFileFillsTheFramesUntilTheFeatureSwitches() throws IOException {
        File avatar = folder.newFile("avatar.yuv");
        // The file holds five bytes and is read back into five-byte arrays, so the whole image is
        // compared.
        byte[] image = {1, 2, 3, 4, 5};
        Files.write(avatar.toPath(), image);
        prestartLoopback(engine);
        delivered();

        engine.switchFeature(EnhancedfeatureType.FEATURE_AVATAR, ImageType.NXPSWVTIL_AVATARYUV420, avatar.getPath());
        // Only EV_AVATAR_START is posted, because no feature was active before, so nothing had to
        // be stopped first.
        assertEquals(Arrays.asList(event(VideoTelephonyEngine.EV_AVATAR_START, 0)), delivered());
        byte[] local = new byte[5];
        byte[] remote = new byte[5];
        engine.getLastLocalFrame(local);
        engine.getLastRemoteFrame(remote);
        assertArrayEquals(image, local);
        // In loopback, the remote frame carries the same avatar image that was sent.
        assertArrayEquals(image, remote);

        // With transmit set to audio only, no video comes back, so the remote read leaves the
        // zero-filled array as it was.
        engine.setTxMediaMode(MediaMode.NXPSWVTIL_AUDIO);
        byte[] audioOnly = new byte[5];
        engine.getLastRemoteFrame(audioOnly);
        assertArrayEquals(new byte[5], audioOnly);

        engine.switchFeature(EnhancedfeatureType.FEATURE_CALLRECORD, RecordDirection.NXPSWVTIL_RECORD_FAREND,
                folder.getRoot().getPath() + "/call.3gp");
        // Switching to call recording stops the avatar first, so EV_AVATAR_STOP comes before
        // EV_CALLRECORD_START.
        assertEquals(Arrays.asList(event(VideoTelephonyEngine.EV_AVATAR_STOP, 0),
                event(VideoTelephonyEngine.EV_CALLRECORD_START, 0)), delivered());

        // native code's own events while recording and capturing frames reach the listener too
        ShadowVideoTelephonyEngine nativeSide = Shadow.extract(engine);
        // Each post goes through the engine's event path with channel 0, and the events arrive in
        // the order they were posted.
        for (int what : new int[] {VideoTelephonyEngine.EV_CALLRECORD_STORAGE_FULL,
                VideoTelephonyEngine.EV_REMOTE_FRAME_CAPTURED, VideoTelephonyEngine.EV_LOCAL_FRAME_CAPTURED})
            nativeSide.post(what, 0);
        assertEquals(Arrays.asList(event(VideoTelephonyEngine.EV_CALLRECORD_STORAGE_FULL, 0),
                event(VideoTelephonyEngine.EV_REMOTE_FRAME_CAPTURED, 0),
                event(VideoTelephonyEngine.EV_LOCAL_FRAME_CAPTURED, 0)), delivered());
    }

    @Test
    public void cameraIdsAndParameters() {
        // The front id is 5 and the back id is 7. backCameraMirror selects the back camera, so
        // EV_CAMERA_START carries 7.
        engine.setCameraIdNum(5, 7);
        engine.switchCamera(CamIdSet.backCameraMirror);
        assertEquals(Arrays.asList(event(VideoTelephonyEngine.EV_CAMERA_START, 7)), delivered());

        engine.setCameraParameter("zoom", "2");
        engine.setCameraParameter("flash", "on");
        // Setting zoom again replaces its value but keeps its first position, so the pairs join
        // with ";" as zoom=3;flash=on.
        engine.setCameraParameter("zoom", "3");
        assertEquals("zoom=3;flash=on", engine.getCameraParameter());
    }

    @Test
    public void traceLevelDataDumpsAndReceiveModeReachTheNativeSide() {
        ModuleTraceLevel traceLevel = new ModuleTraceLevel();
        DataDumps dataDumps = new DataDumps();
        engine.setTraceLevel(traceLevel);
        engine.enableDataDumps(dataDumps);
        engine.setRxMediaMode(MediaMode.NXPSWVTIL_VIDEO);

        // assertSame on the shadow's kept state shows the engine passed these exact instances
        // through, not copies.
        ShadowVideoTelephonyEngine.State kept = ((ShadowVideoTelephonyEngine) Shadow.extract(engine)).mState;
        assertSame(traceLevel, kept.mTraceLevel);
        assertSame(dataDumps, kept.mDataDumps);
        assertEquals(MediaMode.NXPSWVTIL_VIDEO, kept.mRxMediaMode);
    }

    @Test
    public void eventsWithNoListenerAreDropped() {
        // With a null listener, nothing reaches the events list, even after prestart posts
        // EV_CALLPRESTART and the looper runs.
        engine.setOnStatusChangeListener(null);
        prestartLoopback(engine);
        assertTrue(delivered().isEmpty());
    }
}
