/*
 * Plain holder for the shared folder path and login settings that a start intent fills in.
 */
package kk.filemanager.network;

public class NetworkConnection {
    public boolean isAnonymousLogin;
    public String username;
    public String password;
    public String path;
}
