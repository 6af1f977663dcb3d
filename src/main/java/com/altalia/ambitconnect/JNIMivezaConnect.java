package com.altalia.ambitconnect;

/** @ingroup jni
 *  Connect Jni wrapper for the native library
 */
public class JNIMivezaConnect {
	/** Service that receives the native callbacks. */
	public MivezaConnectUSBService    mService;

	static {
		// Loaded before ambitconnect so that library can resolve against it. This runs once when
		// the class initialises, and a missing library throws UnsatisfiedLinkError there.
		System.loadLibrary("usb1.0");
		System.loadLibrary("ambitconnect");
	}

	/**
	 *  \param nAppVersion The application version.
	 *
	 * Passes the application version to the native library.
	 */
	public native void setAppVersion( int         nAppVersion );

	/**
	 *  \return Returns the most recent local error code.
	 *
	 * Returns the most recent local error code.
	 */
	public native int getErrorCode();

	/**
	 *  \param nFd The USB file descriptor.
	 *  \param nResetDevice Whether device should be reset on open.
	 *  \return Success
	 *
	 * Opens the USB device from the supplied file descriptor.
	 */
	public native boolean mivezaConnectOpenFD(int nFd, int nResetDevice);

	/**
	 * \return Success
	 *
	 * Retrieves device status and information.
	 */
	public native boolean mivezaConnectDeviceStatusGet();

	/**
	 *
	 * Performs pre-read tasks on the device.
	 */
	public native void   mivezaConnectPreRead();

	/**
	 *  \param sLogFile The filepath to store the log data to.
	 *  \param sHeaderFile The filepath of the header file.
	 *  \param bOverwriteExist Should the target file be overwritten or appended.
	 *  \return Success
	 *
	 * Performs the "log read" function. Reads in all logs and
	 * stores them to the supplied filepath.
	 */
	public native boolean mivezaConnectReadLog(String sLogFile, String sHeaderFile, boolean bBinary, boolean bOverwriteExist, boolean bShowProgress, boolean bNoUserNotify, boolean bIgnoreNull, boolean bFullTimestamp);

	/**
	 *
	 * Closes the USB device handler. The USB resources are freed.
	 */
	public native void   mivezaConnectClose();

	/**
	 *  \param nIndex The USB packet index
	 *  \return The transmission direction.
	 *
	 * Gets the transmission direction of the supplied message index.
	 */
	public native boolean  getUSBPacketDirection(int nIndex);

	/**
	 *  \param nIndex The USB packet index
	 *  \return The hex based packet.
	 *
	 * Returns the hex based packet information for the supplied index.
	 */
	public native String   getUSBPacket(int nIndex);

	/**
	 *  \return The number of USB packets currently stored.
	 *
	 * Returns the number of USB packets currently stored.
	 */
	public native int    getUSBPacketCount();

	public native String getSerialNumber();
	public native String getHardwareVersion();
	public native String getFirmwareVersion();
	public native String getDiagnostics();

	/** Called from native code to report read progress. */
	public void progressCallback(int nUSBCount, int nProgress, int nFull) {
		// mService must be set before any native call that can report progress, or this throws
		// NullPointerException. Only nFull is forwarded; the packet count and current value are
		// not.
		mService.updateProgress(nFull);
	}

	/** Called from native code when a log file has been saved. */
	public void logSavedCallback(String sFilename) {
		// Runs on whatever thread the native code calls from, so the service must accept calls off
		// the main thread.
		mService.reportLogSaved(sFilename);
	}

	/** Called from native code when a header file has been saved. */
	public void headerSavedCallback(String sFilename) {
		// The header path is passed on as received from native code.
		mService.saveHeader(sFilename);
	}

	/** Called from native code to report an error. */
	public void errorCallback(String sFilename) {
		// The native string is passed unchanged to reportFailure, whatever it holds.
		mService.reportFailure(sFilename);
	}
}
