/*
 * Runs one whole call against the engine in local loopback under Robolectric and prints each step
 * and each status event the listener receives. The steps go in this order: prestart, callstart on
 * a connected loopback socket, opening both video channels, the avatar feature fed from a
 * temporary file, frame and user-input reads, the remote vendor ID, hangup and cleanup. After each
 * step that posts events, deliver() idles the main looper, so those events print right after the
 * step that caused them.
 */
package com.drataza.videotelephony;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.drataza.videotelephony.VideoTelephonyEngine.CallPreferences;
import com.drataza.videotelephony.VideoTelephonyEngine.CamIdSet;
import com.drataza.videotelephony.VideoTelephonyEngine.EnhancedfeatureType;
import com.drataza.videotelephony.VideoTelephonyEngine.ImageType;
import com.drataza.videotelephony.VideoTelephonyEngine.LogicalChannelType;
import com.drataza.videotelephony.VideoTelephonyEngine.UserInputIndication;
import com.drataza.videotelephony.VideoTelephonyEngine.VendorID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

/** One loopback call as a caller makes it, printed as it goes: mvn -q test -Dtest=LoopbackCallExample */
@RunWith(RobolectricTestRunner.class)
public class LoopbackCallExample {

    @Test
    public void run() throws Exception {
        VideoTelephonyEngine engine = new VideoTelephonyEngine();
        engine.setOnStatusChangeListener((eventType, channelType) ->
                System.out.println("  event " + eventType + ", channel/type/id " + channelType));
        // One holder serves as both the preview surface and the far-view surface. Robolectric
        // needs the application context to build the SurfaceView.
        SurfaceHolder holder = new SurfaceView(RuntimeEnvironment.getApplication()).getHolder();

        System.out.println("prestart in local loopback");
        // The last argument turns on local loopback, which is the mode the remaining steps run in.
        engine.prestart(new CallPreferences(), holder, holder, CamIdSet.frontCamera, true);
        deliver();

        // Port 0 picks a free port on the loopback address. The client socket connects through the
        // backlog even though the server never accepts, so callstart gets a connected socket. Both
        // sockets close when the block ends, after hangup.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
            System.out.println("callstart over " + socket);
            engine.callstart(socket);
            deliver();

            System.out.println("Tx and Rx video channels");
            engine.startMedia(LogicalChannelType.NXPSWVTIL_CHANNELTxVIDEO);
            engine.startMedia(LogicalChannelType.NXPSWVTIL_CHANNELRxVIDEO);
            deliver();

            // The avatar file holds eight bytes of image data, and deleteOnExit removes it when
            // the JVM exits.
            File avatar = File.createTempFile("avatar", ".yuv");
            avatar.deleteOnExit();
            Files.write(avatar.toPath(), new byte[] {16, 32, 48, 64, 80, 96, 112, (byte) 128});
            System.out.println("avatar from " + avatar);
            engine.switchFeature(EnhancedfeatureType.FEATURE_AVATAR, ImageType.NXPSWVTIL_AVATARYUV420, avatar.getPath());
            deliver();
            // Only four bytes are read, which is enough to show how the frame starts.
            byte[] frame = new byte[4];
            engine.getLastLocalFrame(frame);
            System.out.println("local frame starts " + Arrays.toString(frame));
            // The array is fresh, so bytes from the local read can't show up in the remote print
            // if nothing is written into it.
            frame = new byte[4];
            engine.getLastRemoteFrame(frame);
            System.out.println("remote frame starts " + Arrays.toString(frame));

            UserInputIndication sent = new UserInputIndication();
            sent.userString = "5*".toCharArray();
            // The length is 2 for "5*". The receiver rebuilds the string from userString and this
            // length.
            sent.userStringLength = sent.userString.length;
            System.out.println("send user input \"5*\"");
            engine.sendUserInputIndication(sent);
            deliver();
            // This read comes after deliver(), once the indication sent above has had its event
            // delivered.
            UserInputIndication received = new UserInputIndication();
            engine.receiveUserInputIndication(received);
            System.out.println("received user input \""
                    + new String(received.userString, 0, received.userStringLength) + "\"");

            VendorID remote = new VendorID();
            engine.getRemoteVendorId(remote);
            System.out.println("remote vendor " + remote.productNumber + " " + remote.productVersion);

            System.out.println("hangup");
            // Hangup runs while the sockets are still open; they close at the end of the try
            // block.
            engine.callhangup();
            deliver();
        }
        System.out.println("cleanup");
        // Cleanup is the last call on the engine, after the call is stopped and the sockets are
        // closed.
        engine.cleanup();
    }

    /** Status events reach the listener when the main looper runs. */
    private static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
