package com.renvorio.doforms.android.tablet.activities;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import com.obvovan.ptouch.sdk.printdemo.common.MsgDialog;
import com.obvovan.ptouch.sdk.printdemo.common.MsgHandle;
import com.obvovan.ptouch.sdk.printdemo.printprocess.BasePrint;
import com.obvovan.ptouch.sdk.printdemo.printprocess.ImagePrint;
import com.obvovan.ptouch.sdk.printdemo.printprocess.PdfPrint;
import com.renvorio.doforms.android.listeners.ScrollViewListener;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.views.CompoundGroup;
import com.renvorio.doforms.android.views.SynchronizerScrollView;
import com.renvorio.doforms.android.views.ZebraPrintView;
import com.renvorio.powereqmobile.android.R;
import com.zebra.sdk.comm.Connection;
import com.zebra.sdk.comm.ConnectionException;
import com.zebra.sdk.graphics.internal.ZebraImageAndroid;
import com.zebra.sdk.printer.ZebraPrinter;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;
import org.elrovex.core.model.FormIndex;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.activities.FormEntryActivity;
import org.raltalor.collect.android.logic.GlobalConstants;
import org.raltalor.collect.android.utilities.FileUtils;

public class FormEntryTabletActivity extends FormEntryActivity
		implements View.OnClickListener, ScrollViewListener, LocationListener {

	private static final String t;

	public Vector<CompoundGroup> compoundGroups;
    public enum PrintStatus {
        START, PRINTING, COMPLETED, NONE
    }
    public PrintStatus mPrintStatus;

    // 当前打印的页
    public int mPrintingPage;
	public FormEntryPrompt mFepForPrinting; //current fep for printing
	// 指定页的打印 初始页码
	public int mSinglePrintPage;
	public boolean mbSingleWidgetBak;

	@Override
	public void onLayout(boolean changed, int left, int top, final int right,
			int bottom) {
		// Nothing below runs unless the layout actually changed, so an unchanged re-layout never
		// starts a second print pass.
		cancelANRToasts();

		if (changed) // changed - if change the layout
		{
			// Posted rather than run inline so the widths read below are the ones from the layout
			// that has just finished.
			new Handler().post(new Runnable() {
				public void run() {
					//Ensure it will be correctly for horizontal scroll every time getting to a certain screen width
					Log.i(t, "onLayout OS version: " + Integer.valueOf(Build.VERSION.SDK));
					int currentapiVersion = Integer.valueOf(Build.VERSION.SDK);

					SynchronizerScrollView mScrollView = (SynchronizerScrollView) findViewById(R.id.horizontal_scroll_handle);
					View placeHolderView = findViewById(R.id.menu_controlling_place_holder);

					int placeHolderLen = 0;
					if (placeHolderView != null) {
						placeHolderLen = placeHolderView.getWidth();
					}

					if (mScrollView != null) {
						mScrollView.setScrollWidth(right, placeHolderLen);
					}

					if(mPrintStatus==PrintStatus.START || mPrintStatus==PrintStatus.PRINTING) {
						new AsyncTask<String, Void, Boolean>() {

							@Override
							protected Boolean doInBackground(String... params) {

								LinearLayout full_widget_container = (LinearLayout) findViewById(R.id.full_widget_container);
								Log.i(t, "doInBackground page:"+mPrintingPage+", status:"+mPrintStatus
										+", mSinglePrintPage:"+mSinglePrintPage+", child count:"+full_widget_container.getChildCount());
								// No children means the page views have not been built yet;
								// returning false skips printing, and a later layout change
								// retries.
								if(full_widget_container.getChildCount()==0) {
									Log.i(t, "doInBackground return to wait for view generated");
									return false;
								}


								Date d = new Date();

								// Polls once a second until every CompoundGroup reports bDrawn.
								// After 10000 ms it stops waiting and returns whether all were
								// drawn at that moment. With an empty compoundGroups the counts
								// match (0 == 0), so it returns true after one sleep.
								while(true) {
									//FIXME in case of complete size > compoundGroups.size(), we need to move completed items
									Log.i(t, "doInBackground item wait size:"+compoundGroups.size());

									int countComplete = 0;
									for(CompoundGroup cmpd:compoundGroups) {
										if(cmpd.bDrawn) {
											countComplete++;
										}
									}

									Log.i(t, "doInBackground item wait countComplete:"+countComplete);

									Date dd = new Date();
									//TO AVOID dead lock
									if(dd.getTime()-d.getTime()>10000) {
										Log.i(t, "doInBackground TIME OUT countComplete:"+countComplete);
									} else {
										try {
											Thread.sleep(1000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										// Only loops again while some groups are still undrawn;
										// once all are drawn it falls through to the return.
										if (compoundGroups.size()!=countComplete) {
											continue;
										}
									}

									return compoundGroups.size()==countComplete;
								}
							}

							@Override
							protected void onPostExecute(Boolean result) {
								Log.i(t, "onPostExecute result:"+result);

								if(result) {
									// Cleared before printing so the next layout pass counts only
									// groups drawn for the next page.
									compoundGroups.clear();
									printPDF();
								}
							}
						}.execute("");
					}
				}
			});
		}
	}

	/**
	 * measure(0, 0) measures with unspecified size, so the bitmap has the view's natural size. The
	 * bitmap is created blank and the view is not drawn into it. A zero width or height makes
	 * createBitmap throw, which is caught, so the result is null.
	 */
	public Bitmap loadLargeBitmapFromView(View v){
		Bitmap bitmap=null;
		try {

			Log.i(t, "loadLargeBitmapFromView:" + v.getClass().getSimpleName());

			v.measure(0, 0);
			bitmap = Bitmap.createBitmap(v.getMeasuredWidth(),
					v.getMeasuredHeight(),
					Bitmap.Config.ARGB_8888);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	/**
	 * The drawing cache is copied because it is released when caching is switched off below; a
	 * null cache falls back to a blank bitmap of the measured size.
	 */
	private Bitmap getViewBitmap(View view) {
		Bitmap bitmap = null;
		view.measure(0, 0);
		view.setDrawingCacheEnabled(true);
		view.buildDrawingCache(true);
		if (view.getDrawingCache() != null) {
			bitmap = Bitmap.createBitmap(view.getDrawingCache());
		} else {
			bitmap = loadLargeBitmapFromView(view);
		}

		view.setDrawingCacheEnabled(false);

		Log.i(t, "getViewBitmap:" + bitmap);
		return bitmap;
	}

	/**
	 * The view is laid out at its measured size before drawing, so it must have been measured
	 * first. The background is drawn before the content so the content sits on top of it.
	 */
	public static Bitmap createBitmapFromView (View view, int width, int height){
		Bitmap bitmap = null;
		try {
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

			bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			Canvas bmpCanvas = new Canvas(bitmap);

			Drawable bgDrawable = view.getBackground();
			if (bgDrawable != null) {
				bgDrawable.draw(bmpCanvas);
			}
			view.draw(bmpCanvas);
			Log.i(t, "createBitmapFromView w:"+bitmap.getWidth()+", h:"+bitmap.getHeight());
		}catch (Exception e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	/**
	 * Returns null when the view is null or no bitmap could be made; otherwise returns one file
	 * path per vertical slice.
	 */
	private String[] exportViewToBitmap(View v, String questionTitle) {
		String[] str = null;
		int targetWidth = 0;
		int targetHeight = 0;

        // bitmapImage is the full-sized image of the whole page (per page)
		Bitmap bitmapImage = null;
		if(v!=null) {
			v.setDrawingCacheEnabled(true);
			v.buildDrawingCache(true);
			if (v.getDrawingCache() != null) {
				bitmapImage = createBitmapFromView(v, 0, 0);
			} else {
				v.measure(0, 0);
				Log.i(t, "exportViewToBitmap measure: "+questionTitle+", w:"+v.getMeasuredWidth());
				if (v.getMeasuredWidth() > 0 && v.getMeasuredHeight() > 0) {
					bitmapImage = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(),
							Bitmap.Config.ARGB_8888);
					Log.i(t, "exportViewToBitmap large size "+questionTitle+", bmp:"+(bitmapImage!=null?"true":""));
				}
			}
			v.setDrawingCacheEnabled(false);
		}
		else {
			Log.i(t, "exportViewToBitmap "+questionTitle+" NULL question_container");
			return null;
		}

		if (bitmapImage == null) {
			Log.i(t, "exportViewToBitmap "+questionTitle+" NULL bitmap ");
			return null;
		}

		{
			// load printer width
			targetWidth = CommonUtils.getInstance().getPrintWidth(v.getContext());

			// scale to one page paper height
			targetHeight = (int)(targetWidth*1.4991597F);

			int[] splitHs = null;
			int splitHeight=1;
			// Only one column is ever produced here, so croppedW below is the full bitmap width.
			int splitWidth=1;
			// A ZebraPrintView prints at its own bitmap width and supplies its own slice heights
			// instead of the fixed page height.
			if(v instanceof ZebraPrintView) {
				targetWidth = bitmapImage.getWidth();
				if(CommonUtils.getInstance().isBrotherRJ_TDModel(this)
						&& mFepForPrinting.isHorizontalPrint()) {
					targetHeight = bitmapImage.getHeight();
				}

				splitHs = ((ZebraPrintView) v).getSplitHeightArray(false);
				Log.i(t, "exportViewToBitmap splitHs.size: "+(splitHs==null?"null":splitHs.length));
				if(splitHs!=null) {
					splitHeight = splitHs.length;
				}
			}

			
			Log.i(t, "exportViewToBitmap "+questionTitle+", bmp:"+bitmapImage.getWidth()+" x "+bitmapImage.getHeight()
					+", maxW:"+targetWidth+", maxH:"+targetHeight+", plitW:"+splitWidth+", plitH:"+splitHeight
					+", splitHs.size:"+(splitHs==null?"":splitHs.length));

			// One slot per vertical slice.
			str = new String[1*splitHeight];
			// if splitHeight=1, the whole image goes to one file
			if(splitHeight==1 ) {
				// pad the bitmap before rotating it for horizontal print
				if(mFepForPrinting.isHorizontalPrint()) {
					// With a paper length set, the height is padded up to the printer width; after
					// the 270 degree rotation that height becomes the printed width.
					if (!"".equals(mFepForPrinting.getPaperLength())) {
						targetHeight = ZebraPrintView.getPrinterWidth(mFepForPrinting.getPrintType());
						Log.i(t, "exportViewToBitmap rotateBitmap A2 " + targetHeight);
						if (bitmapImage.getHeight() < targetHeight) {

							Log.i(t, "exportViewToBitmap rotateBitmap A2 add spare space below " + targetHeight);
							Bitmap operBitmap = Bitmap.createBitmap(targetWidth, targetHeight, bitmapImage.getConfig());
							Canvas canvas = new Canvas(operBitmap);
							canvas.drawBitmap(bitmapImage, 0, 0, null);
							bitmapImage.recycle();
							bitmapImage = operBitmap;
							Log.i(t, "exportViewToBitmap A2 " + questionTitle + ", bmp:" + bitmapImage.getWidth() + " x " + bitmapImage.getHeight());
						}
					} else {
						Log.i(t, "exportViewToBitmap rotateBitmap A " + targetWidth);
						// Without a paper length, the image is padded to a targetWidth square so
						// the rotated image is at least targetWidth wide.
						if (bitmapImage.getHeight() < targetWidth) {
							Log.i(t, "exportViewToBitmap rotateBitmap A add spare space below " + targetWidth);
							Bitmap operBitmap = Bitmap.createBitmap(targetWidth, targetWidth, bitmapImage.getConfig());
							Canvas canvas = new Canvas(operBitmap);
							canvas.drawBitmap(bitmapImage, 0, 0, null);
							bitmapImage.recycle();
							bitmapImage = operBitmap;
						}
					}
					// If rotation yields null, the unrotated bitmap is kept and exported.
					Bitmap newBitmap = ImageUtils.rotateBitmap(bitmapImage, 270);
					if(newBitmap!=null) {
						bitmapImage.recycle();
						bitmapImage = newBitmap;
					}
				}
				String fileName = exportBitmapToFile(v, questionTitle, bitmapImage, false);
				str[0] = fileName;
				bitmapImage.recycle();
			}
			// splitHeight > 1: need partition
			else {
				// export all layout as whole bitmap first
				String bmpPath = exportBitmapToFile(v, questionTitle, bitmapImage, true);
				bitmapImage.recycle();
				Bitmap fullBitmap = CommonUtils.getInstance().decodeFile(bmpPath);
				// the whole image is no longer needed once it is loaded
				new File(bmpPath).delete();

				if (fullBitmap != null)
				{
					int i=0;

					// loop along the horizontal splitWidth for repeat group image
					for(int split_i=0; split_i<splitWidth;split_i++) {
						// The last column takes whatever width remains; every other column is
						// exactly targetWidth.
						int croppedW = fullBitmap.getWidth() - split_i*targetWidth;
						if(split_i<splitWidth-1) {
							croppedW = targetWidth;
						}
						int countH = 0;

						for(int split_j=0; split_j<splitHeight; split_j++)
						{
							int croppedH = targetHeight;

							Bitmap operBitmap = null;
							if (splitHs!=null) {
								// The slice heights are taken in order and their running sum is
								// the next top edge. The sum must not exceed the bitmap height, or
								// createBitmap throws.
								croppedH = splitHs[split_j];
								operBitmap = Bitmap.createBitmap(fullBitmap, split_i*targetWidth, countH, croppedW, croppedH, null, false);
								countH += croppedH;
								Log.i(t, "exportViewToBitmap countH:" + countH + ", croppedH:" + croppedH);
							} else {
								// the last one of partition
								if(split_j==splitHeight-1) {
									// The last fixed-height slice takes the remaining height, e.g.
									// a height of 2000 with targetHeight 863 gives slices of 863,
									// 863 and 274.
									croppedH = fullBitmap.getHeight() - split_j*targetHeight;
								}
								operBitmap = Bitmap.createBitmap(fullBitmap, split_i*targetWidth, split_j*targetHeight, croppedW, croppedH, null, false);
							}
							if(operBitmap!=null) {
								// A slice narrower than the printer width is padded on the right
								// with blank space and exported without rotation.
								if(operBitmap.getWidth()<targetWidth) {
									Bitmap operBitmap2 = Bitmap.createBitmap(targetWidth, operBitmap.getHeight(), operBitmap.getConfig());
									Canvas canvas = new Canvas(operBitmap2);
									canvas.drawBitmap(operBitmap, 0, 0, null);
									String fileName = exportBitmapToFile(v, questionTitle, operBitmap2, false);
									str[i] = fileName;
									operBitmap2.recycle();
									i++;
								}
								else {
									// pad the bitmap before rotating it for horizontal print
									if(mFepForPrinting.isHorizontalPrint()) {
										Log.i(t, "exportViewToBitmap rotateBitmap C " + targetWidth);
										if (operBitmap.getHeight() < targetWidth) {
											Log.i(t, "exportViewToBitmap rotateBitmap C add spare space below " + targetWidth);
											Bitmap operBitmap2 = Bitmap.createBitmap(targetWidth, targetWidth, operBitmap.getConfig());
											Canvas canvas = new Canvas(operBitmap2);
											canvas.drawBitmap(operBitmap, 0, 0, null);
											operBitmap.recycle();
											operBitmap = operBitmap2;
										}

										Bitmap newBitmap = ImageUtils.rotateBitmap(operBitmap, 270);
										if(newBitmap!=null) {
											operBitmap.recycle();
											operBitmap = newBitmap;
										}
									}

									String fileName = exportBitmapToFile(v, questionTitle, operBitmap, false);
									str[i] = fileName;
								}
								i++;
								operBitmap.recycle();
							}
						}
					}
					fullBitmap.recycle();
				}
			}
		}

		return str;
	}

	/**
	 * Returns the target path even when writing fails, because the exception is only logged.
	 */
	protected String exportBitmapToFile(View v, String questionTitle, Bitmap bitmap, boolean isTotalBmp) {
		// filename is deduced from original formPath

		String filename = "print";
		if(mFormPath!=null) {
			// The name is the form file name without its extension, e.g. "/forms/abc.xml" gives
			// "abc"; a null path keeps "print".
			int nameStart = mFormPath.lastIndexOf("/")+1;
			int nameEnd = mFormPath.lastIndexOf(".")+1;
			filename = mFormPath.substring(nameStart, nameEnd-1);
		}
		// filename is followed by a timestamp, e.g. <form name>20201020123122051.jpg
		String newTime = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(Long.valueOf(new Date().getTime()));
		filename += newTime;

		FileUtils.createFolder(GlobalConstants.PDF_PATH);
		filename = GlobalConstants.PDF_PATH + filename + ".jpg";

		try
		{
			// targetWidth printer width
			int targetW = CommonUtils.getInstance().getPrintWidth(v.getContext());
			if(v instanceof ZebraPrintView) {
				targetW = bitmap.getWidth();
			}
			Bitmap operBitmap;
			// A bitmap narrower than the printer width is placed at the left of a wider canvas,
			// and the rest stays white.
			if (targetW > bitmap.getWidth()) {
				// blank image with targetW
				operBitmap = Bitmap.createBitmap(targetW,
						bitmap.getHeight(), bitmap.getConfig());
				Log.i(t, "exportBitmapToFile "+questionTitle+", expand width:"+targetW);
			} else {
				operBitmap = Bitmap.createBitmap(bitmap.getWidth(),
						bitmap.getHeight(), bitmap.getConfig());
			}
			Canvas canvas = new Canvas(operBitmap);
			// Filled white first because JPEG has no alpha; transparent areas would otherwise not
			// come out white.
			canvas.drawColor(0xFFFFFFFF);
			canvas.drawBitmap(bitmap, 0, 0, null);
			if(isTotalBmp)
				v.draw(canvas);

			Log.i(t, "exportBitmapToFile "+questionTitle+", bmp:"+bitmap.getWidth()+" x "+bitmap.getHeight()+", bitmapPath:"+filename);

			FileOutputStream bitmapStream = null;
			bitmapStream  = new FileOutputStream(filename);
			operBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bitmapStream);
			bitmapStream.flush();
			bitmapStream.close();

			operBitmap.recycle();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return filename;
	}

	BasePrint myPrint;
	MsgDialog mDialog;
	MsgHandle mHandle;

	public void sendPdfToPrinter(String fileName) {
		mDialog = new MsgDialog(this);
		mHandle =  new MsgHandle(this, mDialog);
		myPrint = new PdfPrint(this, mHandle,mDialog);

		BluetoothAdapter mBtAdapter = getBluetoothAdapter();
		myPrint.setBluetoothAdapter(mBtAdapter);
		((PdfPrint)myPrint).setFiles(fileName);
		((PdfPrint)myPrint).setNumberOfCopies(mFepForPrinting.getPrintNumOfCopy());
		// Every page of the file is printed, from 1 to its page count.
		int pageTotal = ((PdfPrint)myPrint).getPdfPages(fileName);
		Log.i(t, "sendPdfToPrinter file:"+fileName+", "+pageTotal+" page(s) ");
		((PdfPrint)myPrint).setPrintPage(1, pageTotal);


		myPrint.print();
	}

	public void sendImageToPrinter(ArrayList<String> fileNames) {
		mDialog = new MsgDialog(this);
		mHandle =  new MsgHandle(this, mDialog);
		myPrint = new ImagePrint(this, mHandle, mDialog);

		BluetoothAdapter mBtAdapter = getBluetoothAdapter();
		myPrint.setBluetoothAdapter(mBtAdapter);
		((ImagePrint)myPrint).setFiles(fileNames);

		myPrint.print();

	}

	/*
	 * get bluetooth adapter
	 */
	private BluetoothAdapter getBluetoothAdapter() {

		// Null on a device without Bluetooth. If the adapter is off, the enable request is only
		// started here; this method returns at once without waiting for the user's answer.
		BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBtAdapter != null) {
			if( !mBtAdapter.isEnabled() ) {
				Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}

		return mBtAdapter;
	}

	public void startPrint(FormEntryPrompt fep) {
		mFepForPrinting = fep;
		String printPageParm = fep.getActionParam();
		compoundGroups.clear();

		// mbSingleWidget is saved here so the mode in effect before printing can be restored.
		mbSingleWidgetBak = mbSingleWidget;
		// -1 means no specific page has been found.
		mSinglePrintPage = -1;

		// The page break list is built lazily, the first time it is needed.
		if(mPageBreakList.size()==0) {
			getAllBreakPageQuestions(mFormEntryController);
		}

		boolean isAllScreenPrint = false;
		// if target print page is specified
		if (printPageParm!=null) {
			isAllScreenPrint = true;
			if(fep.getAction() == 31) {
				// find the page holding the printing trigger question
				for(int i=0; i<mPageBreakList.size()-1;i++) {
					if(fep.getIndex().compareTo(mPageBreakList.get(i))>0) {
						mSinglePrintPage = i+1;
						break;
					}
				}
			} else {
				// find target page, skipping the beginning of form
				for (int i = mPageBreakList.size()>0 && mPageBreakList.get(0).isBeginningOfFormIndex()?1:0; i < mPageBreakList.size() - 1; i++) {
					// find target action param printPage
					if (mPageBreakList.get(i).getReference().getNameLast().equals(printPageParm)) {
						// The page is the one after the break whose last reference name equals the
						// action parameter.
						mSinglePrintPage = i + 1;
						break;
					}
				}
			}
		}

		Log.i(t, "startPrint page:"  +printPageParm+ " -> mSinglePrintPage:" + mSinglePrintPage);

		//if CBH or IF print, remember mCurrentIndex
		if (mbSingleWidget) {
			// The current position is stored before jumping so it can be returned to after
			// printing.
			mCurrentIndex = mFormEntryModel.getFormIndex();
			Log.i(t, "startPrint mCurrentIndex:"+mCurrentIndex);

			if(isAllScreenPrint) {
				if(mSinglePrintPage<mPageBreakList.size()) {
					FormIndex destFI = mPageBreakList.get(mSinglePrintPage);
					mFormEntryController.jumpToIndex(destFI);
					mCurrentPage = mSinglePrintPage;
					mPrintingPage = mCurrentPage;
					mPrintStatus = PrintStatus.PRINTING;

					showDialog(23);

					// viewForm is posted so the dialog is shown before the form view is rebuilt.
					new Handler().post(new Runnable() {
						public void run() {
							viewForm();
						}
					});

					Log.i(t, "startPrint switch to FV at "+destFI.getReference());
				} else {
					Log.i(t, "startPrint out of range of page "+mSinglePrintPage);
				}
			} else { // print all screen
				// Printing every page starts from the beginning of the form and advances
				// mPrintingPage by one.
				mCurrentPage = ++mPrintingPage;

				// 1. set jump destination as begining
				mFormEntryController.jumpToIndex(FormIndex.createBeginningOfFormIndex());
				// 2. set mPrintStatus as PrintStatus.PRINTING
				mPrintStatus = PrintStatus.PRINTING;


				showDialog(23);

				new Handler().post(new Runnable() {
					public void run() {
						viewForm();
					}
				});

				Log.i(t, "startPrint switch to FV at begining of form");
			}
		} else {
			if(isAllScreenPrint) {
				mPrintStatus = PrintStatus.PRINTING;
				if(fep.getAction() == 31) {
					// For this action the page currently shown is the one printed.
					mPrintingPage = mCurrentPage;
					mSinglePrintPage = mCurrentPage;
				} else {
					mCurrentPage = mSinglePrintPage;
					mPrintingPage = mCurrentPage;
				}

				showPage(AnimationType.FADE);
			} else {
				// With no page to switch to, it prints straight away; START lets onLayout pick up
				// the later passes.
				mPrintStatus = PrintStatus.START;
				printPDF();
			}
			showDialog(23);
		}
	}
	
	/*
	 *  writes a blank h x h square to the printer.
	 *  h: the height to write.
	 */
	private void writeSpace(Connection connection, ZebraPrinter printer, int h){
		Log.i(t, "writeSpace height:"+h);
		Matrix m = new Matrix(); 
		m.setScale(1f, 1f);
		Bitmap newBitmap = Bitmap.createBitmap(h, h, Bitmap.Config.ARGB_8888);
		if (newBitmap != null) { 
			try {
				Canvas canvas = new Canvas(newBitmap); 
				canvas.drawColor(Color.WHITE); 
				printer.printImage(new ZebraImageAndroid(newBitmap), 0, 0, h, h, false);
				newBitmap.recycle();
			} catch (ConnectionException e) {
				e.printStackTrace();
			}
		}
		
	}

}
