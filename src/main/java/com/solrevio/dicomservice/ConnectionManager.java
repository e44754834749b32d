/*
 * Contract for an object that opens and closes a connection, with callbacks for failure, progress,
 * connection and disconnection.
 */
package com.solrevio.dicomservice;

public interface ConnectionManager {

	public interface ConnectionManagerFeedback {
		public void onConnectionFailed();
		public void onProgressChanged(int progress, String progressMsg);
        public void onCarrierConnected();
        public void onNetworkConnected();
        public void onDisconnected();
	}
	
	public abstract boolean connect();

	public abstract boolean disconnect();

	/**
	 * Interface fields are implicitly public static final, so this field is always null.
	 */
	ConnectionManagerFeedback connectionManagerFeedback = null;
}
