/*
 * Callback that a client exports over RMI; the service calls notifyMe with a message name and its
 * content.
 */
package com.teltalio.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * 客户端回调，由客户端导出并传给服务端的方法
 */
public interface IRemoteCallBackForClientProtocal extends Remote {

    void notifyMe(String msg, String content) throws RemoteException;
}
