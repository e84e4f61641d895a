/*
 * Binder contract with a single call, getServiceInfo, which takes no arguments and returns
 * nothing. Stub is the receiving side: it registers itself under DESCRIPTOR, answers the interface
 * query with that descriptor, checks the descriptor on each incoming call, runs getServiceInfo and
 * writes an empty reply.
 */
package com.dalvato.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of DeviceService (written by hand, as an aidl tool would generate it).
 */
public interface IDeviceService extends IInterface {

	public void getServiceInfo() throws RemoteException;

	/**
	 * Local side of the interface.
	 */
	public static abstract class Stub extends Binder implements IDeviceService {

		/**
		 * Callers must write this same token first, otherwise enforceInterface throws a
		 * SecurityException.
		 */
		private static final String DESCRIPTOR = "com.dalvato.service.IDeviceService";

		static final int TRANSACTION_getServiceInfo = IBinder.FIRST_CALL_TRANSACTION;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int a_Code, Parcel a_Data, Parcel a_Reply, int a_Flags) throws RemoteException {
			switch (a_Code) {
			case INTERFACE_TRANSACTION:
				a_Reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_getServiceInfo:
				a_Data.enforceInterface(DESCRIPTOR);
				getServiceInfo();
				// Writes the no-exception header that the calling side reads before any result.
				a_Reply.writeNoException();
				return true;
			default:
				// Unknown codes are passed to Binder, which handles the system transactions.
				return super.onTransact(a_Code, a_Data, a_Reply, a_Flags);
			}
		}
	}
}
