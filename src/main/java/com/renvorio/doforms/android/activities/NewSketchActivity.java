/*
 * Hosts a drawing canvas where the user sketches over a photo, draws on a blank or default image,
 * or signs. The sketch type and paths come from intent extras. onCreate reads them, picks a layout
 * and screen orientation, builds a CanvasView, and adds a placeholder view whose first layout pass
 * sizes the canvas through setCanvasView. Toolbox buttons change the canvas mode, drawer, color,
 * thickness and sizes, and each choice is kept in SharedPreferences for the next session. Done
 * writes the canvas to a new media file via saveToSD, records a last-action entry beside it,
 * copies EXIF location tags and returns the path as the result. Clear swaps in a blank or default
 * image and rebuilds the canvas.
 */
package com.renvorio.doforms.android.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.sketch.CanvasView;
import com.renvorio.doforms.android.activities.sketch.CanvasView.Drawer;
import com.renvorio.doforms.android.activities.sketch.CanvasView.Mode;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.doforms.android.utilities.ImageUtils.BitmapInfo;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.doforms.android.views.SketchToolbox;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.widgets.ImageWidget;

/**
 * Every listener registered here works on the same fields: bitmapPath, bmInfo, canvasView and the
 * cur* tool settings. A listener can replace canvasView at any time, so code must read the field
 * rather than keep an older reference.
 */
public class NewSketchActivity extends doFormsActivity {
	private final static String logTag = NewSketchActivity.class.getSimpleName();

	public static final String KEY_INSTANCEPATH = "instance path";
	public static final String KEY_SHOW_ADVANCED_TOOLBAR = "showAdvancedToolbar"; // use basic function or advanced function for sketch activity

	public static final String TMP_S_FILE = "S_Tmp.jpg";
	public static final String TMP_D_FILE = "D_Tmp.jpg";
	/**
	 * Intent extra under which the done button returns the path of the saved sketch file.
	 */
	public static final String SKETCHING_RESULT = "sketching_result";
	/**
	 * Intent extra returned with an empty string when done is pressed on a blank canvas whose path
	 * contains UNKNOWN_FORM_ID or the backup extension, and whose type is neither image nor
	 * drawing.
	 */
	public static final String BLANK_RESULT = "blank_result";
	/**
	 * Intent extra naming the sketch type. Its value must be one of the SKETCH_TYPE_* strings
	 * below, and it picks the layout, the canvas defaults, the blank bitmap size and the frame
	 * border.
	 */
	public static final String SKETCH_TYPE = "sketch_type";
	public static final String SKETCH_TYPE_IMAGE = "sketch_type_image";
	public static final String SKETCH_TYPE_SIGNATURE = "sketch_type_signature";
	public static final String SKETCH_TYPE_DRAWING = "sketch_type_drawing";
	public static final String NO_NAME = "no_name.jpg";
	/**
	 * Optional int extra. When present, it is passed straight to setRequestedOrientation and the
	 * image-based orientation choice is skipped.
	 */
	public static final String REQUEST_ORIENTATION = "request_orientation";

	/**
	 * Boolean extra, true by default. When false, the clear button is hidden.
	 */
	public static final String SKETCH_ALLOW_CLEAR = "allow_clear";
	/**
	 * Path of an image that the clear dialog can copy back in place of the current sketch. The
	 * dialog is offered only when a file exists at this path.
	 */
	public static final String DEFAULT_IMAGE = "default_image";
	/**
	 * Marker substring in bitmapPath. When present, saveToSD keeps the path instead of asking for
	 * a new media name, and a blank signature can return BLANK_RESULT.
	 */
	public static final String UNKNOWN_FORM_ID = "UNKNOWN_FORM_ID";

	/**
	 * Stroke width that createCanvasView applies to signatures. It also overwrites curThickness.
	 */
	public static final float SIGNATURE_THICKNESS = 8;

	/**
	 * Path of the image currently shown. Clearing points it at the backup name, and
	 * onSaveInstanceState keeps it across recreation.
	 */
	private String bitmapPath = "";
	/**
	 * Holds the canvas output only between getBitmap in saveToSD and the next cleanUp, which
	 * recycles it.
	 */
	private Bitmap bitmap = null;
	private boolean showAdvancedToolbar = true;

	// Object lock for synchronization
	private Object locked = new Object();

	private CanvasView canvasView;
	/**
	 * Size, rotation, EXIF data and image type of the file at bitmapPath. It is refreshed whenever
	 * bitmapPath changes, and setCanvasView may set it to null.
	 */
	private BitmapInfo bmInfo;

	/**
	 * Name of the preference file that stores the toolbox choices. The values are ints: view ids
	 * for the tool, size and text size, a color int, and a thickness truncated to int.
	 */
	public static final String SKETCH_TOOLBOX_PREFS_NAME = "sketch toolbox pref name";
	public static final String SKETCH_TOOLBOX = "sketch toolbox";
	public static final String SKETCH_SUBTOOLBOX = "sketch subtoolbox";
	public static final String SKETCH_COLOR = "sketch color";
	public static final String SKETCH_THICKNESS = "sketch thickness";
	public static final String SKETCH_SIZE = "sketch size";
	public static final String SKETCH_TEXT_SIZE = "sketch text size";
	/**
	 * Dialog id that the clear button passes to showDialog, which lands in onCreateDialog.
	 */
	private static final int CLEAR_DIALOG = 1;
	private String sketchType;
	private String defaultImage = "";
	private SketchToolbox subToolbox;

	/**
	 * These defaults hold only until the setup*Toolbox methods load the stored preferences or a
	 * button click replaces them.
	 */
	private int curColor = Color.parseColor("#000000");
	private float curThickness = 10;
	private int curSize = 15;
	private float curFontSize = 12;
	/**
	 * Id of the main tool whose panel is shown. refreshToolbox and refreshToolboxLayout read it.
	 */
	private int curToolboxItem = R.id.pencil_toolbox_buton;

	private static int[] toolboxIds;
	private static int[] toolboxDrawables;

	static {
		// Index-parallel with toolboxDrawables: entry i of each array belongs to the same button,
		// and both hold 11 entries.
		toolboxIds = new int[] { R.id.arrow_toolbox_buton, R.id.text_toolbox_buton, R.id.pencil_toolbox_buton,
				R.id.shape_toolbox_buton, R.id.undo_toolbox_buton, R.id.redo_toolbox_buton, R.id.color_toolbox_buton, R.id.thickness_toolbox_buton,
				R.id.zoomin_toolbox_buton, R.id.zoomout_toolbox_buton, R.id.pan_toolbox_buton };

		toolboxDrawables = new int[] { R.drawable.s_arrow, R.drawable.s_text, R.drawable.s_pencil, R.drawable.s_square, R.drawable.s_undo,
				R.drawable.s_redo, R.drawable.s_color, R.drawable.s_dot, R.drawable.s_zoom_in, R.drawable.s_zoom_out, R.drawable.s_hand };
	}

	/**
	 * Size buttons in the order small, medium, large. Each icon array below uses the same order so
	 * that refreshSizeToolbox can pair entries by index.
	 */
	private static int[] sizeIds = { R.id.size_small_buton, R.id.size_medium_button, R.id.size_large_button };

	private static int[] checkmarkDrawables = { R.drawable.s_mark_s, R.drawable.s_mark_m, R.drawable.s_mark };
	private static int[] xToolDrawables = { R.drawable.s_x_s, R.drawable.s_x_m, R.drawable.s_x };
	private static int[] questionMarkDrawables = { R.drawable.s_question_s, R.drawable.s_question_m, R.drawable.s_question };
	private static int[] dentMarkDrawables = { R.drawable.s_dent_s, R.drawable.s_dent_m, R.drawable.s_dent };
	private static int[] scratchMarkDrawables = { R.drawable.s_scratch_s, R.drawable.s_scratch_m, R.drawable.s_scratch };
	private static int[] paintBrushMarkDrawables = { R.drawable.s_pb_s, R.drawable.s_pb_m, R.drawable.s_pb };

	private static int[] textsizeIds = { R.id.textsize_small_buton, R.id.textsize_medium_button, R.id.textsize_large_button };
	private static int[] textsizeDrawables = { R.drawable.s_text_small, R.drawable.s_text_m, R.drawable.s_text };

	private LinearLayout sizeToolbox = null;
	private LinearLayout colorToolbox = null;
	private LinearLayout thicknessToolbox = null;
	private LinearLayout textToolbox = null;

	private static float[] lineThicknesses;
	private static int[] lineThicknessIds;

	private static int[] colors;
	private static int[] colorIds;

	static {

		// Starting values only. setupThicknessToolbox replaces the array with density-scaled
		// values read from integer resources.
		lineThicknesses = new float[] { 1, 5, 10, 15, 20, 25 };

		// Index-parallel with lineThicknesses. Index 1 is the default thickness used by
		// setupThicknessToolbox and setDefaultToolbox.
		lineThicknessIds = new int[] { R.id.hairline_line_buton, R.id.very_small_buton, R.id.small_buton, R.id.medium_button, R.id.large_button,
				R.id.very_large_button };

		// Index-parallel with colorIds. Index 6 is black, the default color used by
		// setupColorToolbox and setDefaultToolbox.
		colors = new int[] { Color.parseColor("#FF0000"), Color.parseColor("#FFFF00"), Color.parseColor("#00FF00"), Color.parseColor("#00FFFF"), Color.parseColor("#0000FF"),
				Color.parseColor("#FF00FF"), Color.parseColor("#000000"), Color.parseColor("#FFFFFF") };

		colorIds = new int[] { R.id.color_1_buton, R.id.color_2_buton, R.id.color_3_buton, R.id.color_4_buton, R.id.color_5_buton, R.id.color_6_buton,
				R.id.color_7_buton, R.id.color_8_buton };

	}

	/**
	 * Maps image file names to action strings and is read from and written to the
	 * ImageWidgetLastAction file in the image directory. It stays null when that file is missing
	 * or unreadable, and then saveToSD skips the update.
	 */
	private HashMap<String, String> lastActions;

	/**
	 * Options of the clear dialog, built once on first use. The item handler matches them by
	 * comparing against the same resource strings.
	 */
	List<String> menuItems = null;
	/**
	 * Shared gate for the placeholder views added by canvasViewSizeChanged. Whichever placeholder
	 * lays out first after the flag is set uses it to size the canvas once and clears it.
	 */
	boolean runOnce = true;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When true, setupToolbox is skipped. That happens for signatures, which use the layout
		// without a toolbox, and when there is no intent.
		boolean isOldVersion = false;

		Intent intent = getIntent();

		boolean allowClear = true;
		if (intent != null) {

			// The launch path is read from the extra "instancepath", while saved state uses
			// KEY_INSTANCEPATH ("instance path").
			bitmapPath = intent.getStringExtra("instancepath");
			Log.i(logTag, "onCreate - bitmapPath: " + bitmapPath);
			allowClear = intent.getBooleanExtra(NewSketchActivity.SKETCH_ALLOW_CLEAR, true);

			// Loads the last-action map from the directory of the incoming image, so saveToSD can
			// later add an entry for the new file.
			openLastActions(bitmapPath);
			
			
			// bmInfo has to be read before changeSpecOrientation, because the orientation is
			// chosen from the image's width, height and rotation.
			bmInfo = ImageUtils.getBitmapInfo(bitmapPath);
			if (intent.hasExtra(NewSketchActivity.DEFAULT_IMAGE))
				defaultImage = intent.getStringExtra(NewSketchActivity.DEFAULT_IMAGE);

			sketchType = intent.getStringExtra(NewSketchActivity.SKETCH_TYPE);

			if (intent.hasExtra(NewSketchActivity.KEY_SHOW_ADVANCED_TOOLBAR))
				showAdvancedToolbar = intent.getBooleanExtra(NewSketchActivity.KEY_SHOW_ADVANCED_TOOLBAR, true);

			// sketchType must be present here; without it, equals throws NullPointerException.
			if (sketchType.equals(SKETCH_TYPE_SIGNATURE)) {
				isOldVersion = true;
				CommonUtils.getInstance().setdoFormsContentView(this, R.layout.new_sketch_layout_without_toolbox);
				CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.signature));
			} else {
				// Drawing and every other non-signature type choose the same layouts: the advanced
				// toolbox layout when showAdvancedToolbar is set, otherwise the basic one.
				if (sketchType.equals(SKETCH_TYPE_DRAWING)) {
					if (showAdvancedToolbar)
						CommonUtils.getInstance().setdoFormsContentView(this, R.layout.new_sketch_layout2);
					else
						CommonUtils.getInstance().setdoFormsContentView(this, R.layout.new_sketch_layout);
					CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.sketch));
				} else {
					if (showAdvancedToolbar)
						CommonUtils.getInstance().setdoFormsContentView(this, R.layout.new_sketch_layout2);
					else
						CommonUtils.getInstance().setdoFormsContentView(this, R.layout.new_sketch_layout);
					CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.sketch));
				}
			}
		} else {
			isOldVersion = true;
		}
		Log.i(logTag, "onCreate - bmInfo:" + bmInfo);
		// If REQUEST_ORIENTATION is given it wins; otherwise the orientation follows bmInfo read
		// above.
		changeSpecOrientation();

		if (savedInstanceState != null) {
			// After recreation, the saved path replaces the intent path, so a bitmap cleared
			// before rotation stays in use. bmInfo and the orientation above still come from the
			// intent path.
			bitmapPath = savedInstanceState.getString(NewSketchActivity.KEY_INSTANCEPATH);
		}

		// The canvas is created unsized. Its size is set later, when the placeholder added by
		// canvasViewSizeChanged first lays out. It has to exist before setupToolbox, whose setup
		// methods call it directly.
		canvasView = createCanvasView();

		final FrameLayout previewLayout = (FrameLayout) findViewById(R.id.preview);

		final FrameLayout canvasContainer = (FrameLayout) findViewById(R.id.sketch_container);

		canvasContainer.addView(canvasView);

		canvasViewSizeChanged(previewLayout);
		if (!isOldVersion)
			setupToolbox();

		// The buttons are final locals so that each listener can disable all three.
		final Button doneButton = (Button) findViewById(R.id.doneButton);
		final Button cancelButton = (Button) findViewById(R.id.cancelButton);
		final Button clearButton = (Button) findViewById(R.id.clearButton);

		// Cancel finishes without calling setResult, so the caller receives RESULT_CANCELED.
		// Removing the listeners first means a second tap cannot start another action while the
		// activity closes.
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				synchronized (locked) {
					doneButton.setOnClickListener(null);
					cancelButton.setOnClickListener(null);
					clearButton.setOnClickListener(null);
					doneButton.setEnabled(false);
					cancelButton.setEnabled(false);
					clearButton.setEnabled(false);
					cleanUp();
					finish();
				}
			}
		});

		if (!allowClear)
			clearButton.setVisibility(View.GONE);

		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				synchronized (locked) {
					doneButton.setEnabled(false);
					cancelButton.setEnabled(false);
					clearButton.setEnabled(false);
					// The backup name is built from the path with the backup extension stripped.
					// It is therefore the same whether bitmapPath is currently the original or the
					// backup.
					String outFile = bitmapPath;
					if (canvasView != null) {

						outFile = ImageWidget.getBackupImageName(bitmapPath.replace(ImageWidget.IMAGE_BACKUP_EXT, ""));

						final FrameLayout canvasContainer = (FrameLayout) findViewById(R.id.sketch_container);

						if (sketchType.equals(SKETCH_TYPE_DRAWING) || sketchType.equals(SKETCH_TYPE_SIGNATURE)) {
							// When a default image exists, the choice between it and a blank image
							// is left to the dialog. The buttons are re-enabled at once because
							// nothing else happens here.
							if (new File(defaultImage).exists()) {
								showDialog(CLEAR_DIALOG);

								doneButton.setEnabled(true);
								cancelButton.setEnabled(true);
								clearButton.setEnabled(true);
								return;
							}

							FrameLayout previewLayout = (FrameLayout) findViewById(R.id.preview);

							// The usable canvas area is the preview size minus its padding. For
							// example, a 1080x1200 preview with 20 px padding on each side gives
							// 1040x1160.
							int canvasWidth = previewLayout.getWidth() - previewLayout.getPaddingLeft() - previewLayout.getPaddingRight();
							int canvasHeight = previewLayout.getHeight() - previewLayout.getPaddingTop() - previewLayout.getPaddingBottom();

							// Only the JPEG written to outFile matters here, so the returned
							// bitmap is recycled at once. A null return means createBlankBitmap
							// has already shown an error and called finish.
							Bitmap tmp = createBlankBitmap(outFile, canvasWidth, canvasHeight);
							if (tmp != null)
								tmp.recycle();
							else
								Log.e(logTag, "clearButton onClick : cannot create blank image !");
						} else {
							// For photos, when no file exists at the backup name, ImageWidget is
							// asked to create one from the current path, and the canvas is then
							// rebuilt from the backup name.
							if (!new File(outFile).exists())
								ImageWidget.createBackupImage(bitmapPath);
						}

						// Changing the path, bmInfo and the canvas view together keeps them in
						// step. canvasViewSizeChanged sets runOnce again, so the new canvas is
						// sized on the next layout pass.
						bitmapPath = outFile;

						bmInfo = ImageUtils.getBitmapInfo(bitmapPath);
						canvasContainer.removeView(canvasView);
						cleanUp();
						canvasView = createCanvasView();
						canvasContainer.addView(canvasView);

						final FrameLayout previewLayout = (FrameLayout) findViewById(R.id.preview);
						canvasViewSizeChanged(previewLayout);

					}
					// Signatures have no toolbox, so only the other types are reset to the default
					// tool, size, color and thickness.
					if (!sketchType.equals(SKETCH_TYPE_SIGNATURE))
						setDefaultToolbox();

					// The buttons come back after 500 ms, which blocks repeated taps while the new
					// canvas lays out.
					v.postDelayed(new Runnable() {

						@Override
						public void run() {
							doneButton.setEnabled(true);
							cancelButton.setEnabled(true);
							clearButton.setEnabled(true);
						}
					}, 500);
				}
			}
		});

		doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				synchronized (locked) {
					doneButton.setOnClickListener(null);
					cancelButton.setOnClickListener(null);
					clearButton.setOnClickListener(null);
					doneButton.setEnabled(false);
					cancelButton.setEnabled(false);
					clearButton.setEnabled(false);

					Log.i(logTag, "onClick bitmapPath:" + bitmapPath);
					// A blank canvas returns BLANK_RESULT instead of a file only when the type is
					// neither image nor drawing and the path contains UNKNOWN_FORM_ID or the
					// backup extension. Every other case saves.
					if (canvasView != null && canvasView.isBlank() && !sketchType.equals(SKETCH_TYPE_IMAGE) && !sketchType.equals(SKETCH_TYPE_DRAWING)
							&& (bitmapPath.contains(UNKNOWN_FORM_ID) || bitmapPath.contains(ImageWidget.IMAGE_BACKUP_EXT))) {
						Intent intent = new Intent();
						intent.putExtra(NewSketchActivity.BLANK_RESULT, "");
						setResult(RESULT_OK, intent);
						cleanUp();
						finish();
					} else {

						// For photos, a backup copy is made from the current path when no file
						// exists at the backup name yet. Drawings and signatures skip this step.
						String outFile = ImageWidget.getBackupImageName(bitmapPath.replace(ImageWidget.IMAGE_BACKUP_EXT, ""));
						if (!new File(outFile).exists()
								&& (!sketchType.equals(SKETCH_TYPE_DRAWING) && !sketchType.equals(SKETCH_TYPE_SIGNATURE)))
							ImageWidget.createBackupImage(bitmapPath);

						// When the view is zoomed away from its fitting scale, the canvas must be
						// zoomed back before saving. A snapshot of the preview is shown over a
						// progress view so that the zoom reset is not seen.
						if (canvasView != null && canvasView.zoomFactor != canvasView.scaleFactor) {

							findViewById(R.id.saving_progress).setVisibility(View.VISIBLE);
							FrameLayout previewLayout = (FrameLayout) findViewById(R.id.preview);
							// Turning the drawing cache off and on again drops any older cached
							// bitmap, so getDrawingCache captures the current view.
							previewLayout.setDrawingCacheEnabled(false);
							previewLayout.setDrawingCacheEnabled(true);
							Bitmap bmp = previewLayout.getDrawingCache();
							Log.i(logTag, "onClick bmp:" + bmp + (bmp != null ? ", " + bmp.getWidth() + "x" + bmp.getHeight() : ""));
							if (bmp != null) {
								View savingImageView = findViewById(R.id.saving_image);
								savingImageView.getLayoutParams().width = bmp.getWidth();
								savingImageView.getLayoutParams().height = bmp.getHeight();
								savingImageView.setBackground(new BitmapDrawable(bmp));
							}
							// The save does not run here. It is stored in canvasView.runSaveToDisk
							// for the canvas to run after zooming back.
							canvasView.zoom(canvasView.scaleFactor);
							
							canvasView.runSaveToDisk = new Runnable(){
								@Override
								public void run() {
									Log.i(logTag, "onClick in thread saveToSD:" + bitmapPath);
									saveToSD(bitmapPath);
								}
							};
							
						} else
							saveToSD(bitmapPath);
					}
				}
			}
		});

	}

	/**
	 * Reads a serialized HashMap<String, String> from the ImageWidgetLastAction file in the parent
	 * directory of filename. Any failure is printed and leaves lastActions unchanged.
	 */
	private void openLastActions(String filename){
		File file = new File(filename);
		File dir = file.getParentFile();
		
		if(dir != null && dir.exists() && dir.isDirectory()){
			
			File temp = new File(dir, "ImageWidgetLastAction");
			if(temp.exists() && temp.isFile()){
				try{
					ObjectInputStream ois = new ObjectInputStream(new FileInputStream(temp)) {
						@Override
						protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							String name = desc.getName();
							if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name))
								throw new InvalidClassException(name, "Unexpected class in last action file");
							return super.resolveClass(desc);
						}
					};
					// The cast is unchecked, so the map's keys and values are typed only by the
					// resolveClass filter above.
					lastActions = (HashMap<String, String>) ois.readObject();
					ois.close();					
				}catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				catch (StreamCorruptedException e) {
					e.printStackTrace();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
				catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
		else
			Log.w(logTag, "Invalid directory!");
	}
	
	/**
	 * Recycles the working bitmap and clears the field. The finally block clears it even if
	 * recycle throws, so calling this twice is harmless.
	 */
	private void cleanUp() {
		try {
			if (bitmap != null) {
				bitmap.recycle();
			}
		} finally {
			bitmap = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		// Keeps the current path, which may be the backup chosen by clear, so that recreation
		// reloads the same image.
		out.putString(NewSketchActivity.KEY_INSTANCEPATH, bitmapPath);
	}

	/**
	 * Only MEDIA_MOUNTED counts as available. Every other state shows a toast and returns false.
	 */
	private boolean isStorageAvailable() {
		String state = Environment.getExternalStorageState();

		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(this, R.string.sd_card_is_not_available, Toast.LENGTH_SHORT).show();
			return false;
		} else
			return true;
	}

	@SuppressWarnings("unchecked")
	private void saveToSD(String path) {
		if (!isStorageAvailable())
			return;

		try {
			Log.d(logTag, "saveToSD: filePath : " + path);

			if (canvasView != null) {

				// The target is the path without the backup extension. Unless the path contains
				// UNKNOWN_FORM_ID, CommonUtils supplies a new media name using the prefix "D" for
				// drawings, "P" for photos and "S" for anything else.
				String filePath = path.replace(ImageWidget.IMAGE_BACKUP_EXT, "");
				if (!path.contains(UNKNOWN_FORM_ID))
					filePath = CommonUtils.getInstance().getNewMediaName(this, filePath, (sketchType.equals(SKETCH_TYPE_DRAWING) ? "D" : (sketchType.equals(SKETCH_TYPE_IMAGE) ? "P" : "S")));
				bitmap = canvasView.getBitmap();

				// saveBitmap turns FileNotFoundException into a RuntimeException, which the outer
				// catch turns into the save error toast.
				boolean saved = saveBitmap(filePath, bitmap);

				Intent intent = new Intent();
				intent.putExtra(SKETCHING_RESULT, filePath);
				// The result is set from filePath whatever saveBitmap returned. The last-action
				// update below runs only when it returned true.
				setResult(RESULT_OK, intent);

				cleanUp();
				if (saved && lastActions != null) {
					// The action is derived from the entry recorded for the source file's name:
					// CAPTURE becomes CAPTURE_SKETCH, SELECT becomes SELECT_SKETCH, and anything
					// else, including no entry, becomes SKETCH.
					String action = "SKETCH";
					String backupFile = new File(path).getName();
					
					String lastAction = lastActions.get(backupFile);					
					
					if ("CAPTURE".equals(lastAction))
						action = "CAPTURE_SKETCH";
					else if ("SELECT".equals(lastAction))
						action = "SELECT_SKETCH";
					
					Log.d(logTag, "Last Action : " + action);
					
					File file = new File(filePath);					
					// The new file is recorded under its own name, and the whole map is written
					// back to the ImageWidgetLastAction file in the new file's directory.
					lastActions.put(file.getName(), action);

					try {

						FileOutputStream fos = new FileOutputStream(new File(file.getParentFile(), "ImageWidgetLastAction"));
						ObjectOutputStream oos = new ObjectOutputStream(fos);
						oos.writeObject(lastActions);
						oos.close();
						Log.d(logTag, "Save object successful!");
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}

				if (bmInfo != null && bmInfo.exif != null) {
					try {
						Log.i(logTag, "saveToSD - set location data :" + filePath);
						ExifInterface srcEF = bmInfo.exif;
						ExifInterface dstEF = new ExifInterface(filePath);

						dstEF.setAttribute(ExifInterface.TAG_GPS_LATITUDE, srcEF.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
						dstEF.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, srcEF.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));

						dstEF.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, srcEF.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
						dstEF.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, srcEF.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));

						dstEF.setAttribute(ExifInterface.TAG_DATETIME, srcEF.getAttribute(ExifInterface.TAG_DATETIME));
						dstEF.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, srcEF.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
						dstEF.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, srcEF.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));

						dstEF.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, srcEF.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
						dstEF.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, srcEF.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));

						dstEF.setAttribute(ExifInterface.TAG_ARTIST, srcEF.getAttribute(ExifInterface.TAG_ARTIST));
						dstEF.setAttribute(ExifInterface.TAG_COPYRIGHT, srcEF.getAttribute(ExifInterface.TAG_COPYRIGHT));

						dstEF.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, srcEF.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
						dstEF.setAttribute("GPSHPositioningError", srcEF.getAttribute("GPSHPositioningError"));

						dstEF.saveAttributes();

						Log.i(logTag, "saveToSD - set location data :" + dstEF.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.save_image_error), Toast.LENGTH_LONG).show();

		} catch (OutOfMemoryError ooe) {
			ooe.printStackTrace();
			Toast.makeText(this, getString(R.string.save_error_out_of_memory), Toast.LENGTH_LONG).show();
		}
		finish();
	}

	/**
	 * Delegates to the canvas. The checked FileNotFoundException is wrapped so that saveToSD's
	 * general handler reports it.
	 */
	private boolean saveBitmap(String path, Bitmap bitmap) {
		try {
			return canvasView.saveBitmap(path, bitmap);
		} catch (FileNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		Log.i(logTag, "onRetainNonConfigurationInstance");
		return null;
	}

	/**
	 * A border is drawn only for the photo sketch type.
	 */
	public boolean isDrawBorder() {
		return sketchType.equals(SKETCH_TYPE_IMAGE);
	}

	/**
	 * Writes a white JPEG at quality 100 to path and returns the bitmap, or returns null after a
	 * toast and finish. A drawing is the canvas minus 10 px on each axis. A signature is the
	 * canvas minus 20 px and then trimmed to a 3:1 width-to-height ratio. Any other type leaves
	 * both sizes at 0, and then Bitmap.createBitmap throws IllegalArgumentException, which leads
	 * to the error path.
	 */
	public Bitmap createBlankBitmap(String path, int canvasWidth, int canvasHeight) {

		Bitmap tmp = null;

		try {
			int bmWidth = 0;
			int bmHeight = 0;

			if (sketchType.equals(SKETCH_TYPE_DRAWING)) {
				bmWidth = canvasWidth - 10;
				bmHeight = canvasHeight - 10;

			} else if (sketchType.equals(SKETCH_TYPE_SIGNATURE)) {

				// Example: a 1000x500 canvas gives 980x480. Since 980 is not more than 1440, the
				// height becomes 980/3 = 326. A 1000x200 canvas gives 980x180, and since 980 > 540
				// the width becomes 540.
				bmWidth = canvasWidth - 20;
				bmHeight = canvasHeight - 20;

				// keep ratio of signature
				if (bmWidth > (bmHeight * 3)) {
					bmWidth = bmHeight * 3;
				} else
					bmHeight = bmWidth / 3;
			}

			tmp = Bitmap.createBitmap(bmWidth, bmHeight, Bitmap.Config.ARGB_8888);
			tmp.eraseColor(Color.WHITE);

			if (tmp != null) {
				FileOutputStream fos = new FileOutputStream(path);
				tmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.close();
			}

		} catch (OutOfMemoryError ooe) {
			ooe.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error_out_of_memory), Toast.LENGTH_LONG).show();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error), Toast.LENGTH_LONG).show();
			finish();
		}

		return tmp;
	}

	/**
	 * Loads the bitmap the canvas starts from, given the canvas size. An existing file is decoded
	 * in full; otherwise an approximate bitmap or a blank bitmap is built. The result is then
	 * rotated by the EXIF rotation. It returns null when storage is unavailable or loading fails,
	 * and in the failure case a toast has been shown and finish called.
	 */
	public final Bitmap getSavedBitmap(int canvasWidth, int canvasHeight) {
		if (!isStorageAvailable())
			return null;

		BitmapInfo OldBMInfo = ImageUtils.getBitmapInfo(bitmapPath);
		// The canvas size is swapped when the image and the canvas differ in orientation, which
		// shows as a negative product of their width-minus-height values. Example: an 800x600
		// image gives 200, a 500x900 canvas gives -400, and the product is negative, so the canvas
		// becomes 900x500. Signatures are never swapped.
		if ((OldBMInfo.width - OldBMInfo.height) * (canvasWidth - canvasHeight) < 0 && !SKETCH_TYPE_SIGNATURE.equalsIgnoreCase(sketchType)) {
			int temp = canvasWidth;
			canvasWidth = canvasHeight;
			canvasHeight = temp;
		}
		Bitmap tmp = null;

		try {
			Log.i(logTag, "getSavedBitmap bitmapPath :" + bitmapPath);

			if (new File(bitmapPath).exists())
				tmp = BitmapFactory.decodeFile(bitmapPath);
			else {
				if (!bitmapPath.contains(UNKNOWN_FORM_ID)) {
					// Without a file on disk, a known form gets a bitmap that ImageUtils builds
					// from the stored info at the canvas size. An unknown form ends up with a
					// blank bitmap written to bitmapPath.
					tmp = ImageUtils.createApproximateBitmap(OldBMInfo, canvasWidth, canvasHeight);
				} else {
					if (new File(bitmapPath).exists())
						tmp = ImageUtils.createApproximateBitmap(OldBMInfo, canvasWidth, canvasHeight);
					else
						tmp = createBlankBitmap(bitmapPath, canvasWidth, canvasHeight);
					if (tmp == null) {
						Log.e(logTag, "getSavedBitmap bitmap = null !");
						Toast.makeText(this, getString(R.string.sketch_error), Toast.LENGTH_LONG).show();
						finish();
					}
				}
			}			
			
			// Rotation only applies when it is non-zero. The source is recycled only when
			// rotateBitmap returned a different bitmap, so a bitmap still in use is never
			// recycled.
			if(tmp != null && OldBMInfo.rotation != 0){
				Bitmap rotatedBitmap = ImageWidget.rotateBitmap(tmp, OldBMInfo.rotation);
				if(rotatedBitmap != tmp){
					tmp.recycle();
					tmp = rotatedBitmap;
				}
			}

		} catch (OutOfMemoryError ooe) {
			ooe.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error_out_of_memory), Toast.LENGTH_LONG).show();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.sketch_error), Toast.LENGTH_LONG).show();
			finish();
		}

		// if bitmap more 100Mb
		if (tmp != null && tmp.getByteCount() > 1024 * 1024 * 100) {
			// Above 100 MiB (104,857,600 bytes), when the canvas needs scaling, the scroll view is
			// switched to a software layer.
			if (canvasView.isNeedScale()) {
				ScrollView scrollView = (ScrollView) findViewById(R.id.sketch_scrollview);
				scrollView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				Log.i(logTag, "getSavedBitmap setLayerType LAYER_TYPE_SOFTWARE due to getByteCount(Mb):" + tmp.getByteCount() / 1024 / 1024);
			}
		}
		return tmp;
	}

	/**
	 * Decodes bitmapPath through CommonUtils with no size hint. On failure it shows the save error
	 * toast, calls finish and returns null.
	 */
	public final Bitmap getSavedBitmap() {
		if (!isStorageAvailable())
			return null;

		Bitmap tmp = null;

		try {
			tmp = CommonUtils.getInstance().decodeFile(bitmapPath);
		} catch (OutOfMemoryError ooe) {
			ooe.printStackTrace();
			Toast.makeText(this, getString(R.string.save_error_out_of_memory), Toast.LENGTH_LONG).show();
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, getString(R.string.save_image_error), Toast.LENGTH_LONG).show();
			finish();
		}

		return tmp;
	}

	@Override
	protected void onDestroy() {
		Log.i(logTag, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {

		Log.i(logTag, "onResume");
		FrameLayout previewLayout = (FrameLayout) findViewById(R.id.preview);
		// Measuring with 0, 0 means MeasureSpec.UNSPECIFIED, so this gives the preview's natural
		// size. The result is only logged.
		previewLayout.measure(0, 0);
		int canvasWidth = previewLayout.getMeasuredWidth() - previewLayout.getPaddingLeft() - previewLayout.getPaddingRight();
		int canvasHeight = previewLayout.getMeasuredHeight() - previewLayout.getPaddingTop() - previewLayout.getPaddingBottom();

		Log.i(logTag, "onResume: width " + canvasWidth + " height " + canvasHeight);
		super.onResume();
	}

	/**
	 * Requests the screen orientation, with this order of precedence: an explicit
	 * REQUEST_ORIENTATION extra wins; without image info the screen is portrait; otherwise the
	 * image's orientation is used, except for signatures that fit the screen.
	 */
	private void changeSpecOrientation() {

		int diff = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;

		if (getIntent().hasExtra(NewSketchActivity.REQUEST_ORIENTATION)) {
			setRequestedOrientation(getIntent().getIntExtra(NewSketchActivity.REQUEST_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
			return;
		}

		int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		if (bmInfo != null) {
			// Landscape is kept only for images that are wider than tall and not rotated 90 or 270
			// degrees. Example: 1200x800 at rotation 0 stays landscape, while the same image at
			// rotation 90 becomes portrait.
			if (bmInfo.width <= bmInfo.height || bmInfo.rotation == 90 || bmInfo.rotation == 270)
				diff = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

			if (NewSketchActivity.SKETCH_TYPE_SIGNATURE.equals(sketchType)) {

				DisplayMetrics displayMetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

				// a signature only follows the image orientation when it does not fit the screen
				int minSize = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels + 50);
				// Example: on a 720x1280 display the limit is min(720, 1330) = 720, so a 900-wide
				// signature follows the image orientation and a 600-wide one stays portrait.
				if (bmInfo.width > minSize) {
					orientation = diff;
				}
			} else {
				orientation = diff;
			}

		}

		setRequestedOrientation(orientation);
	}

	@Override
	protected void onPause() {
		Log.i(logTag, "onPause");
		super.onPause();

	}

	public String getSketchType() {
		return sketchType;
	}

	/**
	 * Builds the clear dialog, which lets the user copy the default image in or write a blank
	 * image, then rebuilds the canvas and resets the toolbox. The dialog is shown here and also
	 * returned to the framework.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Log.i(logTag, "onCreateDialog id:" + id);
		switch (id) {
			case CLEAR_DIALOG:
				// The list is built once and kept, so later dialogs reuse the same two strings.
				if (menuItems == null) {
					menuItems = new ArrayList<String>();
					menuItems.add(getString(R.string.clear_default_image));
					menuItems.add(getString(R.string.clear_blank_image));
				}
				final ArrayAdapter<String> itemAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menuItems);

				final Dialog menuDialog = new Dialog(this, android.R.style.Theme_Dialog);
				menuDialog.setContentView(R.layout.custom_popup_menu_dialog);
				menuDialog.setTitle(getString(R.string.clear));
				menuDialog.setCancelable(true);
				menuDialog.setCanceledOnTouchOutside(true);
				menuDialog.show();

				final ListView lv = (ListView) menuDialog.findViewById(R.id.dialoglist);

				lv.setAdapter(itemAdapter);
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg) {
						try {
							menuDialog.dismiss();
							String selectedItem = menuItems.get(position);
							if (selectedItem != null) {
								String outFile = bitmapPath;
								// Both options write to the backup name of the current path,
								// leaving the file at the original name unchanged.
								outFile = ImageWidget.getBackupImageName(bitmapPath.replace(ImageWidget.IMAGE_BACKUP_EXT, ""));
								final FrameLayout canvasContainer = (FrameLayout) findViewById(R.id.sketch_container);

								File file = new File(defaultImage);
								if (selectedItem.equals(getResources().getString(R.string.clear_default_image))) {
									// If the copy fails, the method returns and the canvas and
									// toolbox stay as they were.
									if (!FileUtils.copyFile(file, new File(outFile))) {
										Log.e(logTag, "Failed to copy " + file.getAbsolutePath() + " --> " + outFile);
										return;
									} else {
										Log.i(logTag, "Success to copy " + file.getAbsolutePath() + " --> " + outFile);
										bitmapPath = outFile;

										bmInfo = ImageUtils.getBitmapInfo(bitmapPath);
										if (bmInfo != null) {
											int diff = 0;
											// Landscape is requested only when the copied image is
											// wider than tall and not rotated 90 or 270 degrees.
											// Anything else gets portrait.
											if (bmInfo.width > bmInfo.height && (bmInfo.rotation != 90 && bmInfo.rotation != 270))
												diff = 0;
											else
												diff = 1;

											setRequestedOrientation(diff == 0 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
													: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
										}
										canvasContainer.removeView(canvasView);
										cleanUp();
										canvasView = createCanvasView();
										canvasContainer.addView(canvasView);

										final FrameLayout previewLayout = (FrameLayout) findViewById(R.id.preview);
										canvasViewSizeChanged(previewLayout);
									}
								} else if (selectedItem.equals(getResources().getString(R.string.clear_blank_image))) {

									// The blank size is taken from the sketch container, unlike
									// the clear button, which measures the preview.
									int canvasWidth = canvasContainer.getWidth() - canvasContainer.getPaddingLeft() - canvasContainer.getPaddingRight();
									int canvasHeight = canvasContainer.getHeight() - canvasContainer.getPaddingTop() - canvasContainer.getPaddingBottom();

									Bitmap tmp = createBlankBitmap(outFile, canvasWidth, canvasHeight);
									if (tmp != null)
										tmp.recycle();
									else {
										Log.e(logTag, "clearButton onClick : cannot create blank image !");
										return;
									}

									bitmapPath = outFile;

									bmInfo = ImageUtils.getBitmapInfo(bitmapPath);

									canvasContainer.removeView(canvasView);
									cleanUp();
									canvasView = createCanvasView();
									canvasContainer.addView(canvasView);

									final FrameLayout previewLayout = (FrameLayout) findViewById(R.id.preview);
									canvasViewSizeChanged(previewLayout);
								}

							}
							// Runs after either option succeeds. Early returns skip it, and any
							// exception is only logged.
							setDefaultToolbox();
						} catch (Exception ex) {
							Log.e(logTag, ex.toString());
						}
					}
				});
				return menuDialog;
			default:
				return null;

		}

	}

	/**
	 * Builds a centered, wrap-content canvas for the current bmInfo and sketch type. Photos draw
	 * with a black pen at the canvas's own width. Signatures use SIGNATURE_THICKNESS. Drawings and
	 * other types use curColor and curThickness.
	 */
	private CanvasView createCanvasView() {
		CanvasView tmpView = new CanvasView(this);
		tmpView.setBmInfo(bmInfo);
		if (sketchType.equals(SKETCH_TYPE_IMAGE)) {
			tmpView.setDrawer(CanvasView.Drawer.PEN);
			tmpView.setPaintStrokeColor(Color.BLACK);
		} else if (sketchType.equals(SKETCH_TYPE_SIGNATURE)) {
			tmpView.setDrawer(CanvasView.Drawer.PEN);
			curThickness = SIGNATURE_THICKNESS;
			tmpView.setPaintStrokeWidth(curThickness);
		} else {
			tmpView.setDrawer(CanvasView.Drawer.PEN);
			tmpView.setPaintStrokeColor(curColor);
			tmpView.setPaintStrokeWidth(curThickness);
		}

		FrameLayout.LayoutParams canvasParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		canvasParams.gravity = Gravity.CENTER;
		tmpView.setLayoutParams(canvasParams);
		return tmpView;
	}

	/**
	 * Sizes the canvas for the available area canvasWidth by canvasHeight and decides whether the
	 * image is scaled. It then redraws the frame border. It may set bmInfo to null when the info
	 * has no image type.
	 */
	private void setCanvasView(int canvasWidth, int canvasHeight) {
		Log.i(logTag, "drawCanvas: width " + canvasWidth + " height " + canvasHeight);
		if (bmInfo != null)
			Log.i(logTag, "drawCanvas: bmInfo.width " + bmInfo.width + " bmInfo.height " + bmInfo.height);

		String sketchType = getIntent().getStringExtra(NewSketchActivity.SKETCH_TYPE);

		// A photo that fits within the canvas on both axes is not scaled, and the canvas surface
		// takes the photo's own size.
		if (NewSketchActivity.SKETCH_TYPE_IMAGE.equals(sketchType) && bmInfo != null && !StringUtils.isNullOrEmpty(bmInfo.imageType)) {
			int bitmapWidth = bmInfo.width;
			int bitmapHeight = bmInfo.height;

			if (bitmapWidth <= canvasWidth && bitmapHeight <= canvasHeight) {
				Log.d(logTag, "Bitmap size is smaller than screen size, don't scale image, resize surface!");
				canvasView.setNeedScale(false);
				canvasView.setBitmap(null, bitmapWidth, bitmapHeight);
				drawFrameBorder(sketchType);
				return;
			}
		}
		
		// A drawing is scaled to the full canvas when it is larger on either axis, or smaller than
		// 90% on both. Example: on a 1000x800 canvas, 850x700 is under 900x720, so it is scaled;
		// 950x700 is neither, so it falls through unscaled.
		if ("sketch_type_drawing".equalsIgnoreCase(sketchType) && (bmInfo != null && !StringUtils.isNullOrEmpty(bmInfo.imageType))) {
			if (bmInfo.width > canvasWidth || bmInfo.height > canvasHeight) {
				Log.d(logTag, "drawCanvas Bitmap size is larger than screen size");
				canvasView.setNeedScale(true);
				canvasView.setBitmap(null, canvasWidth, canvasHeight);
				drawFrameBorder(sketchType);
				return;
			}
			else if(bmInfo.width < (int) (canvasWidth*0.9f) && bmInfo.height < (int) (canvasHeight*0.9f) )
			{
				Log.d(logTag, "setCanvasView Bitmap size is smaller than 90% screen size");
				canvasView.setNeedScale(true);
				canvasView.setBitmap(null, canvasWidth, canvasHeight);
				drawFrameBorder(sketchType);
				return;
			}

		}
		
		
		if (bmInfo != null && !StringUtils.isNullOrEmpty(bmInfo.imageType) && NewSketchActivity.SKETCH_TYPE_IMAGE.equals(sketchType))
			canvasView.setNeedScale(true);
		else {
			// Info without an image type is discarded here, so the canvas is set up with no source
			// image information.
			if (bmInfo != null && StringUtils.isNullOrEmpty(bmInfo.imageType))
				bmInfo = null;

			canvasView.setNeedScale(false);
		}

		canvasView.setBitmap(null, canvasWidth, canvasHeight);

		drawFrameBorder(sketchType);
	}

	/**
	 * Sets the sketch container background to a black frame sized to the container when drawn.
	 * Photos get no frame. Drawings get a 2 px frame inset by 2 px. Signatures get a 10 px frame
	 * on the edges. Any other type gets a 2 px frame on the edges.
	 */
	public void drawFrameBorder(final String sketchType) {
		FrameLayout mFrameLayout = (FrameLayout) findViewById(R.id.sketch_container);
		ShapeDrawable shapeDrawable = new ShapeDrawable(new Shape() {

			@Override
			public void draw(Canvas canvas, Paint paint) {
				if (!SKETCH_TYPE_IMAGE.equals(sketchType)) {
					float x0 = 0, y0 = 0;
					float x1 = getWidth(), y1 = getHeight();
					int thickness = 2;

					if (SKETCH_TYPE_DRAWING.equals(sketchType)) {
						x0 += thickness;
						y0 += thickness;
						x1 -= thickness;
						y1 -= thickness;
					} else if (SKETCH_TYPE_SIGNATURE.equals(sketchType))
						thickness = 10;

					paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(thickness);
					canvas.drawRect(x0, y0, x1, y1, paint);
				}
			}
		});
		mFrameLayout.setBackgroundDrawable(shapeDrawable);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Setting the flag again lets the next placeholder layout resize the canvas to the new
		// screen dimensions.
		runOnce = true;
		Log.i(logTag, "onConfigurationChanged runOnce = true");

		super.onConfigurationChanged(newConfig);

	}

	/**
	 * Adds a placeholder that fills previewLayout, and sets runOnce so that its first layout calls
	 * setCanvasView with its size. Each call adds another placeholder to the preview.
	 */
	private void canvasViewSizeChanged(ViewGroup previewLayout) {

		runOnce = true;
		// a full-size placeholder view reports the available canvas size once it is laid out
		View dummyView = new View(this) {
			@Override
			protected void onLayout(boolean changed, int l, int t, int r, int b) {
				super.onLayout(changed, l, t, r, b);

				Rect rect = new Rect();
				getWindowVisibleDisplayFrame(rect);

				Log.i(logTag, "onLayout left:" + l
						+ ", right:" + r
						+ ", top:" + t
						+ ", bottom:" + b
						+ ", runOnce:" + runOnce);

				if (runOnce) {
					runOnce = false;
					// The placeholder's bounds equal the space the preview gives its children.
					// Example: l=0, r=1040, t=0, b=1160 gives a 1040x1160 canvas.
					int canvasWidth = r - l;
					int canvasHeight = b - t;

					setCanvasView(canvasWidth, canvasHeight);
				}
			}
		};

		previewLayout.addView(dummyView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * In advanced mode, wires every main tool button and the sub-toolbox, restores the last tool,
	 * and builds the size, color, thickness and text panels. In basic mode only the color and
	 * thickness panels are set up.
	 */
	private void setupToolbox() {
		if (showAdvancedToolbar) {
			for (int i = 0; i < toolboxIds.length; i++) {
				Button button = (Button) findViewById(toolboxIds[i]);
				if (button != null) {
					button.setBackground(getToolItemDrawable(toolboxDrawables[i]));
					// Each tool button gets its own listener, which dispatches on the clicked
					// view's id.
					button.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							RelativeLayout.LayoutParams subToolboxLayoutParam = (RelativeLayout.LayoutParams) subToolbox.getLayoutParams();
							int mainToolboxDx = findViewById(R.id.main_toolbox).getLeft();

							final EditText editText = (EditText) findViewById(R.id.sketch_text);
							
							// Arrow, text, shape and pencil are exclusive: all buttons are
							// deselected, the clicked one is selected and its id is stored as the
							// last tool.
							if (view.getId() == R.id.arrow_toolbox_buton) {
								curToolboxItem = view.getId();
								for (int id = 0; id < toolboxIds.length; id++)
									findViewById(toolboxIds[id]).setSelected(false);

								view.setSelected(true);

								subToolbox.refreshView(SketchToolbox.Type.ARROW);

								subToolboxLayoutParam.leftMargin = mainToolboxDx;

								saveSketchToolboxItem(NewSketchActivity.this, SKETCH_TOOLBOX, view.getId());

							} else if (view.getId() == R.id.text_toolbox_buton) {
								curToolboxItem = view.getId();
								for (int id = 0; id < toolboxIds.length; id++)
									findViewById(toolboxIds[id]).setSelected(false);

								view.setSelected(true);

								// Text mode applies the current color and thickness and hands the
								// edit field to the canvas. Focus is requested again after posting
								// so that the soft keyboard can attach once the view is ready.
								subToolbox.refreshView(SketchToolbox.Type.NONE);
								canvasView.setPaintStrokeWidth(curThickness);
								canvasView.setPaintStrokeColor(curColor);
								canvasView.setMode(CanvasView.Mode.TEXT);

								if (editText != null) {
									editText.requestFocus();

									editText.post(new Runnable() {
										@Override
										public void run() {
											editText.requestFocusFromTouch();
											((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
													.showSoftInput(editText, 0);

										}
									});
								}
								canvasView.setEditText(editText);

								// Text uses color but not thickness, so only the color button
								// stays visible.
								findViewById(R.id.color_toolbox_buton).setVisibility(View.VISIBLE);
								findViewById(R.id.thickness_toolbox_buton).setVisibility(View.GONE);
								saveSketchToolboxItem(NewSketchActivity.this, SKETCH_TOOLBOX, view.getId());
							} else if (view.getId() == R.id.shape_toolbox_buton) {
								curToolboxItem = view.getId();
								for (int id = 0; id < toolboxIds.length; id++)
									findViewById(toolboxIds[id]).setSelected(false);

								view.setSelected(true);

								subToolbox.refreshView(SketchToolbox.Type.SHAPE);

								subToolboxLayoutParam.leftMargin = mainToolboxDx;

								saveSketchToolboxItem(NewSketchActivity.this, SKETCH_TOOLBOX, view.getId());

							} else if (view.getId() == R.id.pencil_toolbox_buton) {
								curToolboxItem = view.getId();
								for (int id = 0; id < toolboxIds.length; id++)
									findViewById(toolboxIds[id]).setSelected(false);

								view.setSelected(true);

								subToolbox.refreshView(SketchToolbox.Type.PENCIL);

								subToolboxLayoutParam.leftMargin = mainToolboxDx;
								canvasView.setMode(CanvasView.Mode.DRAW);
								canvasView.setDrawer(CanvasView.Drawer.PEN);
								canvasView.setPaintStrokeWidth(curThickness);
								canvasView.setPaintStrokeColor(curColor);
								findViewById(R.id.thickness_toolbox_buton).setVisibility(View.VISIBLE);

								saveSketchToolboxItem(NewSketchActivity.this, SKETCH_TOOLBOX, view.getId());
							} else if (view.getId() == R.id.undo_toolbox_buton) {
								// Undo and redo change neither the selection nor the panels, and
								// are excluded from the refresh below.
								canvasView.undo();
							} else if (view.getId() == R.id.redo_toolbox_buton) {
								canvasView.redo();
							} else if (view.getId() == R.id.color_toolbox_buton) {
								// Color and thickness only record the current item so that
								// refreshToolboxLayout opens their panel. They do not change the
								// canvas.
								curToolboxItem = view.getId();
								subToolbox.refreshView(SketchToolbox.Type.NONE);

							} else if (view.getId() == R.id.thickness_toolbox_buton) {
								curToolboxItem = view.getId();
								subToolbox.refreshView(SketchToolbox.Type.NONE);

							} else if (view.getId() == R.id.zoomin_toolbox_buton) {
								// zoom in
								canvasView.zoomIn();
							} else if (view.getId() == R.id.zoomout_toolbox_buton) {
								// zoom out
								canvasView.zoomOut();
							}

							// Pressing pan toggles it through the canvas. When pan ends up active,
							// every tool is deselected. Any other button turns pan off, and the
							// pan button's selected state always mirrors canvasView.isPan().
							if (view.getId() == R.id.pan_toolbox_buton) {
								canvasView.enablePan();
								if (canvasView.isPan()) {
									curToolboxItem = view.getId();
									for (int id = 0; id < toolboxIds.length; id++)
										findViewById(toolboxIds[id]).setSelected(false);
								}

							} else {
								canvasView.disablePan();
							}
							findViewById(R.id.pan_toolbox_buton).setSelected(canvasView.isPan());

							if (view.getId() != R.id.undo_toolbox_buton && view.getId() != R.id.redo_toolbox_buton) {
								refreshToolbox();
								refreshColorToolboxButton();
							}

							// The keyboard is hidden for every button except text.
							if (view.getId() != R.id.text_toolbox_buton) {
								if (editText != null)
									((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
							}

						}
					});

				}
			}

			subToolbox = (SketchToolbox) findViewById(R.id.sub_toolbox);
			subToolbox.buildView();
			subToolbox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View i) {
					// A sub-tool click first copies the drawer, mode and every current setting
					// into the canvas. The branches below then override them per drawer.
					canvasView.setDrawer(subToolbox.getDrawer());
					canvasView.setMode(subToolbox.getMode());
					canvasView.setPaintStrokeWidth(curThickness);
					canvasView.setPaintStrokeColor(curColor);
					canvasView.setFontSize(curFontSize);
					canvasView.setCheckmarkSize(curSize);

					if (subToolbox.getMode() == Mode.DRAW) {
						// Check marks and X marks use a fixed color and a thickness from
						// resources, so the color and thickness buttons are hidden.
						if (subToolbox.getDrawer() == Drawer.CHECK_MARK) {
							canvasView.setPaintStrokeColor(getResources().getColor(R.color.sketch_checkmark_color));
							canvasView.setPaintStrokeWidth(getThickness(R.integer.sketch_checkmark_thickness));
							findViewById(R.id.color_toolbox_buton).setVisibility(View.GONE);
							findViewById(R.id.thickness_toolbox_buton).setVisibility(View.GONE);

						} else if (subToolbox.getDrawer() == Drawer.X_TOOL) {
							canvasView.setPaintStrokeColor(getResources().getColor(R.color.sketch_x_tool_color));
							canvasView.setPaintStrokeWidth(getThickness(R.integer.sketch_x_tool_thickness));
							findViewById(R.id.color_toolbox_buton).setVisibility(View.GONE);
							findViewById(R.id.thickness_toolbox_buton).setVisibility(View.GONE);
						} else if (subToolbox.getDrawer() == Drawer.PEN) {
							// A pen only picks up the sub-toolbox line style, and the visibility
							// of the color and thickness buttons is left as it was.
							canvasView.setLineStyle(subToolbox.getLineStyle());

						} else {
							findViewById(R.id.color_toolbox_buton).setVisibility(View.VISIBLE);
							findViewById(R.id.thickness_toolbox_buton).setVisibility(View.VISIBLE);
						}

					} else if (subToolbox.getMode() == Mode.BITMAP) {
						if (subToolbox.getDrawer() == Drawer.QUESTION_MARK) {
							canvasView.setBitmapResourceID(R.drawable.s_question);

						} else if (subToolbox.getDrawer() == Drawer.PAINT_BRUSH) {
							canvasView.setBitmapResourceID(R.drawable.s_pb);

						} else if (subToolbox.getDrawer() == Drawer.DENT_MARK) {
							canvasView.setBitmapResourceID(R.drawable.s_dent);

						} else if (subToolbox.getDrawer() == Drawer.SCRATCH_MARK) {
							canvasView.setBitmapResourceID(R.drawable.s_scratch);

						}

						findViewById(R.id.color_toolbox_buton).setVisibility(View.GONE);
						findViewById(R.id.thickness_toolbox_buton).setVisibility(View.GONE);
					} else {
						findViewById(R.id.color_toolbox_buton).setVisibility(View.VISIBLE);
						findViewById(R.id.thickness_toolbox_buton).setVisibility(View.VISIBLE);
					}

					refreshToolbox();
					refreshColorToolboxButton();
				}

			});

			// The last main tool is restored, with pencil as the default, and its button is
			// selected.
			int curToolBox = getSketchToolboxItem(NewSketchActivity.this, NewSketchActivity.SKETCH_TOOLBOX, R.id.pencil_toolbox_buton);

			View curToolBoxItem = findViewById(curToolBox);
			if (curToolBoxItem != null)
				curToolBoxItem.setSelected(true);

			// The panel fields are assigned by these setup calls. They must run before
			// refreshToolboxLayout, which uses all of them.
			setupSizeToolbox();

			setupColorToolbox();

			setupThicknessToolbox();

			setupTextToolbox();

			refreshToolboxLayout(curToolBox);
		} else {
			setupColorToolbox();

			setupThicknessToolbox();
		}
	}

	/**
	 * Returns the toolbox to small size, small text, the pencil tool, thickness index 1 and black.
	 * It does this through performClick, so the same listeners update the canvas and store each
	 * choice as a preference.
	 */
	private void setDefaultToolbox() {

		if (showAdvancedToolbar) {

			subToolbox.reset();
			EditText tempEditText = (EditText) findViewById(R.id.sketch_text);
			if (tempEditText != null)
				tempEditText.setText("");

			findViewById(sizeIds[0]).performClick();
			curSize = getResources().getDimensionPixelSize(R.dimen.sketch_checkmark_size_small);

			findViewById(textsizeIds[0]).performClick();
			curFontSize = getResources().getDimensionPixelSize(R.dimen.sketch_font_size_small);

			for (int id = 0; id < toolboxIds.length; id++) {
				Button tempButton = (Button) findViewById(toolboxIds[id]);
				if (tempButton != null) {
					tempButton.setSelected(false);
					// Restores each tool's own icon, undoing refreshToolbox, which may have copied
					// a sub-tool icon onto arrow or shape.
					tempButton.setBackgroundDrawable(getToolItemDrawable(toolboxDrawables[id]));
				}
			}
			View tempButton = findViewById(R.id.pencil_toolbox_buton);
			if (tempButton != null)
				tempButton.performClick();

		}

		// Runs in both modes, so the thickness and color buttons must exist in either layout.
		findViewById(lineThicknessIds[1]).performClick();

		findViewById(colorIds[6]).performClick();

	}

	/**
	 * For arrow and shape, the main button takes the background of the selected sub-tool so it
	 * shows the active tool. Then the panels are shown for the current item.
	 */
	private void refreshToolbox() {
		if (curToolboxItem == R.id.arrow_toolbox_buton || curToolboxItem == R.id.shape_toolbox_buton) {
			View selectedButton = subToolbox.getCurrentToolboxItem();
			if (null != selectedButton)
				findViewById(curToolboxItem).setBackgroundDrawable(selectedButton.getBackground());
		}

		refreshToolboxLayout(curToolboxItem);
	}

	/**
	 * Returns a state list drawable: the icon alone normally, and the icon with a 10 px border in
	 * the pressed color when selected or pressed. The empty state set is added last because a
	 * StateListDrawable uses the first entry that matches.
	 */
	private Drawable getToolItemDrawable(int ResourseID) {
		ShapeDrawable rectanglePressed = new ShapeDrawable(new Shape() {

			@Override
			public void draw(Canvas canvas, Paint paint) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(10);
				paint.setColor(getResources().getColor(R.color.new_style_button_pressed_color));
				canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			}
		});
		
		LayerDrawable borderedBackground = new LayerDrawable(new Drawable[] { getResources().getDrawable(ResourseID) });
		LayerDrawable borderedBackground2 = new LayerDrawable(new Drawable[] { getResources().getDrawable(ResourseID), rectanglePressed });
		StateListDrawable bg = new StateListDrawable();
		bg.addState(new int[] { android.R.attr.state_selected}, borderedBackground2);
		bg.addState(new int[] { android.R.attr.state_pressed}, borderedBackground2);
		bg.addState(new int[] {}, borderedBackground);
		return bg;
	}

	/**
	 * Gives each palette button a swatch of its color with a 6 px black border, or a 10 px
	 * pressed-color border when selected. It wires exclusive selection and then restores the
	 * stored color.
	 */
	private void setupColorToolbox() {
		colorToolbox = (LinearLayout) findViewById(R.id.color_toolbox);
		for (int i = 0; i < colorIds.length; i++) {
			final int color = colors[i];

			Button button = (Button) findViewById(colorIds[i]);
			Shape rectangleNormal = new Shape() {

				@Override
				public void draw(Canvas canvas, Paint paint) {
					int borderWidth = 6;
					paint.setStrokeWidth(0);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(color);
					canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(borderWidth);
					paint.setColor(Color.BLACK);
					canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
				}
			};

			final Shape rectanglePressed = new Shape() {

				@Override
				public void draw(Canvas canvas, Paint paint) {
					int borderWidth = 10;
					paint.setStrokeWidth(0);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(color);
					canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(borderWidth);
					paint.setColor(getResources().getColor(R.color.new_style_button_pressed_color));
					canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
				}
			};
			if (button != null) {
				StateListDrawable bg = new StateListDrawable();
				bg.addState(new int[] { android.R.attr.state_selected }, new ShapeDrawable(rectanglePressed));
				bg.addState(new int[] {}, new ShapeDrawable(rectangleNormal));

				button.setBackgroundDrawable(bg);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Deselects every swatch and applies and stores the color whose id matches
						// the clicked view. Then the clicked view is selected.
						for (int i = 0; i < colorIds.length; i++) {
							((Button) (findViewById(colorIds[i]))).setSelected(false);
							if (view.getId() == colorIds[i]) {
								curColor = colors[i];
								canvasView.setPaintStrokeColor(colors[i]);
								refreshColorToolboxButton();
								saveSketchToolboxItem(NewSketchActivity.this, SKETCH_COLOR, curColor);
							}

						}

						view.setSelected(true);
					}
				});
			}
		}
		// set default for color
		int colorID = colorIds[6];
		// The stored color defaults to black. If it is not in the palette, curColor keeps the
		// stored value while the black swatch stays selected.
		curColor = getSketchToolboxItem(NewSketchActivity.this, SKETCH_COLOR, colors[6]);

		for (int i = 0; i < colors.length; i++) {
			if (curColor == colors[i]) {
				colorID = colorIds[i];
				break;
			}
		}

		// canvasView is checked here, but is normally already created by onCreate.
		if (canvasView != null)
			canvasView.setPaintStrokeColor(curColor);
		findViewById(colorID).setSelected(true);
		refreshColorToolboxButton();

	}

	private void setupThicknessToolbox() {
		thicknessToolbox = (LinearLayout) findViewById(R.id.thickness_toolbox);
		// The thicknesses are integer resources treated as dp and converted to pixels, so every
		// stroke width depends on screen density.
		lineThicknesses = new float[] { getThickness(R.integer.sketch_toolbox_hair_line), getThickness(R.integer.sketch_toolbox_thickness_very_small),
				getThickness(R.integer.sketch_toolbox_thickness_small), getThickness(R.integer.sketch_toolbox_thickness_medium),
				getThickness(R.integer.sketch_toolbox_thickness_large), getThickness(R.integer.sketch_toolbox_thickness_very_large) };

		// Sets each button's preview line width as the button width divided by its factor.
		// Example: with a 60 px button, the hairline preview is 60/6.5 ≈ 9.2 px and the thickest
		// is 60/1.3 ≈ 46.2 px.
		float[] scaleFactors = new float[] { 6.5f, 4.5f, 3.5f, 2.3f, 1.78f, 1.3f };

		final float sizeButton = getResources().getDimension(R.dimen.sketch_toolbox_button_width);

		for (int i = 0; i < lineThicknessIds.length; i++) {
			final float thickness = sizeButton / scaleFactors[i];

			Button button = (Button) findViewById(lineThicknessIds[i]);
			Shape rectangleNormal = new Shape() {

				@Override
				public void draw(Canvas canvas, Paint paint) {
					paint.setStrokeWidth(0);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.TRANSPARENT);
					canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

					int borderWidth = 6;

					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(borderWidth);
					paint.setColor(Color.BLACK);
					canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

					paint.setColor(Color.parseColor("#F0000000"));
					paint.setStrokeWidth(thickness);
					// The line runs down the middle of the button, 2 px inside the 6 px border at
					// the top and bottom.
					canvas.drawLine(getWidth() / 2, borderWidth + 2, getWidth() / 2, getHeight() - (borderWidth + 2), paint);
				}
			};

			final Shape rectanglePressed = new Shape() {

				@Override
				public void draw(Canvas canvas, Paint paint) {
					paint.setStrokeWidth(0);
					paint.setStyle(Paint.Style.FILL);
					paint.setColor(Color.TRANSPARENT);
					canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
					int borderWidth = 10;

					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(borderWidth);
					paint.setColor(getResources().getColor(R.color.new_style_button_pressed_color));
					canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
					paint.setColor(Color.parseColor("#F0000000"));
					paint.setStrokeWidth(thickness);

					canvas.drawLine(getWidth() / 2, 8, getWidth() / 2, getHeight() - 8, paint);
				}
			};
			if (button != null) {
				StateListDrawable bg = new StateListDrawable();
				bg.addState(new int[] { android.R.attr.state_selected }, new ShapeDrawable(rectanglePressed));
				bg.addState(new int[] {}, new ShapeDrawable(rectangleNormal));

				button.setBackgroundDrawable(bg);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						for (int i = 0; i < lineThicknessIds.length; i++) {
							((Button) (findViewById(lineThicknessIds[i]))).setSelected(false);
							if (view.getId() == lineThicknessIds[i]) {
								curThickness = lineThicknesses[i];
								Log.i(logTag, "curThickness: " + curThickness);
								canvasView.setPaintStrokeWidth(lineThicknesses[i]);
								// The thickness is stored truncated to int, because the preference
								// store holds ints.
								saveSketchToolboxItem(NewSketchActivity.this, SKETCH_THICKNESS, (int) curThickness);
							}

						}

						view.setSelected(true);
					}
				});
			}
		}
		// set default for thickness
		curThickness = getSketchToolboxItem(NewSketchActivity.this, SKETCH_THICKNESS, (int) lineThicknesses[1]);
		// When the stored value matches no entry exactly, the index 1 button is selected while
		// curThickness keeps the stored value.
		int thicknessID = lineThicknessIds[1];

		for (int i = 0; i < lineThicknesses.length; i++) {
			if (curThickness == lineThicknesses[i]) {
				thicknessID = lineThicknessIds[i];
				break;
			}
		}

		View bTmp = findViewById(thicknessID);
		if (bTmp != null)
			bTmp.setSelected(true);
		Log.i(logTag, "curThickness: " + curThickness);
		canvasView.setPaintStrokeWidth(curThickness);
	}

	/**
	 * Converts an integer resource from dp to pixels at the current density. Example: 5 at density
	 * 2.0 gives 10.0 px.
	 */
	private float getThickness(int resourceID) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, getResources().getInteger(resourceID), displayMetrics);
	}

	/**
	 * Wires the three size buttons to set curSize from dimension resources, pass it to the canvas
	 * as the mark size and store the id. It then restores the stored size button, with small as
	 * the default.
	 */
	private void setupSizeToolbox() {
		sizeToolbox = (LinearLayout) findViewById(R.id.size_toolbox);
		for (int i = 0; i < sizeIds.length; i++) {
			Button button = (Button) findViewById(sizeIds[i]);
			if (button != null) {
				button.setBackgroundDrawable(getToolItemDrawable(checkmarkDrawables[i]));
				button.setSelected(false);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The id is stored before the size is applied, so the choice is kept even
						// if a later step throws.
						saveSketchToolboxItem(NewSketchActivity.this, SKETCH_SIZE, view.getId());
						if (view.getId() == R.id.size_small_buton) {
							curSize = getResources().getDimensionPixelSize(R.dimen.sketch_checkmark_size_small);
						} else if (view.getId() == R.id.size_medium_button) {
							curSize = getResources().getDimensionPixelSize(R.dimen.sketch_checkmark_size_medium);

						} else if (view.getId() == R.id.size_large_button) {
							curSize = getResources().getDimensionPixelSize(R.dimen.sketch_checkmark_size_large);

						}
						canvasView.setCheckmarkSize(curSize);
						for (int i = 0; i < sizeIds.length; i++) {
							((Button) (findViewById(sizeIds[i]))).setSelected(false);
						}

						view.setSelected(true);

					}

				});
			}
		}

		// set default for size
		int sizeid = getSketchToolboxItem(NewSketchActivity.this, SKETCH_SIZE, sizeIds[0]);
		// A stored id that matches none of the size buttons leaves curSize at its previous value.
		View sizeButton = findViewById(sizeid);
		if (sizeButton != null)
			sizeButton.setSelected(true);

		if (sizeid == R.id.size_small_buton) {
			curSize = getResources().getDimensionPixelSize(R.dimen.sketch_checkmark_size_small);
		} else if (sizeid == R.id.size_medium_button) {
			curSize = getResources().getDimensionPixelSize(R.dimen.sketch_checkmark_size_medium);

		} else if (sizeid == R.id.size_large_button) {
			curSize = getResources().getDimensionPixelSize(R.dimen.sketch_checkmark_size_large);

		}

	}

	/**
	 * Wires the text size buttons like the size panel, sets up the text field used by text mode,
	 * and restores the stored text size.
	 */
	private void setupTextToolbox() {
		textToolbox = (LinearLayout) findViewById(R.id.text_toolbox);
		for (int i = 0; i < textsizeIds.length; i++) {
			Button button = (Button) findViewById(textsizeIds[i]);
			if (button != null) {
				button.setBackgroundDrawable(getToolItemDrawable(textsizeDrawables[i]));
				button.setSelected(false);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						saveSketchToolboxItem(NewSketchActivity.this, SKETCH_TEXT_SIZE, view.getId());
						if (view.getId() == R.id.textsize_small_buton) {
							curFontSize = getResources().getDimensionPixelSize(R.dimen.sketch_font_size_small);
						} else if (view.getId() == R.id.textsize_medium_button) {
							curFontSize = getResources().getDimensionPixelSize(R.dimen.sketch_font_size_medium);

						} else if (view.getId() == R.id.textsize_large_button) {
							curFontSize = getResources().getDimensionPixelSize(R.dimen.sketch_font_size_large);

						}
						canvasView.setFontSize(curFontSize);
						for (int i = 0; i < textsizeIds.length; i++) {
							((Button) (findViewById(textsizeIds[i]))).setSelected(false);
						}

						view.setSelected(true);

					}

				});
			}
		}

		EditText editText = (EditText) findViewById(R.id.sketch_text);
		// Focusing the text field switches the canvas to text mode, even when the text tool was
		// not clicked.
		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					canvasView.setMode(CanvasView.Mode.TEXT);
				}
			}
		});

		// Stops the keyboard from replacing the layout with a full-screen edit box, for example in
		// landscape.
		editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);

		canvasView.setEditText(editText);

		View toolbox = findViewById(R.id.main_toolbox);

		// Measuring with 0, 0 gives the toolbox's natural width without waiting for layout. The
		// text field is given the same width.
		toolbox.measure(0, 0);

		int w = toolbox.getMeasuredWidth();
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) editText.getLayoutParams();

		param.width = w;

		int size = getResources().getDimensionPixelSize(R.dimen.sketch_edittext_font_size);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		// set default for textsize
		int textSizeId = getSketchToolboxItem(NewSketchActivity.this, SKETCH_TEXT_SIZE, textsizeIds[0]);
		final View textSizeButton = findViewById(textSizeId);
		if (null != textSizeButton)
			textSizeButton.setSelected(true);

		if (textSizeId == R.id.textsize_small_buton) {
			curFontSize = getResources().getDimensionPixelSize(R.dimen.sketch_font_size_small);
		} else if (textSizeId == R.id.textsize_medium_button) {
			curFontSize = getResources().getDimensionPixelSize(R.dimen.sketch_font_size_medium);
		} else if (textSizeId == R.id.textsize_large_button) {
			curFontSize = getResources().getDimensionPixelSize(R.dimen.sketch_font_size_large);
		}

	}

	/**
	 * Sets which panels are visible for a main tool. Ids without a branch, such as undo, redo and
	 * zoom, leave the panels as they are. All five panel fields must have been set by the setup
	 * methods, so it is only called in advanced mode.
	 */
	private void refreshToolboxLayout(int toolboxID) {

		if (toolboxID == R.id.pencil_toolbox_buton) {
			subToolbox.setVisibility(View.VISIBLE);
			sizeToolbox.setVisibility(View.GONE);
			thicknessToolbox.setVisibility(View.GONE);
			colorToolbox.setVisibility(View.GONE);

			textToolbox.setVisibility(View.GONE);

		} else if (toolboxID == R.id.arrow_toolbox_buton) {
			subToolbox.setVisibility(View.VISIBLE);
			sizeToolbox.setVisibility(View.VISIBLE);
			thicknessToolbox.setVisibility(View.GONE);
			colorToolbox.setVisibility(View.GONE);

			textToolbox.setVisibility(View.GONE);
			// For arrow, the size panel shows icons for the active mark drawer. A drawer with no
			// matching icon set hides the panel again.
			if (subToolbox.getDrawer() == Drawer.CHECK_MARK) {
				refreshSizeToolbox(checkmarkDrawables);
			} else if (subToolbox.getDrawer() == Drawer.X_TOOL) {
				refreshSizeToolbox(xToolDrawables);
			} else if (subToolbox.getDrawer() == Drawer.QUESTION_MARK) {
				refreshSizeToolbox(questionMarkDrawables);
			} else if (subToolbox.getDrawer() == Drawer.PAINT_BRUSH) {
				refreshSizeToolbox(paintBrushMarkDrawables);
			} else if (subToolbox.getDrawer() == Drawer.DENT_MARK) {
				refreshSizeToolbox(dentMarkDrawables);
			} else if (subToolbox.getDrawer() == Drawer.SCRATCH_MARK) {
				refreshSizeToolbox(scratchMarkDrawables);
			} else {
				sizeToolbox.setVisibility(View.GONE);
			}

		} else if (toolboxID == R.id.text_toolbox_buton) {
			subToolbox.setVisibility(View.GONE);
			sizeToolbox.setVisibility(View.GONE);
			thicknessToolbox.setVisibility(View.GONE);
			colorToolbox.setVisibility(View.GONE);

			textToolbox.setVisibility(View.VISIBLE);

		} else if (toolboxID == R.id.shape_toolbox_buton) {

			subToolbox.setVisibility(View.VISIBLE);
			sizeToolbox.setVisibility(View.GONE);
			thicknessToolbox.setVisibility(View.GONE);
			colorToolbox.setVisibility(View.GONE);

			textToolbox.setVisibility(View.GONE);
		} else if (toolboxID == R.id.color_toolbox_buton) {
			subToolbox.setVisibility(View.GONE);
			sizeToolbox.setVisibility(View.GONE);
			thicknessToolbox.setVisibility(View.GONE);
			colorToolbox.setVisibility(View.VISIBLE);

			textToolbox.setVisibility(View.GONE);
		} else if (toolboxID == R.id.thickness_toolbox_buton) {

			subToolbox.setVisibility(View.GONE);
			sizeToolbox.setVisibility(View.GONE);
			thicknessToolbox.setVisibility(View.VISIBLE);
			colorToolbox.setVisibility(View.GONE);

			textToolbox.setVisibility(View.GONE);
		} else if (toolboxID == R.id.pan_toolbox_buton) {
			subToolbox.setVisibility(View.GONE);
			sizeToolbox.setVisibility(View.GONE);
			thicknessToolbox.setVisibility(View.GONE);
			colorToolbox.setVisibility(View.GONE);

			textToolbox.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the size button icons with the entries of iconIds in small, medium, large order, so
	 * iconIds needs at least three entries.
	 */
	private void refreshSizeToolbox(int[] iconIds) {
		for (int i = 0; i < sizeIds.length; i++) {
			Button button = (Button) findViewById(sizeIds[i]);
			if (button != null) {
				button.setBackgroundDrawable(getToolItemDrawable(iconIds[i]));
			}
		}
	}

	/**
	 * Redraws the color tool button as the current color under the palette icon, with a 5 px
	 * border when selected or pressed. The fill reads curColor each time it is drawn. It does
	 * nothing in basic mode.
	 */
	private void refreshColorToolboxButton() {
		if (showAdvancedToolbar) {
			Button button = (Button) findViewById(R.id.color_toolbox_buton);
			Shape border = new Shape() {

				@Override
				public void draw(Canvas canvas, Paint paint) {
					paint.setStyle(Paint.Style.STROKE);
					paint.setStrokeWidth(5);
					paint.setColor(getResources().getColor(R.color.new_style_button_pressed_color));
					canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
				}
			};

			Shape tmp = new Shape() {

				@Override
				public void draw(Canvas canvas, Paint paint) {
					paint.setStyle(Paint.Style.FILL);
					paint.setStrokeWidth(5);
					paint.setColor(curColor);
					canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
				}
			};

			LayerDrawable borderedBackground = new LayerDrawable(new Drawable[] { new ShapeDrawable(tmp), getResources().getDrawable(R.drawable.s_color) });
			LayerDrawable pressedBackground = new LayerDrawable(new Drawable[] { new ShapeDrawable(tmp), getResources().getDrawable(R.drawable.s_color), new ShapeDrawable(border) });

			StateListDrawable bg = new StateListDrawable();
			bg.addState(new int[] { android.R.attr.state_selected }, pressedBackground);
			bg.addState(new int[] { android.R.attr.state_pressed }, pressedBackground);
			bg.addState(new int[] {}, borderedBackground);
			button.setBackgroundDrawable(bg);
		}
	}

	/**
	 * Stores one int under key in the toolbox preference file. commit writes synchronously, so the
	 * value is on disk before the method returns.
	 */
	public static void saveSketchToolboxItem(Context context, String key, int value) {
		// We need an editor object to make changes
		SharedPreferences preferences = context.getSharedPreferences(SKETCH_TOOLBOX_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		// Commit the edits!
		editor.commit();
	}

	/**
	 * Returns the stored int for key, or value when the key has never been stored.
	 */
	public static int getSketchToolboxItem(Context context, String key, int value) {
		SharedPreferences preferences = context.getSharedPreferences(SKETCH_TOOLBOX_PREFS_NAME, Context.MODE_PRIVATE);
		Log.d(logTag, "getSketchToolboxItem: " + key + " DefaultValue: " + value);
		// get value
		if (preferences.contains(key)) {
			int ID = preferences.getInt(key, value);
			Log.d(logTag, "getSketchToolboxItem: " + key + " Value: " + ID);
			return ID;
		}
		// else return default value
		return value;
	}

	/**
	 * Removes every stored toolbox choice, so the next setup falls back to the defaults in code.
	 */
	public static void clearSketchRef(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(SKETCH_TOOLBOX_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.clear();
		editor.commit();
	}

}
