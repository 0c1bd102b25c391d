package com.renvorio.doforms.android.tablet.activities;

import android.bluetooth.BluetoothAdapter;
import com.obvovan.ptouch.sdk.PrinterInfo;
import com.obvovan.ptouch.sdk.PrinterStatus;
import com.obvovan.ptouch.sdk.TemplateInfo;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;
import com.obvovan.ptouch.sdk.printdemo.printprocess.BasePrint;
import com.obvovan.ptouch.sdk.printdemo.printprocess.ImagePrint;
import com.obvovan.ptouch.sdk.printdemo.printprocess.TemplatePrint;
import com.obvovan.ptouch.sdk.printdemo.printprocess.TemplateRemove;
import com.obvovan.ptouch.sdk.printdemo.printprocess.TemplateTransfer;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.zebra.sdk.comm.Connection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import org.elrovex.form.api.FormEntryPrompt;

public class FormEntryTabletActivity extends org.raltalor.collect.android.activities.FormEntryActivity implements android.view.View.OnClickListener, com.renvorio.doforms.android.listeners.ScrollViewListener, android.location.LocationListener {

	private static final String t;

	BasePrint myPrint;

	MsgDialog mDialog;
	MsgHandle mHandle;

	private class PrintCallback implements Runnable {
	}

	private ElapseTime mElapseTimeForPrint;

	/**
	 * Logs the wall-clock time from start() to end() under functionName; end() may be called more
	 * than once.
	 */
	private class ElapseTime {
		String functionName;
		java.util.Date ellapedTime;

		public ElapseTime(String functionName) {
			this.functionName = functionName;
			start();
		}

		public void start() {
			ellapedTime = new java.util.Date();
		}

		public void end() {
			java.util.Date now = new java.util.Date();
			// Converts the millisecond difference to seconds. For example, 1500 ms logs 1.5.
			float seconds = (now.getTime() - ellapedTime.getTime()) / (float) 1000;
			android.util.Log.i("ElapseTime", "ELAPSED TIME: " + functionName + ": " + seconds + " second(s)");
		}

	}

	/**
	 * Sends each file's text to a Zebra printer over Bluetooth or TCP, per the saved settings,
	 * repeated for the prompt's number of copies.
	 */
	private class PrintZebraZPLCallback extends PrintCallback {
		private final String classTag = PrintZebraZPLCallback.class.getSimpleName();

		public PrintZebraZPLCallback(Vector<String> fileNames, FormEntryPrompt prompt) {
			super(fileNames, prompt);
		}

		public void run() {

			com.renvorio.doforms.android.zebra.settings.UIHelper zebraHelper = new com.renvorio.doforms.android.zebra.settings.UIHelper(FormEntryTabletActivity.this);
			boolean isBluetooth = com.renvorio.doforms.android.zebra.settings.SettingsHelper.isBluetooth(FormEntryTabletActivity.this);
			Connection connection = null;
			boolean completed = false;
			try {
				// Gives this worker thread a message loop so the Zebra error dialog helper and
				// anything else needing a Looper can run here. It is paired with the loop() call
				// in the finally block.
				android.os.Looper.prepare();
				if (mElapseTimeForPrint != null)
					mElapseTimeForPrint.end();
				if (isBluetooth) {
					String macAddress = com.renvorio.doforms.android.zebra.settings.SettingsHelper.getBluetoothAddress(FormEntryTabletActivity.this);
					connection = new com.zebra.sdk.comm.BluetoothConnection(macAddress);
				} else {
					int port = Integer.parseInt(com.renvorio.doforms.android.zebra.settings.SettingsHelper.getPort(FormEntryTabletActivity.this));
					connection = new com.zebra.sdk.comm.TcpConnection(com.renvorio.doforms.android.zebra.settings.SettingsHelper.getIp(FormEntryTabletActivity.this), port);
				}
				connection.open();

				String productName = com.zebra.sdk.printer.SGD.GET("device.product_name", connection);
				android.util.Log.i(classTag, "ZPL device.product_name: " + productName);

				// Splits the printer's setting dump on this device's line separator, purely for
				// logging each setting.
				String[] allcv = com.zebra.sdk.printer.SGD.GET("allcv", connection).split(System.getProperty("line.separator"));
				for (String setting : allcv)
					android.util.Log.i(classTag, "ZPL " + setting);

				android.util.Log.i(classTag, "ZPL connection " + String.valueOf(connection));

				int numOfCopy = mFepForPrinting.getPrintNumOfCopy();
				// The copy loop is outermost, so each copy sends all files in order. For example,
				// 2 copies of files A and B sends A, B, A, B.
				for (int i = 0; i < numOfCopy; i++) {
					for (String fileName : fileNames) {
						android.util.Log.i(classTag, "ZPL fileName: " + fileName);
						StringBuilder data = new StringBuilder();
						try {
							java.io.BufferedReader bufferedReader = new java.io.BufferedReader(new java.io.FileReader(fileName));
							String s;
							while ((s = bufferedReader.readLine()) != null) {
								// readLine drops line terminators, so the file's lines are sent
								// joined with no separators.
								data.append(s);
							}
							bufferedReader.close();
						} catch (java.io.IOException e) {
							e.printStackTrace();
						}

						if (!StringUtils.isNullOrEmpty(data.toString())) {
							connection.write(data.toString().getBytes());
							// Logs at most the first 100 characters. A 250-character job logs 100,
							// and a 40-character job logs all 40.
							android.util.Log.i(classTag, "ZPL write:" + data.toString().substring(0, Math.min(100, data.length())) + "...more.");
						}
					}
				}
				// Set only after every copy of every file was written. A port or connection
				// failure leaves it false and shows the retry/cancel dialog instead of advancing.
				completed = true;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				android.util.Log.e(classTag, "ZPL port invalid: " + com.renvorio.doforms.android.zebra.settings.SettingsHelper.getPort(FormEntryTabletActivity.this));
				zebraHelper.showErrorDialogOnGuiThread(e.getMessage(), retryCallback, cancelCallback);
			} catch (com.zebra.sdk.comm.ConnectionException e) {
				e.printStackTrace();
				zebraHelper.showErrorDialogOnGuiThread(e.getMessage(), retryCallback, cancelCallback);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (connection != null)
					try {
						// Waits before closing so the printer can take the bytes just written. The
						// connection is closed only after this pause.
						Thread.sleep(DELAY_TO_CLOSE);
						connection.close();

						// Restarts the timer at the close. The end() call at the start of the next
						// ZPL job then logs the time from this close to that job's start,
						// including the DELAY_TO_NEXT pause.
						mElapseTimeForPrint = new ElapseTime("PrintCallback");
						Thread.sleep(DELAY_TO_NEXT);
					} catch (Exception e) {
						e.printStackTrace();
					}

				// only a fully sent job moves on to the next one
				if (completed)
					printNext();

				// Blocks this thread in its message loop until something quits it. The job thread
				// therefore stays alive after sending, so dialog retry and cancel callbacks still
				// have a loop to run on.
				android.os.Looper.loop();
				// Only reached once loop() has returned.
				android.os.Looper.myLooper().quit();
			}
		}
	}

	private class PrintBrotherCallback extends PrintCallback {
		public PrintBrotherCallback(Vector<String> fileNames, FormEntryPrompt prompt) {
			super(fileNames, prompt);

			// Replaces the activity-wide dialog, handler and printer objects, so the most recently
			// built Brother image job owns them.
			mDialog = new MsgDialog(FormEntryTabletActivity.this);
			mHandle = new MsgHandle(FormEntryTabletActivity.this, mDialog);
			myPrint = new com.obvovan.ptouch.sdk.printdemo.printprocess.ImagePrint(FormEntryTabletActivity.this, mHandle, mDialog);

			((ImagePrint) myPrint).setBinFile(getBinFile(prompt));

			// Cancel drops this job and moves on to the next queued one.
			cancelCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherCallback cancel " + String.valueOf(PrintBrotherCallback.this));
					printNext();
				}
			};

			retryCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherCallback retry " + String.valueOf(PrintBrotherCallback.this));
					// Retry re-runs this same job with the same files and printer objects.
					PrintBrotherCallback.this.run();
				}
			};
		}

		public void run() {
			try {
				// Hands the printer a separate list rather than the Vector held by this job.
				ArrayList<String> files = new ArrayList<String>(fileNames);
				BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
				myPrint.setBluetoothAdapter(bluetoothAdapter);

				int numOfCopy = mFormEntryModel.getQuestionPrompt(mFepForPrinting.getIndex()).getPrintNumOfCopy();

				((ImagePrint) myPrint).setNumberOfCopies(numOfCopy);

				((ImagePrint) myPrint).setFiles(files);

				myPrint.print();

				mDialog.setCompletedCallback(cancelCallback, retryCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class PrintBrotherTemplateCallback extends PrintCallback {
		ArrayList<HashMap<String, Object>> listItems;
		MsgDialog mDialog = new MsgDialog(FormEntryTabletActivity.this);
		MsgHandle mHandle = new MsgHandle(FormEntryTabletActivity.this, mDialog);
		TemplatePrint myPrint = new TemplatePrint(FormEntryTabletActivity.this, mHandle, mDialog);

		public PrintBrotherTemplateCallback(ArrayList<HashMap<String, Object>> listItems, FormEntryPrompt prompt) {
			// Template jobs carry no files; their payload is listItems.
			super(new Vector<String>(), prompt);

			this.listItems = listItems;

			cancelCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherTemplateCallback completed " + String.valueOf(PrintBrotherTemplateCallback.this) + ", result:" + myPrint.getPrintResult().errorCode);
					printNext();
				}
			};

			retryCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherTemplateCallback retry " + String.valueOf(PrintBrotherTemplateCallback.this));
					PrintBrotherTemplateCallback.this.run();
				}
			};
		}

		public void run() {
			try {
				BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
				myPrint.setBluetoothAdapter(bluetoothAdapter);

				// With no fields nothing is printed, but the completion callbacks are still
				// registered.
				if (listItems.size() > 0) {
					myPrint.setEncoding("ENG");
					myPrint.setNumberOfCopies(mFormEntryPrompt.getPrintNumOfCopy());
					myPrint.setPrintData(listItems);
					myPrint.print();
				}

				mDialog.setCompletedCallback(cancelCallback, retryCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Asks the printer which templates it holds, then queues a transfer if the needed one is
	 * absent, followed by a fill-and-print job.
	 */
	private class PrintBrotherGetTemplateCallback extends PrintCallback {
		/**
		 * Bound to the Looper of the thread constructing this callback, so construction must
		 * happen on a thread that has one.
		 */
		final android.os.Handler handler = new android.os.Handler();
		MsgDialog mDialog;
		MsgHandle mHandle;
		TemplateRemove myPrint;
		final TemplateRemove.TemplateRemoveListener listener = new TemplateRemove.TemplateRemoveListener() {
			public void finish(final PrinterStatus status, final List<TemplateInfo> tmplList) {
				// The printer library reports on its own thread. Posting moves handling onto the
				// thread that created this handler, which is the thread that built this object.
				handler.post(new Runnable() {
					public void run() {
						android.util.Log.i(t, "PrintBrotherGetTemplateCallback finish errorCode:" + status.errorCode + ", tmplList " + String.valueOf(tmplList) + ", printerModel:"
								+ myPrint.getPrinterInfo().printerModel);

						String templateFileName = mFormEntryPrompt.getTemplateFileName();
						String templateKey = mFormEntryPrompt.getTemplateKey();

						// A missing-template error counts as a usable answer. The list then lacks
						// the template, and a transfer is queued below.
						if (status.errorCode == PrinterInfo.ErrorCode.ERROR_NONE || status.errorCode == PrinterInfo.ErrorCode.ERROR_TEMPLATE_NOT_EXIST) {
							boolean hasTemplate = false;

							if (tmplList != null && tmplList.size() > 0) {
								for (TemplateInfo info : tmplList) {
									android.util.Log.i(t, "PrintBrotherGetTemplateCallback " + info.key + ", " + info.fileName + ", " + info.checksum + ", " + info.modifiedDate);

									// A configured key takes precedence, so the file name is only
									// consulted when no key is set.
									if (!StringUtils.isNullOrEmpty(templateKey)) {
										if (String.valueOf(info.key).equals(templateKey)) {
											hasTemplate = true;
											android.util.Log.i(t, "PrintBrotherGetTemplateCallback found key: " + info.key + ", " + info.fileName);
											break;
										}
									} else if (!StringUtils.isNullOrEmpty(templateFileName) && String.valueOf(info.fileName).equals(templateFileName)) {
										hasTemplate = true;
										// A match by file name supplies the key used to fill the
										// template fields below.
										templateKey = String.valueOf(info.key);
										android.util.Log.i(t, "PrintBrotherGetTemplateCallback found fileName: " + info.fileName + ", " + info.key);
										break;
									}
								}
							}

							// The transfer is queued before the print job so the template is on
							// the printer when printing starts.
							if (hasTemplate == false) {
								String templateFile = getBrotherTemplateFile(mFormEntryPrompt);
								PrintBrotherTransferTemplateCallback printFileCallback = new PrintBrotherTransferTemplateCallback(templateFile, mFormEntryPrompt);
								processPrint(printFileCallback);
							}

							// Runs whether or not a transfer was needed. It uses the key found or
							// configured above, which may still be empty.
							ArrayList<HashMap<String, Object>> listItem = fillBrotherTemplateFields(templateKey, mFormEntryPrompt);
							PrintBrotherTemplateCallback printTemplateCallback = new PrintBrotherTemplateCallback(listItem, mFormEntryPrompt);
							processPrint(printTemplateCallback);
						} else {
							android.util.Log.i(t, "PrintBrotherGetTemplateCallback exit due to error: " + status.errorCode);
						}
					}
				});
			}
		};

		public PrintBrotherGetTemplateCallback(FormEntryPrompt prompt) {
			super(new Vector<String>(), prompt);

			this.mFormEntryPrompt = prompt;

			mDialog = new MsgDialog(FormEntryTabletActivity.this);
			mHandle = new MsgHandle(FormEntryTabletActivity.this, mDialog);
			myPrint = new TemplateRemove(FormEntryTabletActivity.this, mHandle, mDialog);

			cancelCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherGetTemplateCallback completed " + String.valueOf(PrintBrotherGetTemplateCallback.this) + ", result:" + myPrint.getPrintResult().errorCode);
					printNext();
				}
			};

			retryCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherGetTemplateCallback retry " + String.valueOf(PrintBrotherGetTemplateCallback.this));
					PrintBrotherGetTemplateCallback.this.run();
				}
			};
		}

		public void run() {
			try {
				BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
				myPrint.setBluetoothAdapter(bluetoothAdapter);

				myPrint.getTemplateList(listener);

				mDialog.setPrintTask(myPrint);
				mDialog.setCompletedCallback(cancelCallback, retryCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends one template file to the Brother printer; cancel moves on to the next queued job.
	 */
	private class PrintBrotherTransferTemplateCallback extends PrintCallback {
		MsgDialog mDialog;
		MsgHandle mHandle;
		TemplateTransfer myPrint;
		String mFile;

		public PrintBrotherTransferTemplateCallback(String file, FormEntryPrompt prompt) {
			super(new Vector<String>(), prompt);

			mFile = file;

			mDialog = new MsgDialog(FormEntryTabletActivity.this);
			mHandle = new MsgHandle(FormEntryTabletActivity.this, mDialog);
			myPrint = new TemplateTransfer(FormEntryTabletActivity.this, mHandle, mDialog);

			cancelCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherTransferTemplateCallback completed " + String.valueOf(PrintBrotherTransferTemplateCallback.this) + ", result:"
							+ myPrint.getPrintResult().errorCode);
					printNext();
				}
			};

			retryCallback = new Runnable() {
				public void run() {
					android.util.Log.i(t, "PrintBrotherTransferTemplateCallback retry " + String.valueOf(PrintBrotherTransferTemplateCallback.this));
					PrintBrotherTransferTemplateCallback.this.run();
				}
			};
		}

		public void run() {
			try {
				BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
				myPrint.setBluetoothAdapter(bluetoothAdapter);

				myPrint.setFile(mFile);
				myPrint.transfer();

				mDialog.setPrintTask(myPrint);
				mDialog.setCompletedCallback(cancelCallback, retryCallback);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public enum PrintStatus {
		START, PRINTING, COMPLETED, NONE
	};

	public FormEntryPrompt mFepForPrinting;
}
