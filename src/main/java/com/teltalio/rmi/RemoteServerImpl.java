/*
 * Implements the remote service as one shared object reachable only over the loopback address.
 * Clients register callback stubs, which are kept in clientList; sendMsgToClient pushes a message
 * to each of them and drops those whose remote call fails. The other remote methods hand work
 * straight to the adb, log-capture and log-tracer singletons, passing along the client's callback
 * where one is given.
 */
package com.teltalio.rmi;

import com.teltalio.adbtool.AdbExec;
import com.teltalio.adbtool.AdbInit;
import com.teltalio.adbtool.LogShellAbs;
import com.teltalio.adbtool.LogUITracer;
import com.teltalio.common.Log;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.Vector;

//远程接口的实现类，必须继承UnicastRemoteObject , 服务端采用单例
public class RemoteServerImpl extends UnicastRemoteObject implements IRemoteCallForServerProtocol {

    private String TAG = RemoteServerImpl.class.getSimpleName();
    private static RemoteServerImpl Instance;

    /**
     * Opens each server socket on the loopback address with backlog 0, which lets the platform
     * pick its default; the registry created in RMIServer uses the same factory.
     */
    static final RMIServerSocketFactory LOOPBACK = port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress());

    private RemoteServerImpl() throws RemoteException {
        // Port 0 exports the object on an anonymous port chosen by RMI; the null client factory
        // keeps default client sockets.
        super(0, null, LOOPBACK);
        clientList = new Vector<>();
    }


    /**
     * Lazy, synchronized creation; if export throws RemoteException, null is returned and the next
     * call tries again.
     */
    public synchronized static RemoteServerImpl getInstance() {
        if (Instance == null) {
            try {
                Instance = new RemoteServerImpl();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return Instance;
    }

    //存放客户端实现接口对象的引用到集合中，服务器一旦有通知客户端的需求，就去遍历集合
    private Vector<IRemoteCallBackForClientProtocal> clientList;

    /**
     * 接口的实现，实现rmi
     */
    @Override
    public void registerForCallback(IRemoteCallBackForClientProtocal callbackClientObject) throws RemoteException {
        Log.d(TAG, "registerForCallback,  clientList.size: " + clientList.size() + ",  add callbackClientObject: " + callbackClientObject);
        // contains compares with equals, so registering the same callback twice keeps a single
        // entry.
        if (!clientList.contains(callbackClientObject)) {  //判断集合中是否存在客户端引用
            clientList.addElement(callbackClientObject); //向集合中添加客户端远程接口对象的引用
            Log.d(TAG, "registerForCallback new client success .............clientList.size: " + clientList.size());
        } else {
            Log.e(TAG, "registerForCallback  failure .............");
        }
        // The first client, and also a repeated registration while only one client is listed,
        // triggers a fresh device sync.
        if(clientList.size()==1){
            syncAdbStatus();
        }
    }

    /**
     * 封装接口方法的实现逻辑
     */
    public synchronized void sendMsgToClient(String msg, String content) {
        Log.d(TAG, "sendMsgToClient: " + msg + "   " + content + "  clientList.size: " + clientList.size());
        for (int i = 0; i < clientList.size(); i++) {
            try {
                IRemoteCallBackForClientProtocal callbackClientObject = clientList.get(i);
                try {
                    callbackClientObject.notifyMe(msg, content);
                } catch (RemoteException ex) {
                    Log.e(TAG, "removeElement RemoteException OBJ " + callbackClientObject);
                    clientList.removeElement(callbackClientObject);
                    // 移除后下一个客户端前移到当前下标
                    i--;
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    @Override
    public void unregisterForCallback(IRemoteCallBackForClientProtocal callbackClientObject) throws RemoteException {
        // Removing a callback that was never registered only logs an error; the list is left
        // unchanged.
        Log.d(TAG, "unregisterForCallback,  clientList.size: " + clientList.size() + ", remove callbackClientObject: " + callbackClientObject);
        if (clientList.contains(callbackClientObject)) {  //判断集合中是否存在客户端引用
            clientList.removeElement(callbackClientObject);
            Log.d(TAG, "unregisterForCallback   client success .............clientList.size: " + clientList.size());
        } else {
            Log.e(TAG, "unregisterForCallback  failure .............");
        }
    }

    @Override
    public void runCmd(String inputCmd, String paras, IRemoteCallBackForClientProtocal callback) throws RemoteException {
         AdbExec.Instance.runCmd(inputCmd, paras, callback);
    }

    @Override
    public String getSomeInfo(String prop) throws RemoteException {
        return AdbExec.Instance.getSomeInfo(prop);
    }

    @Override
    public void installApp(String path, IRemoteCallBackForClientProtocal callback) {
        AdbExec.Instance.installApp(path, callback);
    }

    @Override
    public void unInstallApp(String packageName, IRemoteCallBackForClientProtocal callback) {
        AdbExec.Instance.unInstallApp(packageName, callback);
    }

    @Override
    public void recordScreenImg(IRemoteCallBackForClientProtocal shellCallback) {
        AdbExec.Instance.recordScreenImg(shellCallback);
    }

    @Override
    public void recordScreenVideo() {
        AdbExec.Instance.recordScreenVideo();
    }

    @Override
    public void runShellCmd(String normalCmd, String exceptCmd, IRemoteCallBackForClientProtocal shellCallback) {
        AdbExec.Instance.runShellCmd(normalCmd,exceptCmd,shellCallback);
    }

    @Override
    public boolean  isAdbConnected() throws RemoteException {
      return   AdbExec.Instance.isAdbConnected();
    }

    @Override
    public boolean syncAdbStatus() throws RemoteException {
        return AdbInit.Instance.syncDeviceInfo();
    }

    @Override
    public boolean isCatchingLog() throws RemoteException {
        return   LogShellAbs.getInstance().isCatchingLog();
    }

    @Override
    public void startCatchLog(String logName) throws RemoteException {
        LogShellAbs.getInstance().startCatchLog(logName);
    }

    @Override
    public void stopCatchLog() throws RemoteException {
        LogShellAbs.getInstance().stopCatchLog();
    }

    @Override
    public String getLogSimpleName() throws RemoteException {
        return LogShellAbs.getInstance().getLogSimpleName();
    }

    @Override
    public String getLogFullName() throws RemoteException {
        return LogShellAbs.getInstance().getLogFullName();
    }

    @Override
    public void openLogFolderInExplorer() throws RemoteException {
        LogShellAbs.getInstance().openLogFolderInExplorer();
    }

    @Override
    public void Ping() throws RemoteException {

    }

    @Override
    public boolean setLogListen(String confJson,IRemoteCallBackForClientProtocal callback) throws RemoteException {
        return LogUITracer.Instance.setLogTracer(confJson,callback);
    }

    @Override
    public boolean changeLogConf(String confJson) throws RemoteException {
       return  LogUITracer.Instance.setLogConfig(confJson);
    }

    @Override
    public void rmvLogListen() throws RemoteException {
        LogUITracer.Instance.rmvLogTracer();
    }
}
