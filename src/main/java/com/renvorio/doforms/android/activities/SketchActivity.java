/*
 * Hosts a drawing surface on which the user draws a signature, makes a free sketch or marks up an
 * existing image, then writes the result to a file and returns its path to the caller. onCreate
 * reads the image path and sketch type from the launching intent, picks the layout and screen
 * orientation, and builds a Surface whose pen style depends on that type. Clear, Cancel and Done
 * drive the rest: Clear swaps in a backup or blank image, or offers a dialog when a default image
 * exists, and rebuilds the surface. Done either returns a blank result or hands off to saveToSD,
 * which copies or renders the file, moves the matching last-action history entry to the new file
 * name and finishes. Drawn points survive pause/resume through the points field and survive
 * recreation through the retained non-configuration instance.
 */
package com.renvorio.doforms.android.activities;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.sketch.Surface;
import com.renvorio.doforms.android.activities.sketch.style.StylesFactory;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.ImageUtils;
import com.renvorio.powereqmobile.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.raltalor.collect.android.utilities.FileUtils;
import org.raltalor.collect.android.widgets.ImageWidget;

public class SketchActivity extends doFormsActivity {

  private static final String logTag = "SketchActivity";

  public static final String KEY_INSTANCEPATH = "instance path";
  public static final String SKETCH_TYPE = "sketch_type";
  public static final String SKETCH_TYPE_DRAWING = "sketch_type_drawing";
  public static final String SKETCH_TYPE_IMAGE = "sketch_type_image";
  public static final String SKETCH_TYPE_SIGNATURE = "sketch_type_signature";
  public static final String REQUEST_ORIENTATION = "request_orientation";
  /**
   * Path of the image being edited; Clear and the clear dialog replace it with a backup or blank
   * file path, and onSaveInstanceState keeps it across recreation.
   */
  private String bitmapPath = "";
  /**
   * One of the three SKETCH_TYPE_ values from the intent; it is compared with equals throughout
   * without a null check, so the launching intent must supply it.
   */
  private String sketchType;
  private Surface surface;
  /**
   * Holds the bitmap rendered by the draw thread only while saving, so that cleanUp can recycle
   * it.
   */
  private Bitmap bitmap = null;
  /**
   * Monitor shared by the Cancel, Clear and Done handlers so their bodies never run interleaved.
   */
  private Object locked = new Object();
  
  public static final String NO_NAME = "no_name.jpg";
  public static final String UNKNOWN_FORM_ID = "UNKNOWN_FORM_ID";
  public static final String DEFAULT_IMAGE = "default_image";
  private String defaultImage = "";
  /**
   * Snapshot of the drawn points, taken in onPause and on Done and replayed into the surface in
   * onResume.
   */
  private ArrayList<float[]> points;
  public static final String SKETCHING_RESULT = "sketching_result";
  /**
   * Size and rotation of the image at bitmapPath; it is refreshed whenever bitmapPath changes and
   * drives orientation and surface setup.
   */
  private ImageUtils.BitmapInfo bmInfo;
  /**
   * Maps an image file name to its last action, loaded from the ImageWidgetLastAction file beside
   * the image; it stays null when that file is missing or cannot be read.
   */
  private HashMap<String, String> lastActions;
  
  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent i = getIntent();
    if (i != null) {
      // The launch extra is read under the literal "instancepath", while KEY_INSTANCEPATH is the
      // key used only for the saved instance state below.
      bitmapPath = i.getStringExtra("instancepath");
      // History and bitmap info are loaded before the layout is chosen because
      // changeSpecOrientation below depends on bmInfo.
      openLastActions(bitmapPath);
      bmInfo = ImageUtils.getBitmapInfo(bitmapPath);
      if (i.hasExtra(DEFAULT_IMAGE)) {
        defaultImage = i.getStringExtra(DEFAULT_IMAGE);
      }
      sketchType = i.getStringExtra(SKETCH_TYPE);
      // Only the drawing type gets the toolbox layout, and initializeToolbox has to follow setting
      // the content view because it looks up the toolbox buttons in it.
      if (sketchType.equals(SKETCH_TYPE_SIGNATURE)) {
        // signature
        CommonUtils.getInstance().setdoFormsContentView(this, R.layout.sketch_layout);
        CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.signature));
      } else {
        if (sketchType.equals(SKETCH_TYPE_DRAWING)) {
          // sketch
          CommonUtils.getInstance().setdoFormsContentView(this, R.layout.sketch_layout_with_toolbox);
          CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.sketch));
          initializeToolbox();
        } else {
          // sketch image
          CommonUtils.getInstance().setdoFormsContentView(this, R.layout.sketch_layout);
          CommonUtils.getInstance().setdoFormsTitle(this, getString(R.string.sketch));
        }
      }
    }
	Log.i(logTag, "onCreate - bmInfo:" + bmInfo);
	// Requesting an orientation that differs from the current one can make the system recreate the
	// activity; createSurface then replays the points returned by
	// onRetainNonConfigurationInstance.
	changeSpecOrientation();
    // A saved path takes precedence over the intent path, so an image switched by Clear is still
    // the one shown after recreation.
    if (savedInstanceState != null) {
      bitmapPath = savedInstanceState.getString(KEY_INSTANCEPATH);
    }

    // The surface is built only after the layout exists and bmInfo and sketchType are known,
    // because createSurface reads both.
    surface = createSurface();
    FrameLayout preview = (FrameLayout) findViewById(R.id.preview);
    preview.addView(surface);

    final Button cancelButton = (Button) findViewById(R.id.cancelButton);
    final Button clearButton = (Button) findViewById(R.id.clearButton);
    final Button doneButton = (Button) findViewById(R.id.doneButton);
    // Cancel detaches and disables all three buttons before finishing so no further click can run;
    // setResult is never called, so the caller receives the default canceled result.
    cancelButton.setOnClickListener(new View.OnClickListener() {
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
    clearButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        synchronized (locked) {
          doneButton.setEnabled(false);
          cancelButton.setEnabled(false);
          clearButton.setEnabled(false);
          if (surface != null) {
            // The backup extension is stripped before the backup name is built, so a path that
            // already points at a backup maps to that same backup name rather than a backup of a
            // backup.
            String newPath = ImageWidget.getBackupImageName(bitmapPath.replace(ImageWidget.IMAGE_BACKUP_EXT, ""));
            FrameLayout preview = (FrameLayout) findViewById(R.id.preview);
            if (sketchType.equals(SKETCH_TYPE_DRAWING) || sketchType.equals(SKETCH_TYPE_SIGNATURE)) {
              // let the user choose when a default image exists, otherwise clear to a blank image
              File df = new File(defaultImage);
              // When the default image exists the choice is left to CLEAR_DIALOG, whose handler
              // does the rebuild, so the buttons are re-enabled immediately and this handler stops
              // here.
              if (df != null && df.exists()) {
                showDialog(CLEAR_DIALOG);
                doneButton.setEnabled(true);
                cancelButton.setEnabled(true);
                clearButton.setEnabled(true);
                return;
              }
              // The blank size is the preview's inner area; createBlankBitmap shrinks it further,
              // e.g. a 1000x600 preview with no padding gives a 990x590 drawing.
              int bitmapWidth = preview.getWidth() - preview.getPaddingLeft() - preview.getPaddingRight();
              int bitmapHeight = preview.getHeight() - preview.getPaddingTop() - preview.getPaddingBottom();
              // Only the written file is needed, so the returned bitmap is recycled at once; on
              // failure createBlankBitmap has already shown a toast and called finish.
              Bitmap bmp = createBlankBitmap(newPath, bitmapWidth, bitmapHeight);
              if (bmp != null) {
            	  bmp.recycle();
              } else {
                Log.e(logTag, "clearButton onClick : cannot create blank image !");
              }
            } else {
              // clear to the captured image
              if (!(new File(newPath)).exists()) {
                ImageWidget.createBackupImage(bitmapPath);
              }
            }
            // The surface is rebuilt around the new file: the old view is removed, cleanUp
            // releases it and its bitmap, and createSurface reads the refreshed bmInfo.
            bitmapPath = newPath;
            bmInfo = ImageUtils.getBitmapInfo(bitmapPath);
            preview.removeView(surface);
            cleanUp();
            surface = createSurface();
            preview.addView(surface);
          }
          // The buttons stay disabled for 500 ms after a clear, so rapid repeated taps cannot
          // immediately start another rebuild.
          v.postDelayed(new Runnable() {
            @Override
            public void run() {
              // restore to use again
              doneButton.setEnabled(true);
              cancelButton.setEnabled(true);
              clearButton.setEnabled(true);
            }
          }, 500);
        }
      }
    });

    doneButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        synchronized (locked) {
          doneButton.setOnClickListener(null);
          cancelButton.setOnClickListener(null);
          clearButton.setOnClickListener(null);
          doneButton.setEnabled(false);
          cancelButton.setEnabled(false);
          clearButton.setEnabled(false);
          // Points are read before deciding whether anything needs saving.
          points = surface.getDrawedPoints();
          Log.i(logTag, "onClick DONE isEmpty:" + (points != null ? points.isEmpty() : "null") + ", sketchType:"
              + sketchType + ", bitmapPath:" + bitmapPath);
          // Nothing drawn (a non-null empty list), not an image sketch, and the path is a
          // placeholder containing UNKNOWN_FORM_ID or a backup copy: the caller gets an empty
          // "blank_result" extra and no file is written. An untouched signature on an
          // UNKNOWN_FORM_ID path takes this branch.
          if (points != null && points.isEmpty() && !sketchType.equals(SKETCH_TYPE_IMAGE)
              && (bitmapPath.contains(UNKNOWN_FORM_ID) || bitmapPath.contains(ImageWidget.IMAGE_BACKUP_EXT))) {
            Intent intent = new Intent();
            intent.putExtra("blank_result", "");
            setResult(RESULT_OK, intent);
            cleanUp();
            finish();
            return;
          }
          // save the backup file when there is no backup file
          String newPath = ImageWidget.getBackupImageName(bitmapPath.replace(ImageWidget.IMAGE_BACKUP_EXT, ""));
          if (!(new File(newPath)).exists()) {
            if (!sketchType.equals(SKETCH_TYPE_DRAWING) && !sketchType.equals(SKETCH_TYPE_SIGNATURE)) {
              ImageWidget.createBackupImage(bitmapPath);
            }
          }
          // saveToSD finishes the activity itself, so nothing follows here.
          saveToSD(bitmapPath);
        }
      }
    });
  }

  /**
   * Builds a surface for the current bmInfo and sketchType: an image gets a red marker, a
   * signature a marker in the surface's own color, and a drawing the sketch style with the toolbox
   * color and thickness. If the activity was recreated, the retained point list is replayed into
   * the new surface.
   */
  @SuppressWarnings("unchecked")
  private Surface createSurface() {
    Surface surface = new Surface(this);
    surface.setBmInfo(bmInfo);

    if (sketchType.equals(SKETCH_TYPE_IMAGE)) {
      surface.setStyle(StylesFactory.getStyle(StylesFactory.MARKER));
      surface.setColor(Color.RED);
    } else if (sketchType.equals(SKETCH_TYPE_SIGNATURE)) {
      surface.setStyle(StylesFactory.getStyle(StylesFactory.MARKER));
    } else {
      surface.setStyle(StylesFactory.getStyle(StylesFactory.SKETCH));
      surface.setColor(lineColor);
      surface.setStrokeWidth(lineThickness);
    }
    Object retained = getLastNonConfigurationInstance();
    if (retained != null) {
      Log.i(logTag, "surface.setDrawedPoints");
      surface.setDrawedPoints((ArrayList<float[]>) retained);
    }
    return surface;
  }
  
  /**
   * Loads the last-action map from the ImageWidgetLastAction file in the image's folder.
   * resolveClass admits only HashMap and String, so a stream naming any other class throws
   * InvalidClassException, which is an IOException; every failure is printed and leaves
   * lastActions null. A path with no parent folder only logs a warning.
   */
  @SuppressWarnings("unchecked")
  private void openLastActions(String sourcePath) {
    File sourceFile = new File(sourcePath);
    File destFolder = sourceFile.getParentFile();
    if (null != destFolder && destFolder.exists() && destFolder.isDirectory()) {
      File histFile = new File(destFolder, "ImageWidgetLastAction");
      if (histFile.exists() && histFile.isFile()) {
        try {
          ObjectInputStream objectInputStream = new ObjectInputStream(new FileInputStream(histFile)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
              String name = desc.getName();
              if (!HashMap.class.getName().equals(name) && !String.class.getName().equals(name)) {
                throw new InvalidClassException(name, "Unexpected class in last action history");
              }
              return super.resolveClass(desc);
            }
          };
          lastActions = (HashMap<String, String>) objectInputStream.readObject();
          objectInputStream.close();
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (StreamCorruptedException e) {
          e.printStackTrace();
        } catch (IOException e) {
          e.printStackTrace();
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        }
      }
    } else {
      Log.w(logTag, "Invalid directory!");
    }
  }

  /**
   * Releases the surface and any rendered bitmap; both fields end up null, so a second call does
   * nothing further. The finally block nulls bitmap even if recycle throws.
   */
  private void cleanUp() {
    if (surface != null) {
      surface.cleanUp();
    }
    surface = null;
    try {
      if (bitmap != null) {
        bitmap.recycle();
      }
    } finally {
      bitmap = null;
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the current path, which may differ from the intent path after a Clear.
    outState.putString(KEY_INSTANCEPATH, bitmapPath);
  }

  /**
   * Shows a toast and returns false when external storage is not mounted; callers then return
   * without doing any work.
   */
  private boolean isStorageAvailable() {
    String state = Environment.getExternalStorageState();
    if (!state.equals(Environment.MEDIA_MOUNTED)) {
      Toast.makeText(SketchActivity.this, R.string.sd_card_is_not_available, Toast.LENGTH_SHORT).show();
      return false;
    }
    return true;
  }

  /**
   * Writes the result and finishes. The output path strips the backup extension; for real forms a
   * fresh media name is generated with the prefix D, P or S by sketch type, while UNKNOWN_FORM_ID
   * paths keep the stripped path.
   */
  private void saveToSD(String sourcePath) {
    if (!isStorageAvailable()) {
      return;
    }
    try {
      if (surface != null) {

        String newPath = sourcePath.replace(ImageWidget.IMAGE_BACKUP_EXT, "");

        if (!sourcePath.contains(UNKNOWN_FORM_ID)) {
          String newImageName = sketchType.equals(SKETCH_TYPE_DRAWING) ? "D" : (sketchType.equals(SKETCH_TYPE_IMAGE) ? "P" : "S");
          newPath = CommonUtils.getInstance().getNewMediaName(this, newPath, newImageName);
        }
        // Drawing is stopped before points and the bitmap are read, so neither changes during the
        // save.
        surface.getDrawThread().stopDrawing();
        points = surface.getDrawedPoints();
        boolean isSuccess = false;
        // With no strokes the source file is copied unchanged; otherwise the draw thread's bitmap
        // is encoded to the new path.
        if (points == null || points.isEmpty()) {
          File origFile = new File(sourcePath);
          File destFile = new File(newPath);
          isSuccess = FileUtils.copyFile(origFile, destFile);
        } else {
          bitmap = surface.getDrawThread().getBitmap();
          isSuccess = saveBitmap(newPath, bitmap);
        }
        if (isSuccess) {
          Intent intent = new Intent();
          intent.putExtra(SKETCHING_RESULT, newPath);
          setResult(RESULT_OK, intent);
        } else {
          Toast.makeText(this, getString(R.string.save_image_error), Toast.LENGTH_LONG).show();
        }
        // The surface is released before the history update, which no longer needs it.
        cleanUp();
        // After a successful save, the entry keyed by the original file name moves to the new file
        // name, and the whole map is rewritten to the ImageWidgetLastAction file in the new file's
        // folder. Nothing is written when no entry matches.
        if (isSuccess && null != lastActions) {
          // Move the last action entry from the original file name to the new one.
          String orig = sourcePath.replace(ImageWidget.IMAGE_BACKUP_EXT, "");
          String lastAction = lastActions.remove((new File(orig).getName()));
          Log.d(logTag, "Last Action : " + lastAction);
          if (null != lastAction) {
            File destFile = new File(newPath);
            lastActions.put((new File(newPath)).getName(),lastAction);
            try {
              FileOutputStream fileOutputStream = new FileOutputStream(new File(destFile.getParentFile(), "ImageWidgetLastAction"));
              ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
              objectOutputStream.writeObject(lastActions);
              objectOutputStream.close();
              Log.d(logTag, "Save object successful!");
            } catch (FileNotFoundException e) {
              e.printStackTrace();
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(this, getString(R.string.save_image_error), Toast.LENGTH_LONG).show();
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      Toast.makeText(this, getString(R.string.save_error_out_of_memory), Toast.LENGTH_LONG).show();
    }
    // Unless storage was unavailable, the activity finishes here whether or not saving succeeded.
    finish();
  }

  /**
   * Wraps FileNotFoundException in a RuntimeException, which saveToSD's generic catch turns into
   * the save-error toast.
   */
  private boolean saveBitmap(String newPath, Bitmap bitmap) {
    try {
      return surface.saveBitmap(newPath, bitmap);
    } catch (FileNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public Object onRetainNonConfigurationInstance() {
    Log.i(logTag, "onRetainNonConfigurationInstance");
    // The returned point list is what createSurface reads back through
    // getLastNonConfigurationInstance after a configuration change.
    return surface != null ? surface.getDrawedPoints() : null;
  }

  /**
   * True only for the image sketch type.
   */
  public boolean isDrawBorder() {
    return sketchType.equals(SKETCH_TYPE_IMAGE);
  }

  /**
   * Writes a white JPEG at quality 100 to newPath and returns the bitmap, which the caller must
   * recycle. A drawing takes the given size minus 10; a signature takes it minus 20, then fits a
   * 3:1 rectangle. For example, 1000x600 becomes 980x580, then 980x326; 1200x300 becomes 1180x280,
   * then 840x280. Other types leave both sizes at 0, which Bitmap.createBitmap rejects, so they
   * end in the generic error branch.
   */
  public Bitmap createBlankBitmap(String newPath, int blankWidth, int blankHeight) {
    Bitmap bmp = null;
    try {
      int bitmapWidth = 0;
      int bitmapHeight = 0;
      if (sketchType.equals(SKETCH_TYPE_DRAWING)) {
        bitmapWidth = blankWidth - 10;
        bitmapHeight = blankHeight - 10;
      } else if (sketchType.equals(SKETCH_TYPE_SIGNATURE)) {
        // 3:1 rectangle
        bitmapWidth = blankWidth - 20;
        bitmapHeight = blankHeight - 20;
        if (bitmapWidth > bitmapHeight * 3) {
          bitmapWidth = bitmapHeight * 3;
        } else {
          bitmapHeight = bitmapWidth / 3;
        }
      }

      bmp = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
      bmp.eraseColor(Color.WHITE);
      FileOutputStream out = new FileOutputStream(newPath);
      bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
      out.close();
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      Toast.makeText(SketchActivity.this, getString(R.string.sketch_error_out_of_memory), Toast.LENGTH_LONG).show();
      finish();
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(SketchActivity.this, getString(R.string.sketch_error), Toast.LENGTH_LONG).show();
      finish();
    }
    return bmp;
  }

  @SuppressWarnings("unused")
  private final Bitmap getSavedBitmapOld(int targetWidth, int targetHeight) {
    if (!isStorageAvailable()) {
      return null;
    }
    Bitmap bmp = null;
    try {
      Log.i(logTag, "getSavedBitmap bitmapPath :" + bitmapPath);
      if (!bitmapPath.contains(UNKNOWN_FORM_ID)) {
        bmp = CommonUtils.getInstance().decodeFile(bitmapPath);
      } else {
        File f = new File(bitmapPath);
        if (f.exists()) {
          bmp = CommonUtils.getInstance().decodeFile(bitmapPath);
        } else {
          bmp = createBlankBitmap(bitmapPath, targetWidth, targetHeight);
        }
        if (bmp == null) {
          Log.e(logTag, "getSavedBitmap bitmap = null !");
          Toast.makeText(SketchActivity.this, getString(R.string.sketch_error), Toast.LENGTH_LONG).show();
          finish();
        }
      }
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      Toast.makeText(SketchActivity.this, getString(R.string.sketch_error_out_of_memory), Toast.LENGTH_LONG).show();
      finish();
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(SketchActivity.this, getString(R.string.sketch_error), Toast.LENGTH_LONG).show();
      finish();
    }
    return bmp;
  }

  /**
   * Loads the image for a drawing area of width x height. Target sides are swapped when the image
   * and the area have opposite orientations, except for signatures: a 3000x2000 image on a
   * 720x1280 area gives (1000)(-560) < 0, so the target is 1280x720. A scaled approximation is
   * used when the surface needs scaling or the file is missing; otherwise the file is decoded in
   * full.
   */
  public final Bitmap getSavedBitmap(int width, int height) {
    if (!isStorageAvailable()) {
      return null;
    }
    Bitmap bmp = null;
    ImageUtils.BitmapInfo bminfo = ImageUtils.getBitmapInfo(bitmapPath);
    boolean swap = (bminfo.width - bminfo.height) * (width - height) < 0 &&
        !SKETCH_TYPE_SIGNATURE.equalsIgnoreCase(sketchType);
    int targetWidth = swap ? height : width;
    int targetHeight = swap ? width : height;
    try {
      Log.i(logTag, "getSavedBitmap bitmapPath :" + bitmapPath);
      if (surface.isNeedScale() || !(new File(bitmapPath)).exists()) {
        if (!bitmapPath.contains(UNKNOWN_FORM_ID)) {
          bmp = ImageUtils.createApproximateBitmap(bminfo, targetWidth, targetHeight);
        } else {
          File f = new File(bitmapPath);
          if (f.exists()) {
            bmp = ImageUtils.createApproximateBitmap(bminfo, targetWidth, targetHeight);
          } else {
            // A missing UNKNOWN_FORM_ID file is created as a blank of the target size, which also
            // writes it to bitmapPath.
            bmp = createBlankBitmap(bitmapPath, targetWidth, targetHeight);
          }
          if (bmp == null) {
            Log.e(logTag, "getSavedBitmap bitmap = null !");
            Toast.makeText(SketchActivity.this, getString(R.string.sketch_error), Toast.LENGTH_LONG).show();
            finish();
          }
        }
      } else {
        bmp = BitmapFactory.decodeFile(bitmapPath);
      }
      // EXIF-style rotation is applied last; the unrotated bitmap is recycled only when
      // rotateBitmap returned a different object.
      if (bmp != null && bminfo.rotation != 0) {
        Bitmap rotated = ImageWidget.rotateBitmap(bmp, bminfo.rotation);
        if (rotated != bmp) {
        	bmp.recycle();
          bmp = rotated;
        }
      }
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      Toast.makeText(SketchActivity.this, getString(R.string.sketch_error_out_of_memory), Toast.LENGTH_LONG).show();
      finish();
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(SketchActivity.this, getString(R.string.sketch_error), Toast.LENGTH_LONG).show();
      finish();
    }
    return bmp;
  }

  /**
   * Full-size decode of the current path, reporting failures with the save-related messages.
   */
  public final Bitmap getSavedBitmap() {
    if (!isStorageAvailable()) {
      return null;
    }
    Bitmap bmp = null;
    try {
      bmp = CommonUtils.getInstance().decodeFile(bitmapPath);
    } catch (OutOfMemoryError e) {
      e.printStackTrace();
      Toast.makeText(SketchActivity.this, getString(R.string.save_error_out_of_memory), Toast.LENGTH_LONG).show();
      finish();
    } catch (Exception e) {
      e.printStackTrace();
      Toast.makeText(SketchActivity.this, getString(R.string.save_image_error), Toast.LENGTH_LONG).show();
      finish();
    }
    return bmp;
  }

  @Override
  protected void onDestroy() {
    Log.i(logTag, "onDestroy");
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    Log.i(logTag, "onResume");
    // points is only set by onPause or Done, so on the first resume it is null and nothing is
    // replayed.
    if (points != null) {
      Log.i(logTag, "onResume setDrawedPoints");
      surface.setDrawedPoints(points);
    }
    super.onResume();
  }

	/**
	 * An explicit REQUEST_ORIENTATION extra wins, with landscape as the fallback when the extra
	 * cannot be read as an int. Otherwise landscape is chosen when the image is wider than tall
	 * and not rotated by a quarter turn, since a 90 or 270 rotation swaps the displayed sides;
	 * with no bmInfo the result is portrait.
	 */
	private void changeSpecOrientation() {
		Intent it = getIntent();
		if (it.hasExtra(REQUEST_ORIENTATION)) {
			setRequestedOrientation(it.getIntExtra(REQUEST_ORIENTATION,
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
			return;
		}
		boolean landscape = false;
		if (bmInfo != null) {
			boolean imageLandscape = bmInfo.width > bmInfo.height
					&& bmInfo.rotation != 90 && bmInfo.rotation != 270;

			// Example: on a 1080x1920 screen the limit is min(1080, 1970) = 1080, so a 1500x500
			// unrotated signature goes landscape while a 900x300 one stays portrait.
			if (SKETCH_TYPE_SIGNATURE.equals(sketchType)) {
				// signatures stay portrait unless the image is wider than the screen
				DisplayMetrics displaymetrics = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				int int_prevWidth = Math.min(displaymetrics.widthPixels,
						displaymetrics.heightPixels + 50);
				if (bmInfo.width > int_prevWidth) {
					landscape = imageLandscape;
				}
			} else {
				landscape = imageLandscape;
			}
		}
		setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

  @Override
  protected void onPause() {
    Log.i(logTag, "onPause");
    if (surface != null) {
      surface.runOnce = false;
      // The point snapshot is taken here so that onResume can replay it into the surface.
      points = surface.getDrawedPoints();
    }
    super.onPause();
  }

  /**
   * Saves the bitmap on a background thread after pausing drawing, keeping the D_Tmp and S_Tmp
   * file names and otherwise generating a new media name with prefix P. onPostExecute returns that
   * path as the result and finishes on the UI thread.
   */
  private class SaveTask extends AsyncTask<Void, Void, String> {

    @Override
    protected String doInBackground(Void... params) {
      surface.getDrawThread().pauseDrawing();
      String newPath = bitmapPath;
      if (!bitmapPath.contains(TMP_D_FILE) && !bitmapPath.contains(TMP_S_FILE)) {
        newPath = CommonUtils.getInstance().getNewMediaName(SketchActivity.this, bitmapPath, "P");
      }
      saveBitmap(newPath, bitmap);
      return newPath;
    }

    @Override
    protected void onPostExecute(String result) {
      Intent intent = new Intent();
      intent.putExtra(SKETCHING_RESULT, result);
      setResult(RESULT_OK, intent);
      cleanUp();
      finish();
    }
  }

  /**
   * File names that SaveTask keeps as they are instead of generating a new media name.
   */
  public static final String TMP_D_FILE = "D_Tmp.jpg";
  public static final String TMP_S_FILE = "S_Tmp.jpg";

  /**
   * Dialog id passed to showDialog by Clear when a default image exists.
   */
  private static final int CLEAR_DIALOG = 1;
  /**
   * Labels for the clear dialog, built once; the item handler compares the chosen text against the
   * same string resources.
   */
  List<String> menuItems = null;
  public String getSketchType() {
    return sketchType;
  }

  /**
   * Builds the clear-choice dialog. The default option copies defaultImage to the backup path and,
   * only if the copy succeeds, switches bitmapPath, re-requests orientation from the new image's
   * shape and rebuilds the surface. The blank option repeats Clear's blank path. Any exception in
   * the handler is only logged.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Log.i(logTag, "onCreateDialog id:" + id);
    switch (id) {
    case CLEAR_DIALOG:
      if (menuItems == null) {
        menuItems = new ArrayList<String>();
        menuItems.add(getString(R.string.clear_default_image));
        menuItems.add(getString(R.string.clear_blank_image));
      }
      
      final ArrayAdapter<String> adap = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, menuItems);
      final Dialog mMenuDialog = new Dialog(SketchActivity.this, android.R.style.Theme_Dialog);
      mMenuDialog.setContentView(R.layout.custom_popup_menu_dialog);
      mMenuDialog.setTitle(getString(R.string.clear));
      mMenuDialog.setCancelable(true);
      mMenuDialog.setCanceledOnTouchOutside(true);
      mMenuDialog.show();
      final ListView mMenuList = (ListView) mMenuDialog.findViewById(R.id.dialoglist);
      mMenuList.setAdapter(adap);
      mMenuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View itemView, int position,
            long itemId) {
          try {
            mMenuDialog.dismiss();
            String menutext = menuItems.get(position);
            if(menutext != null) {
              String newPath = ImageWidget.getBackupImageName(bitmapPath.replace(ImageWidget.IMAGE_BACKUP_EXT, ""));
              FrameLayout preview = (FrameLayout) findViewById(R.id.preview);
              File df = new File(defaultImage);
              // The choice is matched by its text rather than its position in the list.
              if (menutext.equals(getResources().getString(R.string.clear_default_image))) {
                boolean isSuccess = FileUtils.copyFile(df, new File(newPath));
                if (isSuccess) {
                  Log.i(logTag, "Success to copy " + df.getAbsolutePath() + " --> " + newPath);

                  bitmapPath = newPath;
                  bmInfo = ImageUtils.getBitmapInfo(bitmapPath);
                  if (bmInfo != null) {
                    // Here only the image's shape and rotation decide; there is no signature rule
                    // and no intent override as in changeSpecOrientation.
                    boolean landscape = bmInfo.width > bmInfo.height && bmInfo.rotation != 90 && bmInfo.rotation != 270;
                    setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                  }
                  preview.removeView(surface);
                  cleanUp();
                  surface = createSurface();
                  preview.addView(surface);
                } else {
                  Log.e(logTag, "Failed to copy " + df.getAbsolutePath() + " --> " + newPath);
                  return;
                }
              } else if (menutext.equals(getResources().getString(R.string.clear_blank_image))) {
                int bitmapWidth = preview.getWidth() - preview.getPaddingLeft() - preview.getPaddingRight();
                int bitmapHeight = preview.getHeight() - preview.getPaddingTop() - preview.getPaddingBottom();
                Bitmap bmp = createBlankBitmap(newPath, bitmapWidth, bitmapHeight);
                if (bmp != null) {
                  bmp.recycle();
                } else {
                  Log.e(logTag, "clearButton onClick : cannot create blank image !");
                  // If the blank image could not be made, createBlankBitmap has already finished
                  // the activity, so the surface is left untouched.
                  return;
                }
                bitmapPath = newPath;
                bmInfo = ImageUtils.getBitmapInfo(bitmapPath);
                preview.removeView(surface);
                cleanUp();
                surface = createSurface();
                preview.addView(surface);
              }
              
            }
          } catch (Exception ex) {
            Log.e(logTag, ex.toString());
          }
        }});
      
      return mMenuDialog;
    }
    return null;
  }

  /**
   * Parallel to lineColorIds: the color at index i belongs to button i, and both arrays have 8
   * entries.
   */
  private static int[] lineColors = new int[] { Color.parseColor("#FF0000"),
      Color.parseColor("#FFFF00"), Color.parseColor("#00FF00"), Color.parseColor("#00FFFF"),
      Color.parseColor("#0000FF"), Color.parseColor("#FF00FF"), Color.parseColor("#000000"),
      Color.parseColor("#FFFFFF") };
  private static int[] lineColorIds = new int[] { R.id.color_1_buton,
      R.id.color_2_buton, R.id.color_3_buton, R.id.color_4_buton, R.id.color_5_buton,
      R.id.color_6_buton, R.id.color_7_buton, R.id.color_8_buton };
  /**
   * Matches lineColors[6], which is why initializeToolbox preselects lineColorIds[6].
   */
  private int lineColor = Color.parseColor("#000000");

  /**
   * Default thicknesses; initializeToolbox replaces this static array with resource values, and
   * index i belongs to lineThicknessIds[i].
   */
  private static float[] lineThicknesses = new float[] { 10, 20, 30, 40 };
  private static int[] lineThicknessIds = new int[] { R.id.small_buton,
      R.id.medium_button, R.id.large_button, R.id.very_large_button };
  /**
   * Matches the first default entry, and the first thickness button is preselected.
   */
  private float lineThickness = 10;

  /**
   * Shows both toolboxes and gives each button a two-state background plus a click handler that
   * updates the surface and keeps exactly one button per group selected.
   */
  private void initializeToolbox() {
    lineThicknesses = new float[] {
        getResources().getInteger(R.integer.sketch_toolbox_thickness_small),
        getResources().getInteger(R.integer.sketch_toolbox_thickness_medium),
        getResources().getInteger(R.integer.sketch_toolbox_thickness_large),
        getResources().getInteger(R.integer.sketch_toolbox_thickness_very_large), };
    // initialize color feature
    findViewById(R.id.line_color_toolbox).setVisibility(View.VISIBLE);
    findViewById(R.id.line_thickness_toolbox).setVisibility(View.VISIBLE);
    for (int i = 0; i < lineColorIds.length; ++i) {
      final int color = lineColors[i];
      Button btn = (Button) findViewById(lineColorIds[i]);
      // Each swatch is filled with its color and outlined by a 6-pixel border: black normally, the
      // pressed color when selected.
      Shape shapeNormal = new Shape() {
        @Override
        public void draw(Canvas canvas, Paint paint) {
          paint.setStrokeWidth(0);
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(color);
          canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(6);
          paint.setColor(Color.BLACK);
          canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
      };
      Shape shapeSelected = new Shape() {
        @Override
        public void draw(Canvas canvas, Paint paint) {
          paint.setStrokeWidth(0);
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(color);
          canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(6);
          paint.setColor(getResources().getColor(R.color.new_style_button_pressed_color));
          canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
        }
      };
      if (btn != null) {
        // The selected state is added first because a StateListDrawable uses the first state set
        // that matches, and the empty set matches every state.
        StateListDrawable sld = new StateListDrawable();
        // selected : highlighted border
        sld.addState(new int[] { android.R.attr.state_selected }, new ShapeDrawable(shapeSelected));
        // normal : color feature
        sld.addState(new int[] {}, new ShapeDrawable(shapeNormal));
        btn.setBackgroundDrawable(sld);
        // Clicking a swatch sets the pen color on the current surface, clears selection on every
        // color button, then selects the clicked one.
        btn.setOnClickListener(new View.OnClickListener() {
          @SuppressWarnings("deprecation")
          public void onClick(View v) {
          	lineColor = color;
            surface.setColor(lineColor);
            for (int j = 0; j < lineColorIds.length; ++j) {
              Button btnColor = (Button) findViewById(lineColorIds[j]);
              btnColor.setSelected(false);
            }
            v.setSelected(true);
          }
        });
      }
    }
    findViewById(lineColorIds[6]).setSelected(true);

    for (int i = 0; i < lineThicknessIds.length; ++i) {
      final float thickness = lineThicknesses[i];
      Button btn = (Button) findViewById(lineThicknessIds[i]);
      // Thickness buttons draw a vertical line at the chosen stroke width, inset 8 pixels from the
      // top and bottom, over a grey fill inside the same two-state border.
      Shape shapeNormal = new Shape() {
        @Override
        public void draw(Canvas canvas, Paint paint) {
          paint.setStrokeWidth(0);
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(Color.parseColor("#DCDCDC"));
          canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(6);
          paint.setColor(Color.BLACK);
          canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
          paint.setColor(Color.parseColor("#F0000000"));
          paint.setStrokeWidth(thickness);
          canvas.drawLine(getWidth() / 2.0f, 8, getWidth() / 2.0f, getHeight() - 8, paint);
        }
      };
      Shape shapeSelected = new Shape() {
        @Override
        public void draw(Canvas canvas, Paint paint) {
          paint.setStrokeWidth(0);
          paint.setStyle(Paint.Style.FILL);
          paint.setColor(Color.parseColor("#DCDCDC"));
          canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
          paint.setStyle(Paint.Style.STROKE);
          paint.setStrokeWidth(6);
          paint.setColor(getResources().getColor(R.color.new_style_button_pressed_color));
          canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
          paint.setColor(Color.parseColor("#F0000000"));
          paint.setStrokeWidth(thickness);
          canvas.drawLine(getWidth() / 2.0f, 8, getWidth() / 2.0f, getHeight() - 8, paint);
        }
      };
      if (btn != null) {
        StateListDrawable sld = new StateListDrawable();
        // selected : highlighted border
        sld.addState(new int[] { android.R.attr.state_selected }, new ShapeDrawable(shapeSelected));
        // normal : plain border
        sld.addState(new int[] {}, new ShapeDrawable(shapeNormal));
        btn.setBackgroundDrawable(sld);
        // Clicking sets the stroke width on the current surface and moves the selection to this
        // button, as for the colors.
        btn.setOnClickListener(new View.OnClickListener() {
          @SuppressWarnings("deprecation")
          public void onClick(View v) {
          	lineThickness = thickness;
            surface.setStrokeWidth(lineThickness);
            for (int j = 0; j < lineThicknessIds.length; ++j) {
              Button btnThickness = (Button) findViewById(lineThicknessIds[j]);
              btnThickness.setSelected(false);
            }
            v.setSelected(true);
          }
        });
      }
    }
    findViewById(lineThicknessIds[0]).setSelected(true);
  }
}
