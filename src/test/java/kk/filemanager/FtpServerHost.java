/*
 * Drives the service by hand under Robolectric, reusing the test class's intent builders and send
 * helper so that the real server runs while an outside FTP client connects to it.
 */
package kk.filemanager;

import static kk.filemanager.service.ConnectionsServiceTest.*;

import java.io.File;

import kk.filemanager.service.ConnectionsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

// Android's part for a person: starts ConnectionsService on the folder that -Dftp.path names,
// serves for -Dftp.seconds, then stops it, printing each broadcast. Not part of the test run.
@RunWith(RobolectricTestRunner.class)
public class FtpServerHost {
    @Test
    public void serve() throws InterruptedException {
        // new File throws NullPointerException when ftp.path is not set.
        File folder = new File(System.getProperty("ftp.path"));
        ServiceController<ConnectionsService> controller = Robolectric.buildService(ConnectionsService.class).create();
        // The receiver is registered before the start so the STARTED or FAILEDTOSTART broadcast is
        // printed.
        listen(intent -> System.out.println(intent.getAction() + " root " + intent.getParcelableExtra("root")));
        send(controller, start(folder, System.getProperty("ftp.username"), System.getProperty("ftp.password"),
                Boolean.getBoolean("ftp.anonymous")));
        // The port is printed only when a server object exists after the start.
        if (controller.get().ftpServer != null)
            System.out.println("listening on port " + controller.get().ftpServer.getListener("default").getPort());
        // Long.getLong falls back to 60 when ftp.seconds is missing or not a number, which keeps
        // the server up for a minute.
        Thread.sleep(1000 * Long.getLong("ftp.seconds", 60));
        // Command 2 stops the server, and send idles both loopers so the STOPPED broadcast is
        // printed before the method returns.
        send(controller, intent(2));
    }
}
