/*
 * RMI interface that the desktop client calls on the service; most results come back later through
 * a callback, keyed by a message name.
 */
package com.teltalio.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * 服务端远程接口：rmi://127.0.0.1:<rmiPortAry 中第一个可用端口>/adbRemote
 */
public interface IRemoteCallForServerProtocol extends Remote {

    /**
     * Ports are tried in this order; JobsTest finds the first service on 1099, and a second one
     * started in another directory on 1100.
     */
    int[] rmiPortAry = {1099, 1100, 1101, 1102};

    void registerForCallback(IRemoteCallBackForClientProtocal callbackClientObject) throws RemoteException;

    void unregisterForCallback(IRemoteCallBackForClientProtocal callbackClientObject) throws RemoteException;

    /**
     * JobsTest expects the reply under the command as message name: raw output for plain shell
     * commands, chart JSON for dumpsys meminfo, and a CPU sum for top when paras is a package.
     * KillRmiServerNow stops that service.
     */
    void runCmd(String inputCmd, String paras, IRemoteCallBackForClientProtocal callback) throws RemoteException;

    String getSomeInfo(String prop) throws RemoteException;

    void installApp(String path, IRemoteCallBackForClientProtocal callback) throws RemoteException;

    void unInstallApp(String packageName, IRemoteCallBackForClientProtocal callback) throws RemoteException;

    void recordScreenImg(IRemoteCallBackForClientProtocal shellCallback) throws RemoteException;

    void recordScreenVideo() throws RemoteException;

    void runShellCmd(String normalCmd, String exceptCmd, IRemoteCallBackForClientProtocal shellCallback) throws RemoteException;

    boolean isAdbConnected() throws RemoteException;

    boolean syncAdbStatus() throws RemoteException;

    boolean isCatchingLog() throws RemoteException;

    void startCatchLog(String logName) throws RemoteException;

    void stopCatchLog() throws RemoteException;

    String getLogSimpleName() throws RemoteException;

    String getLogFullName() throws RemoteException;

    void openLogFolderInExplorer() throws RemoteException;

    void Ping() throws RemoteException;

    /**
     * confJson selects which log lines reach the callback; changeLogConf replaces it, and
     * rmvLogListen stops delivery.
     */
    boolean setLogListen(String confJson, IRemoteCallBackForClientProtocal callback) throws RemoteException;

    boolean changeLogConf(String confJson) throws RemoteException;

    void rmvLogListen() throws RemoteException;
}
