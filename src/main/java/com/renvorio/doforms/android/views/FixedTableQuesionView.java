package com.renvorio.doforms.android.views;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvorio.doforms.android.bluetooth.BluetoothScanner;
import com.renvorio.doforms.android.widgets.ITabletQuestionWidget;
import java.util.Hashtable;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.form.api.FormEntryModel;
import org.raltalor.collect.android.views.QuestionView;
import org.raltalor.collect.android.widgets.IFormViewQuestionWidget;

public class FixedTableQuesionView extends QuestionView implements IRemoveSpace {
	
	String mLookupField;
	String mLookupTable;
	
	private final String t;
	
	LinearLayout mQuestionIntact;
	ITabletQuestionWidget mTabletQuestionWidget;
	
	// Constants
	public static final String ATTRIBUTE_TABLE_ROW_COUNT = "TableRowCount";
	
	boolean mUseCheckList;
	
	// Constants - End
	private	Hashtable<FormIndex, TableTextView> 	mTableTextViewList;
	/**
	 * Hashtable rejects null keys and values, so every child widget stored here needs a non-null
	 * FormIndex, and a null widget cannot be stored.
	 */
	private	Hashtable<FormIndex, IFormViewQuestionWidget> 	mQuestionViewList;
	
	Hashtable<String, String> mFieldList;

	View.OnClickListener mCellClickListener;
	boolean bEquallySpaceColumns;
	boolean bRemovingSpaceAbove;
	boolean bRemovingSpaceBelow;
	float			mAdjustWidth;
	int				mMaxOfMinWidth;
	boolean []		mSpecialWidgets;
	int MIN_WIDTH_FOR_NORMAL_WIDGET;
	boolean bCaptionOnTop;
	
	private FormIndex mFormIndex;
	
	/**
	 * Also a Hashtable keyed by FormIndex, so the same non-null rule applies to score card views.
	 */
	private	Hashtable<FormIndex, View> 	mTableScoreCardList;
	
	ScoreCardView.OnScoreCardChangeListener mScoreCardListener;
	FormEntryModel mFormEntryModel;
	
	/**
	 * Widths are whole ints while the weights and their sum below are floats. Keep the arrays the
	 * same length when changing columns.
	 */
	int[]		mColumnWidths;
	float[]			mColumnWeights;
	float			mSumColWidth;
	
	int paddingLeftPercent;
	int paddingRightPercent;
	
	TreeElement.ShadedType mShadingType;
	
	boolean	bIgnoreGrid;
	
	int mNumOfColumn;

	/**
	 * NONE is a distinct value, so code that switches on mCaptionBasedType must handle all three
	 * cases.
	 */
	public enum CaptionBasedGridType {ROW, COLUMN, NONE};
	CaptionBasedGridType mCaptionBasedType;
	
	Cursor mCheckListCursor;
	
	View lastSelected;

	int mScreenWidth;

	boolean bJLLGrid;
	boolean bButtonGrid;
	boolean bScoreCard;
	boolean bUtilizingFullScreenWidth;
	boolean bRowCountDisplay;

	int countColWidth;

	boolean bUseVerticalCaption;
	int captionHeight;

	boolean	bScoreLastBorder;

	boolean bBorderAboveDrawn;
	boolean bBorderBelowDrawn;
	
	private QuestionView.OnQuestionViewChangeListener qvChangeListener;
	
	private Context ctx;
    private Button bluetoothButton;
    private TextView itemsFoundTextView;
    private BluetoothScanner bluetoothScanner; // Bluetooth functionality
	
}
