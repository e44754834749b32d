/*
 * Receives batches of files over an input stream, saves each under the raw-data directory, and
 * builds the request packet that asks the other end to send them. activateReceiveThread checks
 * that the stream, context and random generator are set. It then starts ReceiveThread, which runs
 * readGatewayProtocol while mIsValidState holds, and sends the request if an output stream is
 * present. Each batch is a 15-byte header followed by one 22-byte FileHeader and its content per
 * item. Results reach the GatewayProtocolFeedBack listener, and mIsValidState is shared between
 * the thread and every read step, which clear it to stop the loop.
 */
package com.solrevio.dicomservice;

import android.content.Context;
import android.util.Log;

import com.solrevio.sonic.Applications;
import com.solrevio.util.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class GatewayProtocol {
	/**
	 * Protocol-type value written into byte 0 of the request; in getPacket it selects the 32-byte
	 * request layout.
	 */
	public static final int RQ_DATA = 0;
	public static final int RCV_DATA = 0;

	/**
	 * Request field sizes: 1 + 16 + 1 + 14 gives the 32-byte request buffer.
	 */
	public static final int LEN_RQ_DATA_VER = 1;
	public static final int LEN_RQ_DATA_TEL = 16;
	public static final int LEN_RQ_DATA_RSV = 1;
	public static final int LEN_RQ_DATA_RECENTRCVDATE = 14;
	/**
	 * Batch header read first by readGatewayProtocol: one count byte plus a 14-character send
	 * date, 15 bytes in all.
	 */
	public static final int LEN_RCV_DATA_COUNT = 1;
	public static final int LEN_RCV_DATA_SENDDATE = 14;


	/**
	 * Item type codes from the first FileHeader byte; makeFilePath maps bitmap, JPEG and H264 to
	 * file extensions and every other code to ".dat".
	 */
	public static final int GATEWAY_DATA_TYPE_DICOM = 0;
	public static final int GATEWAY_DATA_TYPE_BITMAP = 1;
	public static final int GATEWAY_DATA_TYPE_JPEG = 2;
	public static final int GATEWAY_DATA_TYPE_H264 = 3;
	public static final int GATEWAY_DATA_TYPE_MEASURE = 4;
	public static final int GATEWAY_DATA_TYPE_HOSPITAL = 5;
	
	public static final int BACKUP_DATA_TYPE_FETUS = 100;
	public static final int BACKUP_DATA_TYPE_DIARY = 101;
	public static final int BACKUP_DATA_TYPE_ALARM = 102;
	public static final int BACKUP_DATA_TYPE_MAIN_IMAGE = 103;
	public static final int BACKUP_DATA_TYPE_ACTIVE_FETUS = 104;
	
	/**
	 * The caller assigns these streams before activateReceiveThread; the input stream is required,
	 * while the output stream is only needed to send the request.
	 */
	public InputStream is = null;
	public OutputStream out = null;
	Random randomInstance = null;
	/**
	 * Send date of the latest batch header; sendPacket reuses it as the last-received date in the
	 * next request.
	 */
	String mLastSendDate = null;
	Context mContext = null;

	/**
	 * Loop flag of ReceiveThread: set by activateReceiveThread, cleared after a batch completes or
	 * any read or write step fails.
	 */
	private boolean mIsValidState = false;
	private static String sStoreDir = Applications.PATH_RAW_DATA;

	public static final int LEN_MAX = 1000;

	public final static int UNDEFINED = -1;
	/**
	 * Per-item header of 1 type byte, a 17-character content date and a 4-byte little-endian
	 * length, 22 bytes in total.
	 */
	private class FileHeader {
		public static final int LEN_RCV_DATA_TYPE = 1;
		public static final int LEN_RCV_CONTENT_DATE = 17;
		public static final int LEN_RCV_FILE_LEN = 4;
		public int dataType;
		public String contentDate;
		public long fileLen;
		public FileHeader(){}
	}
	
	public interface GatewayProtocolFeedBack {
		public void receive(String message);
		public void finished(int dataCount);
		public void onLackOfStorage();
		public void connectionDropped();
        public void handlePostEvent(int type, String filePath, String contentDate, String sendDate);
        public void progress(int count, int total);
	}
	/**
	 * Every callback path calls this listener directly, so setEventListner must be called before
	 * the receive thread starts.
	 */
	GatewayProtocolFeedBack event = null;

	public class ReceiveThread implements Runnable {
		@Override
		public void run() {
			while (mIsValidState) {
				try {
					int dataCount = readGatewayProtocol(is);
					// readGatewayProtocol also clears mIsValidState after a full batch, so the
					// loop normally ends after one batch.
					if (dataCount < 0) {
						break;
					}
				} catch (Exception e) {
					Log.d("network", "[exception]tcp receive thread : " + e.toString());
					// An exception reports zero items; the loop retries only if no step has
					// cleared mIsValidState.
					event.finished(0);
				}
			}
		}
	}

	private boolean isValidState() {
		if (is == null || mContext == null || randomInstance == null)
			return false;
		else
			return true;
	}

	public void setEventListner(GatewayProtocolFeedBack event) {
		this.event = event;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	/**
	 * Returns false without starting anything when the input stream, context or random generator
	 * is missing.
	 */
	public boolean activateReceiveThread() {
		boolean result = true;

		if (!isValidState()) {
			result = false;
		} else {
			mIsValidState = true;
			Thread receiveThread = new Thread(new ReceiveThread());
			receiveThread.start();

			// The request goes out after the thread starts, so the reply's batch header is already
			// being awaited.
			if (out != null) {
				sendPacket();
			}
		}

		return result;
	}
	
	public GatewayProtocol() {
		super();

		is = null;
		out = null;
		randomInstance = new Random();
	}

	/**
	 * Repeats read until exactly len bytes fill buf; a 15-byte request may arrive as 10 then 5
	 * bytes. A read returning 0 just loops again.
	 */
	public static boolean readStreamToLen(InputStream is, byte[] buf, int len) {
		boolean result = false;
		int numOfReadBytes, offset = 0, remaining = len;

		do {
			try {
				numOfReadBytes = is.read(buf, offset, remaining);
			} catch (Exception e) {
				Log.d("1111", "is.read error : " + e.toString());
				e.printStackTrace();
				return result;
			}

			// End of stream before len bytes counts as failure, just like an exception.
			if (numOfReadBytes == -1) {
				Log.d("1111", "connection closed by server.");
				return result;
			} else if (numOfReadBytes > 0) {
				offset += numOfReadBytes;
				remaining = len - offset;
			}

		} while (offset < len);

		result = true;

		return result;
	}
	
	/**
	 * Reads one 22-byte item header; on end of stream it clears the loop flag, reports
	 * connectionDropped and returns null.
	 */
	private FileHeader getIndividualHeader() {
		FileHeader fileHeader = new FileHeader();
		byte[] byteHeader = null, byteTemp = null;
		
		try {
			byteHeader = new byte [FileHeader.LEN_RCV_DATA_TYPE + FileHeader.LEN_RCV_CONTENT_DATE + FileHeader.LEN_RCV_FILE_LEN];
		} catch (Exception e) {
			if (e.toString().contains("space")) {
				event.onLackOfStorage();
			}
			mIsValidState = false;
			return null;
		}
		
		if (!readStreamToLen(is, byteHeader, byteHeader.length)) {
			mIsValidState = false;
			
			event.connectionDropped();
			return null;
		} else {
			
			int index = 0;
			//type
			byteTemp = new byte[FileHeader.LEN_RCV_DATA_TYPE];
			System.arraycopy(byteHeader, index, byteTemp, 0, FileHeader.LEN_RCV_DATA_TYPE);
			// The type byte is signed, so codes above 127 become negative and fall to the ".dat"
			// case.
			fileHeader.dataType = byteTemp[0];
			index += FileHeader.LEN_RCV_DATA_TYPE;
			Log.d("1111", "packet : rcv type " + fileHeader.dataType);

			//content date
			byteTemp = new byte[FileHeader.LEN_RCV_CONTENT_DATE];
			System.arraycopy(byteHeader, index, byteTemp, 0, FileHeader.LEN_RCV_CONTENT_DATE);
			fileHeader.contentDate = new String(byteTemp, 0, FileHeader.LEN_RCV_CONTENT_DATE).trim();
			index += FileHeader.LEN_RCV_CONTENT_DATE;
			Log.d("1111", "packet : rcv date " + fileHeader.contentDate);
            if (fileHeader.contentDate == null) {
				mIsValidState = false;

				event.connectionDropped();
				return null;
            }

			//file length
			byteTemp = new byte[FileHeader.LEN_RCV_FILE_LEN];
			System.arraycopy(byteHeader, index, byteTemp, 0, FileHeader.LEN_RCV_FILE_LEN);
			// Little-endian length: bytes 10 27 00 00 (hex) give 0x2710 = 10000 bytes.
			fileHeader.fileLen = parseUnsignedInt(byteTemp, 0);
			Log.d("1111", "packet : file len " + fileHeader.fileLen);

			return fileHeader;
		} 
	}
	
	/**
	 * Builds store dir + send date + "_" + a random 0–999 + extension. For example, a JPEG with
	 * random 42 gets "<sendDate>_42.jpg". It draws again while that file exists.
	 */
	private String makeFilePath(FileHeader fileHeader, String sendDate) {
		String strFilePath = null;
		
		if (fileHeader != null  && sendDate != null) {
			
			do {
				strFilePath = sStoreDir + sendDate + "_" + randomInstance.nextInt(1000);
			
				switch(fileHeader.dataType) {
					case GATEWAY_DATA_TYPE_BITMAP:
						strFilePath += ".bmp";
						break;
					case GATEWAY_DATA_TYPE_JPEG:
						strFilePath += ".jpg";
						break;
					case GATEWAY_DATA_TYPE_H264:
						strFilePath += ".mp4";
						break;
					default:
						strFilePath += ".dat";
						break;
				}

				// A send date that resolves outside the store directory rejects the whole item,
				// and the batch stops.
				if (!isInStoreDir(strFilePath)) {
					Log.d("1111", "invalid send date : " + sendDate);
					return null;
				}
		
			} while (Utils.isFileExist(strFilePath) == true);
			
			Log.d("1111", "File Name : " + strFilePath);
		}
		
		return strFilePath;
	}
	
	/**
	 * sStoreDir + "_" names an entry beside the generated files, so its canonical parent is the
	 * directory every generated path must share.
	 */
	private static boolean isInStoreDir(String path) {
		try {
			File baseDir = new File(sStoreDir + "_").getCanonicalFile().getParentFile();
			File parentDir = new File(path).getCanonicalFile().getParentFile();
			return baseDir != null && baseDir.equals(parentDir);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Streams fileLen bytes into a new file in 2048-byte chunks and reports a percentage after
	 * each chunk. A 5000-byte item is read as 2048, 2048 and 904.
	 */
	private boolean getIndividualContent(FileHeader fileHeader, String strFilePath) {
		if (fileHeader == null || strFilePath == null)
			return false;
		else {
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(strFilePath);
			} catch (FileNotFoundException e) {
				Log.d("1111", "." + e.toString());
				event.onLackOfStorage();
				mIsValidState = false;
				return false;
			}
			
			try {
				byte[] byteChunk = new byte[2048];
				int rcvdBytes = 0,len;
				do {
					// The last chunk reads only the remainder, so no bytes of the next item header
					// are consumed.
					if (((int)fileHeader.fileLen - rcvdBytes) < byteChunk.length) {
						if (!readStreamToLen(is, byteChunk, (int)fileHeader.fileLen - rcvdBytes)) {
							event.connectionDropped();
							mIsValidState = false;

							fos.flush();
							fos.close();
							// A partial file is deleted on failure, so only complete items are
							// handed to handlePostEvent.
							Utils.deleteFiles(strFilePath);
							return false;
						} else {
							len =  (int)fileHeader.fileLen - rcvdBytes;
						}
					} else {
						if (!readStreamToLen(is, byteChunk, byteChunk.length)) {
							event.connectionDropped();
							mIsValidState = false;

							fos.flush();
							fos.close();
							Utils.deleteFiles(strFilePath);
							return false;
						} else {
							len = byteChunk.length;
						}
					}
					rcvdBytes += len;
					fos.write(byteChunk, 0, len);
					// Percentage of this item received: 3000 of 6000 bytes gives "50 %"; an empty
					// item counts as complete.
					event.receive(String.format("%d", fileHeader.fileLen == 0 ? 100 : rcvdBytes * 100L / fileHeader.fileLen) + " %");
				} while (rcvdBytes < fileHeader.fileLen);
				
			} catch (Exception e) {
				Log.d("1111", e.toString());
				e.printStackTrace();

				try {
					fos.flush();
				    fos.close();
					Utils.deleteFiles(strFilePath);
				} catch (IOException e1) {
					Log.d("1111", e1.toString());
				}

				event.connectionDropped();
				mIsValidState = false;
				return false;
			}
			
			try {
				fos.flush();
			    fos.close();
			} catch (IOException e) {
				Log.d("1111", e.toString());
			}
		}
	
		return true;
	}
	
	/**
	 * Reads one batch: header, then each item's header and content in stream order. It returns the
	 * item count, or -1 as soon as any step fails.
	 */
	private int readGatewayProtocol (InputStream is) throws Exception{
		byte[] buf = null;
		int offset = 0, size = UNDEFINED;
		int dataCount = UNDEFINED;
		try {
			buf = new byte [LEN_RCV_DATA_COUNT + LEN_RCV_DATA_SENDDATE];
		} catch (Exception e) {
			if (e.toString().contains("space")) {
				event.onLackOfStorage();
			}
			mIsValidState = false;
			return dataCount;
		}
		
		if (readStreamToLen(is, buf, buf.length)) {
	
			//count
			size = buf[offset];
			dataCount = size;
			offset += LEN_RCV_DATA_COUNT;
			event.progress(UNDEFINED, size);

			Log.d("1111", "packet : data size " + size);

			//date
			byte[] byteSendDate = new byte[LEN_RCV_DATA_SENDDATE];
			System.arraycopy(buf, offset, byteSendDate, 0, LEN_RCV_DATA_SENDDATE);
			String sSendDate = new String(byteSendDate, 0, LEN_RCV_DATA_SENDDATE).trim();
			event.receive("");
			mLastSendDate = sSendDate;
			Log.d("1111", "packet : send date " + sSendDate);
			
			FileHeader fileHeader = null;
			String strFilePath = null;

			// Items are strictly sequential on the stream, so each must be fully read before the
			// next header.
			for (int i = 0; i < size; i++) {
				Log.d("1111", ":::: idx start::::" + i);
				fileHeader = null;
				strFilePath = null;

				fileHeader = getIndividualHeader();
				if (fileHeader == null) {
					return UNDEFINED;
				}
				
				strFilePath = makeFilePath(fileHeader, sSendDate);
				if (strFilePath == null) {
					return UNDEFINED;
				} else if (!getIndividualContent(fileHeader, strFilePath)) {
					return UNDEFINED;
				} else {
					event.handlePostEvent(fileHeader.dataType, strFilePath, fileHeader.contentDate, sSendDate);
					event.progress(i, size);
				}
				
				Log.d("1111", ":::: idx end::::" + i);
			}

			// Clearing the flag here ends ReceiveThread after one complete batch.
			mIsValidState = false;
			event.finished(dataCount);
			return dataCount;
		} else {
			mIsValidState = false;
			event.connectionDropped();
		}

		return UNDEFINED;
	}

	protected int protocolType;
	private byte[] packet;
	/**
	 * Allocates the buffer only once, with 32 bytes for RQ_DATA and LEN_MAX otherwise, and writes
	 * the type into byte 0 on every call.
	 */
	public byte[] getPacket(int protocolType) {
		if (packet == null) {
			switch (protocolType) {
				case RQ_DATA:
					packet = new byte[LEN_RQ_DATA_VER + LEN_RQ_DATA_TEL
							+ LEN_RQ_DATA_RSV + LEN_RQ_DATA_RECENTRCVDATE];
				break;
			default:
				packet = new byte[LEN_MAX];
				break;
			}
		}
		packet[0] = (byte) protocolType;
		return packet;
	}

	public GatewayProtocol(int headerType) {
		super();
		protocolType = headerType;
		getPacket(headerType);
	}

	/**
	 * Drops the old buffer so the size follows the new type, then copies that many bytes; buf must
	 * be at least as long.
	 */
	public void setPacket(int type, byte[] buf) {
		packet = null;
		packet = getPacket(type);
		protocolType = type;

		System.arraycopy(buf, 0, packet, 0, packet.length);
	}

	public byte[] getPacket() {
		return packet;
	}

	/**
	 * Sends a fresh 32-byte request: version byte, space-padded phone number at offset 2 and a
	 * 14-character date at offset 18.
	 */
	public void sendPacket() {
		GatewayProtocol request = new GatewayProtocol(RQ_DATA);

		request.setVer(10);
		
		String phone = Applications.getInstance().getPhoneNumber();
		Log.d("dicom","2phone number"+phone);
		// Pads the phone number to 16 characters; a longer number gets no padding.
		int length = LEN_RQ_DATA_TEL-phone.length();
		StringBuilder sb = new StringBuilder();
		sb.append(phone);
		for(int i=0; i<length;i++)
			sb.append(" ");
		request.setTel(sb.toString());
		Log.d("1111","sb.toString()"+sb.toString());
		String sdate=null;
		// Before any batch arrives, the current time in yyyyMMddHHmmss (14 characters) fills the
		// date field.
		if (mLastSendDate == null) {
			Date nowDate = Calendar.getInstance().getTime();
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			sdate = format.format(nowDate);
		} else {
			sdate = mLastSendDate;
		}
		request.setRcvDate(sdate);
		Log.d("CINE", "last rcv date:"+sdate);
		Log.d("1111","send packet:" + request.getPacket().toString()+" "+sdate.toString());
		try {
			
			// A failed write is only logged; the listener hears nothing.
			out.write(request.getPacket());
		} catch (Exception e) {
			Log.d("1111","send exception : " + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies the trimmed string's bytes from offset 0, over the type byte set by getPacket.
	 */
	public void setVer(String ver) {
		System.arraycopy(ver.trim().getBytes(), 0, packet, 0, ver.trim()
				.getBytes().length);
	}

	/**
	 * Writes 0x0A into byte 0.
	 */
	public void setVer(int ver) {
		packet[0] = 0x0A;

	}

	/**
	 * Copies the phone bytes starting at offset 2.
	 */
	public void setTel(String tel) {
		System.arraycopy(tel.getBytes(), 0, packet, 2, tel.getBytes().length);

	}

	/**
	 * Copies the trimmed date bytes starting at offset 18, so a 14-character date fills bytes
	 * 18–31.
	 */
	public void setRcvDate(String sdate) {

		System.arraycopy(sdate.trim().getBytes(), 0, packet, 18, sdate.trim().getBytes().length);

	}

	/**
	 * A field is set to null only when its close succeeds.
	 */
	public void stop() {
		if(is != null)
		{
			try {
				is.close();
				is = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}		
		if(out != null)
		{
			try {
				out.close();
				out = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}


	public static int byteArrayToInt(byte[] b) {
		return byteArrayToInt(b, 0);
	}
		
	/**
	 * Big-endian: bytes 00 00 27 10 (hex) from offset give 10000.
	 */
	public static int byteArrayToInt(byte[] b, int offset) {
		int value = 0;

		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (b[i+offset] & 0x000000FF) << shift;
		}
		
		return value;
	}
	
	/**
	 * Little-endian 4-byte read used for FileHeader lengths; the value is built as an int and then
	 * widened.
	 */
	public static long parseUnsignedInt(byte[] data, int offset) {
		return (((data[offset+3] & 0xFF) << 8 |(data[offset+2] & 0xFF)) << 8 | (data[offset+1] & 0xFF)) << 8 | (data[offset] & 0xFF);
	}

	public long parseUnsignedInt2(byte[] data, int offset) {
		return (((data[offset+3] & 0xFF) << 8 |(data[offset+2] & 0xFF)) << 8 | (data[offset+1] & 0xFF)) << 8 | (data[offset] & 0xFF);
	}
	
	/**
	 * Same little-endian arithmetic as parseUnsignedInt, kept as an int.
	 */
	public static int parseInt(byte[] data, int offset) {
		return (((data[offset+3] & 0xFF)<<8 |(data[offset+2] & 0xFF))<<8 | (data[offset+1] & 0xFF))<<8 | (data[offset] & 0xFF);
	}
	
	/**
	 * Two little-endian bytes, giving 0 to 65535.
	 */
	public static int parseUnsignedShort(byte[] data, int offset) {
		return (data[offset+1] & 0xFF)<<8 | (data[offset] & 0xFF);
	}

}
