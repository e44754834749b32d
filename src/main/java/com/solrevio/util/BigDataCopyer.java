/*
 * Copies one file to another on its own thread and reports progress and outcome to a
 * BigDataCopyerFeedback listener. The caller sets the listener with setEventListner, then calls
 * setFiles, which checks the source, any existing destination and free storage before arming the
 * copy. Starting the thread then runs the copy loop. cancel, setDeleteSourceFile and isRunning
 * share flags with that loop across threads.
 */
package com.solrevio.util;

import com.solrevio.sonic.Applications;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BigDataCopyer extends Thread {

	/**
	 * Free space beyond the file size that checkFreeSpace demands: 30 MiB, or 31,457,280 bytes.
	 */
	private static final long STORAGE_MARGIN = 30 * 1024 * 1024;

	private String mSrcFilePath = null;
	private String mDstFilePath = null;
	private File mSrcFile = null;
	private File mDstFile = null;
	private long mSrcLength = 0;
	/**
	 * Set by cancel from another thread and polled once per buffer in run; run clears it after
	 * reporting the cancel, so the object can copy again.
	 */
	private boolean isEmergencyStop = false;
	private boolean mIsFileSet = false;
	private BigDataCopyerFeedback event = null;
	/**
	 * Starts true, so isRunning reports true even before the thread starts; run sets it false when
	 * it returns normally, unless no listener is set.
	 */
	private boolean mIsRunning = true;
	private boolean mIsSourceDelete = false;

	public void cancel() {
		isEmergencyStop = true;
	}
	
	public boolean isRunning() {
		return mIsRunning;
	}

	public void setDeleteSourceFile(boolean isDelete) {
		this.mIsSourceDelete = isDelete;
	}

	/**
	 * Arms the copy only when the source exists, the destination is absent or the listener agrees
	 * to overwrite it, and there is room. Otherwise run copies nothing; isRunning still turns
	 * false when it returns.
	 */
	public void setFiles(String srcPath, String dstPath) {
		// Clearing the flag first means a failed check leaves the copier unarmed even if an
		// earlier call armed it. setEventListner must come before this call, because the listener
		// is called directly below.
		mIsFileSet = false;
		mSrcFilePath = srcPath;
		mDstFilePath = dstPath;
		mSrcFile = new File(mSrcFilePath);
		mDstFile = new File(mDstFilePath);
		
		if (!mSrcFile.exists()) {
			event.onSrcNotFound();
			return;
		} else {
			// The listener is asked about overwriting only when the destination exists; if it
			// returns false, the copy stays unarmed and no other callback fires.
			if (!mDstFile.exists() || event.onDstAlreadyExist()) {
				mSrcLength = mSrcFile.length();
				// 스토리지 용량 부족
				if (checkFreeSpace(mSrcLength) == false) {
					event.onLackOfStorage();
					return;
				}
				mIsFileSet = true;
			}
		}
	}

	@Override
	public void run() {
		if (event == null)
			return;
		if (mIsFileSet) {
			InputStream in = null;
			OutputStream out = null;
			mIsRunning = true;
			
			// Opening both streams up front lets a failure report onFail before any byte is
			// written; if the output fails to open, the input that was already opened is closed.
			try {
				in = new FileInputStream(mSrcFile);
				out = new FileOutputStream(mDstFile);
			} catch (IOException e) {
				System.out.println(e.getMessage());
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException ee) {
					System.out.println(ee.getMessage());
				}
				event.onFail();
				mIsRunning = false;
				return;
			}

			// Copy the bits from instream to outstream
			try {
				byte[] buf = new byte[1024];
				long len;
				long count = 0;

				// A read of 0 or -1 ends the loop. Cancel is checked after a read but before its
				// write, so the buffer just read is dropped.
				while ((len = in.read(buf)) > 0) {
					if (isEmergencyStop)
						break;
					out.write(buf, 0, (int) len);
					count++;
					// Progress fires every 1024 reads, about once per MiB: at count 1024 it
					// reports 1024 × 1024 = 1,048,576 bytes, counting full buffers even when a
					// read was short.
					if ((count % 1024) == 0) {
						event.onCopy(buf.length * count, mSrcLength);
					}
				}

				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException ee) {
					System.out.println(ee.getMessage());
				}

				// Cancel and success are exclusive; the source is deleted only after onSuccess and
				// only when setDeleteSourceFile(true) was called.
				if (isEmergencyStop) {
					isEmergencyStop = false;
					event.onCancel();
				} else {
					event.onSuccess();
					if (mIsSourceDelete == true) {
						if (mSrcFile.exists()) {
							mSrcFile.delete();
						}
					}
				}
				
			} catch (IOException e) {
				System.out.println(e.getMessage());
				try {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
				} catch (IOException ee) {
					System.out.println(ee.getMessage());
				}
				event.onFail();
			}
		}
		mIsRunning = false;
	}

	/**
	 * Needs strictly more free space than the file plus the margin, so a 100 MiB file needs over
	 * 130 MiB free as reported by Applications.getFreespace.
	 */
	public static boolean checkFreeSpace(long fileLength) {
		if (fileLength + STORAGE_MARGIN < Applications.getInstance().getFreespace())
			return true;
		return false;
	}
	
	public void setEventListner(BigDataCopyerFeedback event) {
		this.event = event;
	}

	public interface BigDataCopyerFeedback {
		void onCopy(long copyLen, long totalLen);
		
		void onSuccess();

		void onFail();
		
		void onSrcNotFound();
		
		/* 이미 있는 파일(true 리턴하면 덮어쓴다)*/
		boolean onDstAlreadyExist();
		
		/* 스토리지 용량 부족 */
		void onLackOfStorage();

		/* 취소됨 */
		void onCancel();
	}
}
