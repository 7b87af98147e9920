/*
 * Runs a Service that hands each start intent to a NetworkServiceHandler on its own HandlerThread,
 * so starting or stopping happens off the main thread. onCreate must run before onStartCommand
 * because the handler exists only from then on. onDestroy quits that thread's looper.
 */
package kk.filemanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;

import kk.filemanager.network.NetworkServiceHandler;

public class NetworkServerService extends Service {
    public Parcelable root;
    HandlerThread thread;
    NetworkServiceHandler handler;

    @Override
    public void onCreate() {
        thread = new HandlerThread("NetworkServerService");
        thread.start();
        handler = new NetworkServiceHandler(thread.getLooper(), this);
    }

    // The intent's "command" extra becomes the message's arg1: 1 starts the server, 2 stops it.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = handler.obtainMessage();
        msg.arg1 = intent.getIntExtra("command", 0);
        if (msg.arg1 == 1)
            root = intent.getParcelableExtra("root");
        handler.sendMessage(msg);
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is driven only through start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        // Quitting ends the looper so the thread can exit, and messages still queued are dropped.
        thread.quit();
    }
}
