/*
 * Starts the background server: main first makes sure no other copy runs, then binds the remote
 * service on the first usable port, starts adb, and brings up the other services in order.
 * checkisRun runs first so a second copy exits before it touches any port, and its shutdown hook
 * records the run time and releases the lock on exit.
 */
package com.teltalio.rmi;

import com.teltalio.adbtool.AdbInit;
import com.teltalio.adbtool.LogShellV2;
import com.teltalio.common.Log;
import com.teltalio.common.WinBatShell;
import com.teltalio.py4j.PyServerEntryPoint;
import com.teltalio.runreport.PostMan;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.AlreadyBoundException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;

import javax.swing.JOptionPane;

public class RMIServer {

    private static String TAG = RMIServer.class.getSimpleName();


    public static void main(String[] args) throws IOException {
        Log.w(TAG, "main run start ..............");
        checkisRun();
        initRmi();
        initLocalAdb();
        Log.setGlobalExceptionsHandler(TAG);
        PyServerEntryPoint.initPyServer();
        PostMan.Instance.init();
    }


    private static void initLocalAdb() {
         //利用此 adb 加载adb
        WinBatShell.Instance.runShellCmd("adb  shell","",null);
        AdbInit.Instance.creat();
        LogShellV2.getInstance().getLogSaveFolder();
        Log.w(TAG, "初始化化adb 通信.............");
        
    }

    private static void checkisRun() throws IOException {
        File directory = new File("");
        // The canonical path of an empty File is the working directory, so the lock file sits
        // where the process was started, and two copies started from different folders do not see
        // each other's lock.
        String  path = directory.getCanonicalPath();
        Log.w(TAG, "check is Run .............." +path);
        final InstanceLock lock = new InstanceLock(new File(path, "lock"));
        if (null == lock.getLock()) {
            Log.e(TAG, "Already Run...........exit! ");
            System.exit(-1);
        }
        Log.w(TAG, "check finish , Allow start !");
        // The hook holds the InstanceLock, so the file stays open and locked until exit; it also
        // stores this run's length through PostMan before releasing.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                PostMan.Instance.setEndRunTime();
                lock.release();
                Log.e(TAG, "lock.release ............");

            }
        }));
    }

    private static void initRmi() {
        int initCount = 0;
        // Ports are tried in array order; the first bind that succeeds returns, and each failure
        // is logged with its 1-based attempt number.
        for (int port : IRemoteCallForServerProtocol.rmiPortAry) {
            initCount++;
            try {
                bindRmiServer(port, initCount);
                return;
            } catch (Exception e) {
                Log.e(TAG, "initRmiServer Exception    port: " + port + "   initCount  " + initCount);
                e.printStackTrace();
            }
        }
        // Reached only when every port failed; main still goes on to start the other services.
        Log.e(TAG, "Exit initRmiServer , Reach to The Maximum number of  Exception  !!!  ");
    }

    private static void bindRmiServer(int port, int initCount) throws RemoteException, AlreadyBoundException, MalformedURLException {
        String rmiUrl = "rmi://127.0.0.1:#port#/adbRemote".replace("#port#", "" + port);
        // The registry and the service take calls from this machine only, and their stubs name 127.0.0.1.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        LocateRegistry.createRegistry(port, null, RemoteServerImpl.LOOPBACK);
        Naming.bind(rmiUrl, RemoteServerImpl.getInstance());
        Log.d(TAG, "\n........................................\n TeltaLio RMIServer ready,  initCount: " + initCount + "  rmiUrl: " + rmiUrl + "\n ..................................................");
    }


    public static void killSelf(final int delayTime) {
        // delayTime is in milliseconds; the exit runs on its own thread, so it happens after the
        // delay whether or not the dialog below has been closed.
        Log.w(TAG, "\n\n\n\n................ System.exit(0).....After 3 s ...................\n\n");
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "\n\n\n\n................ System.exit(0)...!!!!!!!!!!!..\n\n\n");
                System.exit(0);
            }
        }).start();

        JOptionPane.showMessageDialog(null, "3s 后将关闭进程","RMIServer",JOptionPane.PLAIN_MESSAGE);

    }

}
