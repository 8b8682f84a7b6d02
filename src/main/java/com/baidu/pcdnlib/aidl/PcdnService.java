/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.baidu.pcdnlib.aidl;
/**
 * Declares eleven operations a client can invoke in another process through Binder. They cover
 * starting a download with a PcdnCallback for progress, pausing or cancelling by a string handle,
 * speed settings, two P2P flags and file deletion. Stub runs the implementation and Proxy carries
 * calls to it, and any method may throw RemoteException.
 */
public interface PcdnService extends android.os.IInterface
{
  /** Default implementation for PcdnService. */
  public static class Default implements com.baidu.pcdnlib.aidl.PcdnService
  {
    @Override public java.lang.String download(java.lang.String url, java.lang.String ticket, int speed, com.baidu.pcdnlib.aidl.PcdnCallback callback) throws android.os.RemoteException
    {
      return null;
    }
    @Override public boolean pause(java.lang.String taskHandle) throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean cancel(java.lang.String taskHandle) throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean setDownloadSpeed(int speed) throws android.os.RemoteException
    {
      return false;
    }
    @Override public int getDownloadSpeed() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public boolean setUploadSpeed(int speed) throws android.os.RemoteException
    {
      return false;
    }
    @Override public int getUploadSpeed() throws android.os.RemoteException
    {
      return 0;
    }
    @Override public boolean isP2pSwitchOn() throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean setP2pSwitch(boolean enabled) throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean setP2pAvailable(boolean available) throws android.os.RemoteException
    {
      return false;
    }
    @Override public boolean deleteFile(java.lang.String path, java.lang.String md5) throws android.os.RemoteException
    {
      return false;
    }
    @Override
    public android.os.IBinder asBinder() {
      // Returns null rather than a binder, so this object cannot stand in for a remote service
      // when passed across processes.
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.baidu.pcdnlib.aidl.PcdnService
  {
    /**
     * Proxy writes this as the interface token on every call, onTransact verifies it, and
     * queryLocalInterface uses it as the lookup key. Both processes must use the identical string.
     */
    private static final java.lang.String DESCRIPTOR = "com.baidu.pcdnlib.aidl.PcdnService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Attaching under DESCRIPTOR lets asInterface in the same process return this object itself
      // instead of a Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.baidu.pcdnlib.aidl.PcdnService interface,
     * generating a proxy if needed.
     */
    public static com.baidu.pcdnlib.aidl.PcdnService asInterface(android.os.IBinder obj)
    {
      // A null binder, as from a failed or absent service connection, gives null instead of a
      // Proxy that would fail on first use.
      if ((obj==null)) {
        return null;
      }
      // Non-null only when the service lives in this process, in which case calls skip parceling
      // and run directly on the implementation.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.baidu.pcdnlib.aidl.PcdnService))) {
        return ((com.baidu.pcdnlib.aidl.PcdnService)iin);
      }
      // The service is in another process: the returned Proxy marshals every call through
      // transact.
      return new com.baidu.pcdnlib.aidl.PcdnService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Dispatches an incoming call by code. Each case checks the token, reads arguments in the
     * order the matching Proxy method wrote them, calls the implementation, writes the
     * no-exception header, then writes the result. The Proxy reads these back in the same
     * sequence, so the header must precede the result.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          // Answers a descriptor query with no token check.
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_download:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          int _arg2;
          _arg2 = data.readInt();
          com.baidu.pcdnlib.aidl.PcdnCallback _arg3;
          // The client wrote its callback with writeStrongBinder, and asInterface turns the
          // received binder back into a PcdnCallback. A remote client's callback becomes a Proxy,
          // so the implementation's callback calls travel back to the client process. A null
          // binder becomes null, and a callback in this same process arrives as the original
          // object.
          _arg3 = com.baidu.pcdnlib.aidl.PcdnCallback.Stub.asInterface(data.readStrongBinder());
          java.lang.String _result = this.download(_arg0, _arg1, _arg2, _arg3);
          reply.writeNoException();
          // The returned string is written after the header, and may be null; the Proxy reads it
          // back with readString.
          reply.writeString(_result);
          return true;
        }
        case TRANSACTION_pause:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          boolean _result = this.pause(_arg0);
          reply.writeNoException();
          // Booleans travel as int 1 or 0, and the Proxy decodes any nonzero value as true.
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_cancel:
        {
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          boolean _result = this.cancel(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_setDownloadSpeed:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          boolean _result = this.setDownloadSpeed(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_getDownloadSpeed:
        {
          data.enforceInterface(descriptor);
          int _result = this.getDownloadSpeed();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_setUploadSpeed:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          boolean _result = this.setUploadSpeed(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_getUploadSpeed:
        {
          data.enforceInterface(descriptor);
          int _result = this.getUploadSpeed();
          reply.writeNoException();
          reply.writeInt(_result);
          return true;
        }
        case TRANSACTION_isP2pSwitchOn:
        {
          data.enforceInterface(descriptor);
          boolean _result = this.isP2pSwitchOn();
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_setP2pSwitch:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          // Decodes the boolean the Proxy wrote as 1 or 0: for example 1 gives true and 0 gives
          // false, and any other nonzero int would also give true.
          _arg0 = (0!=data.readInt());
          boolean _result = this.setP2pSwitch(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_setP2pAvailable:
        {
          data.enforceInterface(descriptor);
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          boolean _result = this.setP2pAvailable(_arg0);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        case TRANSACTION_deleteFile:
        {
          // Arguments are read as path then md5, the order Proxy.deleteFile writes them. Both are
          // strings, so a mismatch would not be detected.
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          boolean _result = this.deleteFile(_arg0, _arg1);
          reply.writeNoException();
          reply.writeInt(((_result)?(1):(0)));
          return true;
        }
        default:
        {
          // Codes outside this interface go to Binder's own handling and reach none of the service
          // methods.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.baidu.pcdnlib.aidl.PcdnService
    {
      /**
       * Binder of the service implementation, returned by asBinder so the proxy can be passed on
       * as the same remote object.
       */
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public java.lang.String download(java.lang.String url, java.lang.String ticket, int speed, com.baidu.pcdnlib.aidl.PcdnCallback callback) throws android.os.RemoteException
      {
        // Both parcels are recycled in finally on every exit: the normal return, the early return
        // to the default implementation, and an exception from readException.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(url);
          _data.writeString(ticket);
          _data.writeInt(speed);
          // Sends the callback's binder so the service can call back into this process. A null
          // callback, or one whose asBinder returns null such as PcdnCallback.Default, is sent as
          // a null binder.
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          // Flags 0 make the call synchronous, so the caller blocks until the remote download
          // returns. A false status means the remote did not handle this code.
          boolean _status = mRemote.transact(Stub.TRANSACTION_download, _data, _reply, 0);
          // When the remote reports the code as unhandled and a default is registered, that
          // default's result is returned. Without one, execution continues to readException.
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().download(url, ticket, speed, callback);
          }
          // Rethrows an exception the remote recorded in the reply header. It must run before the
          // result is read, because the header comes first in the reply.
          _reply.readException();
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean pause(java.lang.String taskHandle) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(taskHandle);
          boolean _status = mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().pause(taskHandle);
          }
          _reply.readException();
          // Decodes the 1/0 int the stub wrote: 1 returns true and 0 returns false.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean cancel(java.lang.String taskHandle) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(taskHandle);
          boolean _status = mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().cancel(taskHandle);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean setDownloadSpeed(int speed) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(speed);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setDownloadSpeed, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().setDownloadSpeed(speed);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getDownloadSpeed() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getDownloadSpeed, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getDownloadSpeed();
          }
          _reply.readException();
          // The int comes back unchanged. The PcdnService.Default fallback would instead return 0.
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean setUploadSpeed(int speed) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(speed);
          boolean _status = mRemote.transact(Stub.TRANSACTION_setUploadSpeed, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().setUploadSpeed(speed);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public int getUploadSpeed() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        int _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getUploadSpeed, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().getUploadSpeed();
          }
          _reply.readException();
          _result = _reply.readInt();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean isP2pSwitchOn() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_isP2pSwitchOn, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().isP2pSwitchOn();
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean setP2pSwitch(boolean enabled) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Encodes the flag as 1 or 0, matching the stub's (0 != readInt()) decoding.
          _data.writeInt(((enabled)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setP2pSwitch, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().setP2pSwitch(enabled);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean setP2pAvailable(boolean available) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(((available)?(1):(0)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_setP2pAvailable, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().setP2pAvailable(available);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      @Override public boolean deleteFile(java.lang.String path, java.lang.String md5) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Written as path then md5; the stub reads them in this order.
          _data.writeString(path);
          _data.writeString(md5);
          boolean _status = mRemote.transact(Stub.TRANSACTION_deleteFile, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            return getDefaultImpl().deleteFile(path, md5);
          }
          _reply.readException();
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
       * One fallback shared by every Proxy of this interface in the process. Because the field is
       * public, assigning it directly skips the set-once check in setDefaultImpl.
       */
      public static com.baidu.pcdnlib.aidl.PcdnService sDefaultImpl;
    }
    /**
     * Transaction codes identify each method on the wire, numbered from FIRST_CALL_TRANSACTION up
     * to +10. Proxy and Stub in both processes must agree on them, so inserting a method in the
     * middle shifts every later code.
     */
    static final int TRANSACTION_download = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_pause = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_cancel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_setDownloadSpeed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_getDownloadSpeed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_setUploadSpeed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    static final int TRANSACTION_getUploadSpeed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    static final int TRANSACTION_isP2pSwitchOn = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    static final int TRANSACTION_setP2pSwitch = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    static final int TRANSACTION_setP2pAvailable = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    static final int TRANSACTION_deleteFile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    /**
     * Set-once: only the first non-null impl is stored, and that call returns true. Every later
     * call, or a null argument, returns false and keeps the existing default.
     */
    public static boolean setDefaultImpl(com.baidu.pcdnlib.aidl.PcdnService impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    /**
     * May return null, in which case the Proxy methods skip the fallback and continue to
     * readException after an unhandled code.
     */
    public static com.baidu.pcdnlib.aidl.PcdnService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public java.lang.String download(java.lang.String url, java.lang.String ticket, int speed, com.baidu.pcdnlib.aidl.PcdnCallback callback) throws android.os.RemoteException;
  public boolean pause(java.lang.String taskHandle) throws android.os.RemoteException;
  public boolean cancel(java.lang.String taskHandle) throws android.os.RemoteException;
  public boolean setDownloadSpeed(int speed) throws android.os.RemoteException;
  public int getDownloadSpeed() throws android.os.RemoteException;
  public boolean setUploadSpeed(int speed) throws android.os.RemoteException;
  public int getUploadSpeed() throws android.os.RemoteException;
  public boolean isP2pSwitchOn() throws android.os.RemoteException;
  public boolean setP2pSwitch(boolean enabled) throws android.os.RemoteException;
  public boolean setP2pAvailable(boolean available) throws android.os.RemoteException;
  public boolean deleteFile(java.lang.String path, java.lang.String md5) throws android.os.RemoteException;
}
