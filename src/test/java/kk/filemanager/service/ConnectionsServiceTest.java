/*
 * Tests ConnectionsService under Robolectric against a real FTP client. Each test builds intents
 * with start or intent, pushes them through send, and checks three things: the broadcasts
 * collected by listen, the service's ftpServer field, and what an FTPClient sees on the loopback
 * port. setUp registers the receiver and creates the service before each test, and tearDown stops
 * any server left running so its port is freed.
 */
package kk.filemanager.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsServiceTest {
    /**
     * A fresh empty folder per test, deleted afterwards, serves as the shared root.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    /**
     * Every broadcast is kept in delivery order, so a start's broadcast is at index 0 and a
     * following stop's at index 1.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    ServiceController<ConnectionsService> controller;
    ConnectionsService service;
    File folder;

    /**
     * A bare command intent: 1 starts, 2 stops, and other values change nothing, as
     * aSecondStartAndOtherCommandsChangeNothing checks.
     */
    public static Intent intent(int command) {
        return new Intent().putExtra("command", command);
    }

    public static Intent start(File folder, String username, String password, boolean anonymous) {
        // root travels as a file Uri and comes back in the broadcasts, while path is the plain
        // filesystem path that is shared.
        return intent(1).putExtra("root", Uri.fromFile(folder)).putExtra("path", folder.getPath())
                .putExtra("username", username).putExtra("password", password).putExtra("isAnonymousLogin", anonymous);
    }

    public static void listen(Consumer<Intent> receiver) {
        IntentFilter filter = new IntentFilter();
        // The three action suffixes cover a successful start, a stop and a failed start.
        for (String action : new String[] {"STARTED", "STOPPED", "FAILEDTOSTART"})
            filter.addAction("kk.filemanager.action.FTPSERVER_" + action);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                receiver.accept(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    // Delivers the intent, waits for the handler's thread to finish it, then delivers its broadcasts.
    public static void send(ServiceController<ConnectionsService> controller, Intent intent) {
        controller.withIntent(intent).startCommand(0, 0);
        shadowOf(controller.get().handler.getLooper()).idle();
        // The order matters because broadcasts sent while the handler ran reach the receiver only
        // when the main looper is idled after it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() {
        listen(broadcasts::add);
        controller = Robolectric.buildService(ConnectionsService.class).create();
        service = controller.get();
        folder = dir.getRoot();
    }

    @After
    public void tearDown() {
        // ftpServer is null once a stop has run, as the stop test asserts.
        if (service.ftpServer != null)
            service.ftpServer.stop();
    }

    void send(Intent intent) {
        send(controller, intent);
    }

    FTPClient connect() throws IOException {
        FTPClient ftp = new FTPClient();
        // The port is read from the default listener because the server picks it at start time
        // rather than using a fixed one.
        ftp.connect("127.0.0.1", service.ftpServer.getListener("default").getPort());
        return ftp;
    }

    @Test
    public void startServesTheFolderToItsUser() throws IOException {
        Files.writeString(new File(folder, "a.txt").toPath(), "hello");
        send(start(folder, "alice", "secret", false));
        assertEquals("kk.filemanager.action.FTPSERVER_STARTED", broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(folder), broadcasts.get(0).getParcelableExtra("root"));
        FTPClient ftp = connect();
        // A wrong password must fail first, and the same connection may then log in properly.
        assertFalse(ftp.login("alice", "wrong"));
        assertTrue(ftp.login("alice", "secret"));
        // Passive mode has the client open the data connections to the server.
        ftp.enterLocalPassiveMode();
        assertArrayEquals(new String[] {"a.txt"}, ftp.listNames());
        ByteArrayOutputStream download = new ByteArrayOutputStream();
        assertTrue(ftp.retrieveFile("a.txt", download));
        assertEquals("hello", download.toString());
        // The upload shows the user can also write into the shared folder.
        assertTrue(ftp.storeFile("b.txt", new ByteArrayInputStream("up".getBytes())));
        assertEquals("up", Files.readString(new File(folder, "b.txt").toPath()));
    }

    @Test
    public void stopEndsTheServerAndALaterStartBuildsANewOne() throws IOException {
        send(start(folder, "alice", "secret", false));
        int port = service.ftpServer.getListener("default").getPort();
        send(intent(2));
        // This is index 1 because the STARTED broadcast sits at index 0.
        assertEquals("kk.filemanager.action.FTPSERVER_STOPPED", broadcasts.get(1).getAction());
        assertEquals(Uri.fromFile(folder), broadcasts.get(1).getParcelableExtra("root"));
        assertNull(service.ftpServer);
        // The stop ends the service itself, not just the FTP server.
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Nothing listens on the old port after the stop, so a plain connect is refused.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port));
        // Starting again on the same controller must build a fresh server that accepts the same
        // login.
        send(start(folder, "alice", "secret", false));
        assertTrue(connect().login("alice", "secret"));
    }

    @Test
    public void aSecondStartAndOtherCommandsChangeNothing() {
        send(start(folder, "alice", "secret", false));
        DefaultFtpServer server = service.ftpServer;
        // Neither this second start with other credentials nor the unknown command 3 may
        // broadcast, replace the server or stop it.
        send(start(folder, "bob", "other", false));
        send(intent(3));
        assertEquals(1, broadcasts.size());
        assertSame(server, service.ftpServer);
        assertFalse(server.isStopped());
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theServerSkipsPortsTakenForTcpOrUdp() throws IOException {
        // Taking 2211 by TCP and 2212 by UDP forces the server's port search past both, so the
        // chosen port must be above 2212.
        try (ServerSocket tcp = new ServerSocket(2211); DatagramSocket udp = new DatagramSocket(2212)) {
            send(start(folder, "alice", "secret", false));
            assertTrue(service.ftpServer.getListener("default").getPort() > 2212);
        }
    }

    @Test
    public void anonymousLoginFollowsTheSetting() throws IOException {
        send(start(folder, "anonymous", "secret", false));
        // With the flag off, even the configured username anonymous is refused with its own
        // password.
        assertFalse(connect().login("anonymous", "secret"));
        send(intent(2));
        send(start(folder, "anonymous", "secret", true));
        // With the flag on, an anonymous login with an email-style password succeeds.
        assertTrue(connect().login("anonymous", "guest@localhost"));
    }
}
