/*
 * Runs an Apache FtpServer for a NetworkServerService from messages handled on a looper thread. A
 * message with arg1 1 builds and starts a server for one configured user; arg1 2 stops it and ends
 * the service. Both paths share the service's ftpServer field: exec creates a server only while it
 * is null, and the stop path resets it to null. Start, stop and failure are reported by broadcast
 * intents.
 */
package kk.filemanager.network;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kk.filemanager.service.ConnectionsService;
import kk.filemanager.service.NetworkServerService;

import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultConnectionConfig;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.impl.DefaultFtpServerContext;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class NetworkServiceHandler extends Handler {
    /**
     * Held weakly so that messages still queued do not keep a destroyed service reachable.
     */
    public final WeakReference<NetworkServerService> serviceRef;

    public NetworkServiceHandler(Looper looper, NetworkServerService service) {
        super(looper);
        serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        // If the service has already been collected, the message is dropped without effect.
        NetworkServerService service = serviceRef.get();
        if (service == null)
            return;

        // Dispatch uses arg1, not what. Both branches cast to ConnectionsService, so they expect
        // the service to be one.
        switch (msg.arg1) {
            case 1:
                exec((ConnectionsService)service);
                break;
            case 2:
                ConnectionsService connectionsService = (ConnectionsService)service;
                if (connectionsService.ftpServer != null) {
                    // stop listeners, destroy ftplets and dispose the server context
                    connectionsService.ftpServer.stop();
                    // Clearing the field lets a later arg1 1 message build a fresh server, because
                    // exec does nothing while a server is set.
                    connectionsService.ftpServer = null;
                }
                service.stopSelf();
                // Sent even when no server was running, so listeners always hear that the service
                // stopped.
                sendBroadcast(service, "kk.filemanager.action.FTPSERVER_STOPPED");
                break;
            default:
                break;
        }
    }

    /**
     * The action is the given string, and the service's root travels as the "root" extra.
     * setPackage limits delivery to receivers in that package.
     */
    public final void sendBroadcast(NetworkServerService service, String message) {
        Intent intent = new Intent(message);
        Bundle b = new Bundle();
        b.putParcelable("root", service.root);
        intent.setPackage("kk.filemanager");
        intent.putExtras(b);
        service.sendBroadcast(intent);
    }

    void exec(final ConnectionsService service) {
        // A start request while a server already exists is ignored, so repeated messages never
        // create a second server.
        if(service.ftpServer==null){

            // Server factory
            ListenerFactory listenerFactory=new ListenerFactory();
            // find the first port from 2211 that is free for both TCP and UDP
            int port;
            // Probes ports from 2211 to 64999. A port counts as free only if both a TCP server
            // socket and a UDP socket bind to it. For example, if 2211 is taken for TCP, the
            // ServerSocket constructor throws, the catch closes whatever opened, and the search
            // moves on to 2212.
            for(port=2211;port<65000;port++){
                ServerSocket serverSocket = null;
                DatagramSocket datagramSocket = null;
                boolean found = false;
                try {
                    serverSocket = new ServerSocket(port);
                    serverSocket.setReuseAddress(true);
                    datagramSocket = new DatagramSocket(port);
                    datagramSocket.setReuseAddress(true);
                    // Set only after both binds succeed. Both probe sockets are then closed so the
                    // FTP listener can bind the port itself.
                    found = true;
                    datagramSocket.close();
                    try {
                        serverSocket.close();
                    } catch (IOException ignored) {
                    }

                }catch (IOException e) {
                    if (datagramSocket != null) {
                        datagramSocket.close();
                    }
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        } catch (IOException ignored) {
                        }
                    }
                } catch (Throwable t) {
                    if (datagramSocket != null) {
                        datagramSocket.close();
                    }
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // Errors other than IOException close the probes and then propagate, which
                    // ends both the search and exec.
                    throw t;
                }
                if (found) {
                    break;
                }
            }
            // no free port found
            if (port >= 65000) {
                // When every port was busy, 0 is passed to the listener. In standard socket
                // binding, 0 asks the system for any free port.
                port = 0;
            }
            listenerFactory.setPort(port);
            DefaultFtpServerContext context=new DefaultFtpServerContext();
            Listener listener=listenerFactory.createListener();
            context.getListeners().put("default",listener);
            // The first argument enables anonymous login according to the connection settings.
            DefaultConnectionConfig cfg=new DefaultConnectionConfig(service.networkConnection.isAnonymousLogin, 1000*2, 10, 10, 5, 0);
            context.setConnectionConfig(cfg);

            // Handle multiple users
            UserManager userManager=context.getUserManager();

            // Create a user
            BaseUser user = new BaseUser();
            user.setName(service.networkConnection.username);
            user.setPassword(service.networkConnection.password);
            // The user's name, password and home directory all come from the service's
            // networkConnection.
            user.setHomeDirectory(service.networkConnection.path);

            // User permissions on the home folder
            List<Authority> authorities = new ArrayList<Authority>();

            // Write permission
            authorities.add(new WritePermission());

            // Transfer rate
            authorities.add(new TransferRatePermission(0,0));

            // Concurrent login
            authorities.add(new ConcurrentLoginPermission(10, 10));

            // The list grants write access, sets both transfer-rate limits to 0, and allows 10
            // concurrent logins overall and 10 per address.
            user.setAuthorities(Collections.unmodifiableList(authorities));
            // Save the user

            try {
                // An FtpException from saving is swallowed, and startup continues anyway.
                userManager.save(user);
            } catch (FtpException e1) {
            }

            try {
                // If starting throws, the field is reset and a failure intent is sent without the
                // package limit or the root extra.
                service.ftpServer=new DefaultFtpServer(context);
                service.ftpServer.start();
            } catch (Exception e) {
                service.ftpServer=null;
                service.sendBroadcast(new Intent("kk.filemanager.action.FTPSERVER_FAILEDTOSTART"));
            }
            if(service.ftpServer!=null) {
                sendBroadcast(service,"kk.filemanager.action.FTPSERVER_STARTED");
            }else{
                // The service ends itself only when the server failed to start.
                service.stopSelf();
            }
        }
    }
}
