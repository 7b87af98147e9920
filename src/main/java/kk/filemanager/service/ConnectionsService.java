/*
 * Extends the generic server service so that a start command (command 1) also copies the shared
 * path, username, password and anonymous flag from the intent into networkConnection. The base
 * class then queues the command for its handler thread.
 */
package kk.filemanager.service;

import android.content.Intent;

import kk.filemanager.network.NetworkConnection;

import org.apache.ftpserver.impl.DefaultFtpServer;

public class ConnectionsService extends NetworkServerService {
    public DefaultFtpServer ftpServer;
    public NetworkConnection networkConnection;

    // A start intent carries the folder to share and the one user who may log in.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getIntExtra("command", 0) == 1) {
            NetworkConnection connection = new NetworkConnection();
            connection.path = intent.getStringExtra("path");
            connection.username = intent.getStringExtra("username");
            connection.password = intent.getStringExtra("password");
            connection.isAnonymousLogin = intent.getBooleanExtra("isAnonymousLogin", false);
            // The settings are replaced as a whole only on command 1, so a stop or any other
            // command leaves the last settings in place.
            networkConnection = connection;
        }
        // The base class is called last so that networkConnection is already set when the start
        // message is queued.
        return super.onStartCommand(intent, flags, startId);
    }
}
