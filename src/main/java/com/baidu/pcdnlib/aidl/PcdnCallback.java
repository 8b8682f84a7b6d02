/*
 * This file is auto-generated.  DO NOT MODIFY.
 */
package com.baidu.pcdnlib.aidl;
/**
 * Declares six progress notifications that can be delivered across a process boundary through
 * Binder. Stub receives them in the process that implements them, and Proxy sends them from
 * another process. Any method may throw RemoteException when the transport fails or the remote
 * side reports an exception.
 */
public interface PcdnCallback extends android.os.IInterface
{
  /** Default implementation for PcdnCallback. */
  public static class Default implements com.baidu.pcdnlib.aidl.PcdnCallback
  {
    @Override public void onStarted(java.lang.String fileId, long size, long total) throws android.os.RemoteException
    {
    }
    @Override public void onProgress(long progress, long speed) throws android.os.RemoteException
    {
    }
    @Override public void onFinished(long size, long total) throws android.os.RemoteException
    {
    }
    @Override public void onFailed(int errorCode, java.lang.String msg, long size) throws android.os.RemoteException
    {
    }
    @Override public void onPaused() throws android.os.RemoteException
    {
    }
    @Override public void onCanceled() throws android.os.RemoteException
    {
    }
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
  /** Local-side IPC implementation stub class. */
  public static abstract class Stub extends android.os.Binder implements com.baidu.pcdnlib.aidl.PcdnCallback
  {
    /**
     * Proxy writes this string as the interface token on every call, onTransact checks it with
     * enforceInterface, and queryLocalInterface uses it as the lookup key. It must be identical in
     * both processes or every call is rejected.
     */
    private static final java.lang.String DESCRIPTOR = "com.baidu.pcdnlib.aidl.PcdnCallback";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object under DESCRIPTOR so that asInterface in the same process finds it
      // through queryLocalInterface and returns it directly, with no Proxy.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.baidu.pcdnlib.aidl.PcdnCallback interface,
     * generating a proxy if needed.
     */
    public static com.baidu.pcdnlib.aidl.PcdnCallback asInterface(android.os.IBinder obj)
    {
      // A null binder yields null rather than a Proxy. For example, the PcdnService stub hands
      // null to download when the client sent no callback.
      if ((obj==null)) {
        return null;
      }
      // This is non-null only when the binder lives in this process and was attached with this
      // descriptor. Calls on the result are then plain Java calls with no parceling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.baidu.pcdnlib.aidl.PcdnCallback))) {
        return ((com.baidu.pcdnlib.aidl.PcdnCallback)iin);
      }
      // The binder belongs to another process, so each call on the result goes through a Proxy
      // parcel round trip.
      return new com.baidu.pcdnlib.aidl.PcdnCallback.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Dispatches one incoming call. The code selects the method, and each case checks the token
     * and reads arguments in exactly the order the matching Proxy method wrote them. It then
     * invokes the implementation and writes the no-exception header that the Proxy's readException
     * consumes. Returning true tells Binder the code was handled.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          // The descriptor query is answered without an interface-token check, so a caller can
          // learn which interface this binder serves.
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_onStarted:
        {
          // Parcel.enforceInterface throws SecurityException when the token in the data differs
          // from DESCRIPTOR, so the implementation is never reached for a mismatched interface.
          data.enforceInterface(descriptor);
          java.lang.String _arg0;
          // The order string, long, long mirrors Proxy.onStarted. Swapping the two reads of long
          // would silently exchange size and total, because nothing in the parcel tells them
          // apart.
          _arg0 = data.readString();
          long _arg1;
          _arg1 = data.readLong();
          long _arg2;
          _arg2 = data.readLong();
          this.onStarted(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onProgress:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          long _arg1;
          _arg1 = data.readLong();
          this.onProgress(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onFinished:
        {
          data.enforceInterface(descriptor);
          long _arg0;
          _arg0 = data.readLong();
          long _arg1;
          _arg1 = data.readLong();
          this.onFinished(_arg0, _arg1);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onFailed:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          // For example, onFailed(404, "x", 10) is laid out as token, int 404, string "x", long
          // 10, and is read back in that same order.
          _arg0 = data.readInt();
          java.lang.String _arg1;
          _arg1 = data.readString();
          long _arg2;
          _arg2 = data.readLong();
          this.onFailed(_arg0, _arg1, _arg2);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onPaused:
        {
          data.enforceInterface(descriptor);
          // onPaused and onCanceled carry only the token, so nothing is read after the check.
          this.onPaused();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_onCanceled:
        {
          data.enforceInterface(descriptor);
          this.onCanceled();
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Codes not listed here go to Binder's own handling, which runs none of these callback
          // methods.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    private static class Proxy implements com.baidu.pcdnlib.aidl.PcdnCallback
    {
      /**
       * Binder of the remote implementation. asBinder returns it, so passing this proxy into
       * another call forwards the original binder.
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
      @Override public void onStarted(java.lang.String fileId, long size, long total) throws android.os.RemoteException
      {
        // Both parcels come from the pool and are recycled in finally on every path. That includes
        // the early return to the default implementation and an exception thrown by readException.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(fileId);
          _data.writeLong(size);
          _data.writeLong(total);
          // Flags 0 make the call synchronous, so the sender blocks until the remote onStarted
          // returns. A false status means the remote did not handle this code.
          boolean _status = mRemote.transact(Stub.TRANSACTION_onStarted, _data, _reply, 0);
          // When the remote reports the code as unhandled and a process-wide default is
          // registered, the call is handed to that default instead. With no default, execution
          // falls through to readException.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onStarted(fileId, size, total);
            return;
          }
          // Rethrows an exception that the remote side recorded in the reply header; otherwise it
          // returns normally with nothing further to read.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onProgress(long progress, long speed) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(progress);
          _data.writeLong(speed);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onProgress, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onProgress(progress, speed);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onFinished(long size, long total) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeLong(size);
          _data.writeLong(total);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onFinished, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onFinished(size, total);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onFailed(int errorCode, java.lang.String msg, long size) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeInt(errorCode);
          _data.writeString(msg);
          _data.writeLong(size);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onFailed, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onFailed(errorCode, msg, size);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onPaused() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onPaused, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onPaused();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void onCanceled() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_onCanceled, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().onCanceled();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
       * A single fallback shared by every Proxy of this interface in the process. Because the
       * field is public, assigning it directly bypasses the set-once check in setDefaultImpl.
       */
      public static com.baidu.pcdnlib.aidl.PcdnCallback sDefaultImpl;
    }
    /**
     * These codes are the wire identity of each method, counted upward from
     * FIRST_CALL_TRANSACTION. Proxy and Stub on both sides must use the same numbering, so
     * inserting a method in the middle shifts every later code.
     */
    static final int TRANSACTION_onStarted = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_onProgress = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_onFinished = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_onFailed = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_onPaused = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    static final int TRANSACTION_onCanceled = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    /**
     * Set-once: only the first non-null impl is accepted, and that call returns true. Later calls,
     * or a null argument, return false and leave the existing default in place.
     */
    public static boolean setDefaultImpl(com.baidu.pcdnlib.aidl.PcdnCallback impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.baidu.pcdnlib.aidl.PcdnCallback getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void onStarted(java.lang.String fileId, long size, long total) throws android.os.RemoteException;
  public void onProgress(long progress, long speed) throws android.os.RemoteException;
  public void onFinished(long size, long total) throws android.os.RemoteException;
  public void onFailed(int errorCode, java.lang.String msg, long size) throws android.os.RemoteException;
  public void onPaused() throws android.os.RemoteException;
  public void onCanceled() throws android.os.RemoteException;
}
