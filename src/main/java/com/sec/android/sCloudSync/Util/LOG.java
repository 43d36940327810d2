/*
 * Mirrors log messages to Android's logcat and, when file logging is on, appends timestamped lines
 * to a file under external storage. The level methods check the flags and hand text to writeLog,
 * which gets the shared writer from getLogWriter. getLogWriter creates the folder and a time-named
 * file on first use, and starts a new file once the current one passes the size limit. After a
 * failure the writer is cleared, so the next write tries to open a fresh file.
 */
package com.sec.android.sCloudSync.Util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LOG {
	public final static String LOG_EXT = ".log";
	/**
	 * The limit is 5 MiB. Length is checked before each write, so a file can end up one message
	 * past the limit before rollover.
	 */
	final static int MAX_FILE_SIZE = 5 * 1024 * 1024;

	static FileWriter mWriter;
	static File mFile;

	private static boolean bLogEnabled = false;
	private static boolean bFileLogEnabled = false;

	private final static String LOG_PATH =
			Environment.getExternalStorageDirectory().getAbsolutePath() + "/PDMLogs/DataSync/";

	private final static SimpleDateFormat FORMATTER = new SimpleDateFormat(
			"MM.dd_HH-mm-ss", Locale.KOREA);

	private static FileWriter getLogWriter() {

		// The outer test skips the lock on the common path. The inner test stops a thread that
		// waited on the lock from opening a second file.
		if (mWriter == null) {

			synchronized (LOG_EXT) {

				if (mWriter == null)
				{

					try {

						File folderPath = new File(LOG_PATH);

						if (folderPath.exists() == false) {
							folderPath.mkdirs();
							Log.i("PDMLogs", "create dir : " + LOG_PATH);
						}

						// The file is named by month, day and time to the second, plus the .log
						// extension.
						mFile = new File(LOG_PATH
								+ FORMATTER.format(System
										.currentTimeMillis()) + LOG_EXT);
						mWriter = new FileWriter(mFile);

						Log.i("PDMLogs", "create writer : " + LOG_PATH);

					} catch (Exception e) {

						Log.i("PDMLogs", "create error : " + e.getMessage());
						e.printStackTrace();

						try {

							if (mWriter != null) {
								mWriter.close();
							}

						} catch (IOException f) {
							f.printStackTrace();
						}

						// A null writer makes writeLog skip output and the next call retry
						// creation.
						mWriter = null;
					}
				}
			}

		} else if (mFile.length() > MAX_FILE_SIZE) {

			// The length is checked again inside the lock, so a waiting thread does not roll over
			// a file that was just replaced.
			synchronized (LOG_EXT) {

				if (mFile.length() > MAX_FILE_SIZE) {

					try {

						mWriter.close();
						mFile = new File(LOG_PATH
								+ FORMATTER.format(System
										.currentTimeMillis()) + LOG_EXT);
						mWriter = new FileWriter(mFile);

						Log.i("PDMLogs", "create writer : " + LOG_PATH);

					} catch (Exception e) {

						Log.i("PDMLogs", "create error : " + e.getMessage());
						e.printStackTrace();

						try {

							mWriter.close();

						} catch (IOException f) {
							f.printStackTrace();
						}

						mWriter = null;
					}

				}
			}

		}

		return mWriter;

	}

	// Synchronized, as FORMATTER is not safe for threads at once.
	private static synchronized void writeLog(String tag, String msg) {

		if (bFileLogEnabled) {
			try {

				FileWriter writer = getLogWriter();

				if (writer != null) {

					writer.write("["
							+ FORMATTER.format(System.currentTimeMillis())
							+ "][" + tag + "]" + msg + "\n");

					// Each line is flushed so the file stays current if the process stops.
					writer.flush();
				}

			} catch (Exception e) {

				Log.i("PDMLogs", "write error : " + e.getMessage());
				e.printStackTrace();

				try {

					if (mWriter != null) {
						mWriter.close();
					}

				} catch (IOException f) {
					f.printStackTrace();
				}

				// Clearing the writer after a write error makes getLogWriter open a new file for
				// the next message.
				mWriter = null;
			}
		}
	}

	public static void i(String tag, String msg) {

		if (bLogEnabled && msg != null) {

			Log.i(tag, msg);
			writeLog(tag, msg);
		}

	}

	public static void d(String tag, String msg) {

		if (bLogEnabled && msg != null) {

			Log.d(tag, msg);
			writeLog(tag, msg);
		}

	}

	public static void v(String tag, String msg) {

		if (bLogEnabled && msg != null) {

			Log.v(tag, msg);
			writeLog(tag, msg);
		}

	}

	public static void w(String tag, String msg) {

		if (bLogEnabled && msg != null) {

			Log.w(tag, msg);
			writeLog(tag, msg);
		}

	}

	public static void e(String tag, String msg) {

		if (bLogEnabled && msg != null) {

			Log.e(tag, msg);
			writeLog(tag, msg);
		}

	}

	/**
	 * Unlike the other levels, f ignores bLogEnabled and logs at info level. File output still
	 * depends on bFileLogEnabled.
	 */
	public static void f(String tag, String msg) {

		if (msg != null) {

			Log.i(tag, msg);
			writeLog(tag, msg);
		}

	}

}
