package org.raltalor.collect.android.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.renvorio.doforms.android.activities.NFCActivity;
import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.doforms.android.utilities.BarcodeNFCParsingUtils;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.LookupUtils;
import com.renvorio.doforms.android.views.FixedTableQuesionView;
import com.renvorio.doforms.android.views.PODTableLayout;
import com.renvorio.powereqmobile.android.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Vector;

import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.data.IAnswerData;
import org.elrovex.core.model.data.LongData;
import org.elrovex.core.model.data.SelectMultiData;
import org.elrovex.core.model.data.StringData;
import org.elrovex.core.model.data.helper.Selection;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.form.api.FormEntryCaption;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.database.FileDbAdapter;
import org.raltalor.collect.android.views.QuestionView;

/**
 * The question gives no answer of its own: getAnswer returns null and clearAnswer and setFocus do
 * nothing, because the tables write their values straight into the row elements of the form
 * instance.
 */
public class PODWidget extends QuestionView {
	private static final String logTag = "PODWidget";
	private FormEntryModel mFormEntryModel;
	/**
	 * Starts as the question's index and is replaced by a table's index whenever rows are deleted,
	 * since deleting repeat rows changes the indexes that follow.
	 */
	private FormIndex mFormIndex = null;
	private String mInstancePath;
	/**
	 * Scanned or read value that matched no manifest row; setNotFoundID stores it before the
	 * not-found dialog, and addNotInManifestRow uses it as the new row's ID.
	 */
	private String mNotFoundId;
	// OSD status flag
	public static final int STATUS_NOT_DELIVERED = 1; // 001
	/**
	 * Each flag is its own bit, so one status holds several at once; for example 2 | 4 = 6 means
	 * delivered and short, and the isX helpers at the end test single bits.
	 */
	public static final int STATUS_DELIVERED = 2; // 010
	public static final int STATUS_SHORT = 4; // 0100;
	public static final int STATUS_OVER = 8; // 01000;
	public static final int STATUS_DAMAGED = 16;// 010000
	public static final int STATUS_REJECTED = 32; // 0100000
	public static final int STATUS_DELIVERED_COMPLETED = 64; // 1000000
	/**
	 * The next flags mark where a row came from rather than the delivery outcome: NOT_IN_MANIFEST
	 * for scanned items with no manifest match, NOT_DELIVERED_INTER_FORM for table-backed manifest
	 * rows kept by deleteRelevantRow, and NEW_ROW for rows appended in none-data mode.
	 */
	public static final int STATUS_NOT_IN_MANIFEST = 128;
	public static final int STATUS_NOT_DELIVERED_INTER_FORM = 256;
	public static final int STATUS_DUMMY_ROW = 512;
	public static final int STATUS_NEW_ROW = 1024;

	// POD widget attribute
	public static final String KIND_DELIVERY = "delivery";
	public static final String KIND_PICKUP = "pickup";
	public static final String MANIFEST_TYPE_MULTI = "multi";
	public static final String MANIFEST_TYPE_SINGLE = "single";
	public static final String MANIFEST_TYPE_NONE = "none";
	/**
	 * The method chooses the capture button: button hides both, scan shows only the barcode button
	 * and read shows only the NFC button; any other value keeps the layout's default visibility.
	 */
	public static final String METHOD_BUTTON = "button";
	public static final String METHOD_SCAN = "scan";
	public static final String METHOD_READ = "read";

    public static final String POD_DATA_SOURCE_MANIFEST = "manifest";
    public static final String POD_DATA_SOURCE_FORM = "form";
    public static final String POD_DATA_SOURCE_INTER_FORM = "inter form";
    /**
     * With this source there is no manifest to match, so scans build new manifest rows, the
     * manifest pass of calcOSDReport is skipped, and delivered items get the NOT_IN_MANIFEST and
     * OVER bits.
     */
    public static final String POD_DATA_SOURCE_NONE = "none"; // No any data in PODWidget preload
	public static final String ITEM_PER_ROW_MULTI = "multi";
	/**
	 * In single mode each row stands for one item: a Damaged or Rejected cell with any value
	 * counts as 1, and a missing Qty column counts as 1.
	 */
	public static final String ITEM_PER_ROW_SINGLE = "single";
	/**
	 * Across shows the three counts as cells of one table row; any other value shows three text
	 * views instead.
	 */
	public static final String OSD_REPORT_SHOW_TYPE_ACROSS = "across";
	public static final String OSD_REPORT_SHOW_TYPE_DOWN = "down";

	/**
	 * Set true by the constructor; the button handlers consult the listener only when this is set.
	 */
	private boolean isCreateFormView = false;
	private boolean isAllowDelivery = false;
	private boolean isAllowPickup = false;
	/**
	 * Forced to false in the constructor when the delivered table is hidden, so its edit column
	 * never shows then.
	 */
	private boolean isAllowEditDeliveredTable = false;
	/**
	 * Single-item settings: allow marking damaged, allow delivering an item marked damaged, and
	 * allow marking rejected; they decide which checkboxes the scan confirmation dialog shows and
	 * whether a ticked damaged box makes the item rejected.
	 */
	private boolean isSingleAllowDamged = false;
	private boolean isSingleAllowDeliverDamged = false;
	private boolean isSingleAllowRejected = false;
	private String kind = "";
	private String manifestType = "";
	private String method = "";
	/**
	 * Stop value from the stop filter expression, set by setAnswer for multi-stop manifests; it
	 * limits matching, counting and visibility to rows whose stop cell compares equal through
	 * compareStop.
	 */
	private String stopNo = "";
	private String itemPerRow = "";
	/**
	 * Overwritten in the constructor by the template element's data source.
	 */
	private String podDataSource = POD_DATA_SOURCE_MANIFEST; // Default manifest
	private boolean isCustomerSign = false;
	private boolean isCarrierSign = false;

	// Delivery manifest table
	private PODTableLayout manifestTable = null;

	// Delivered table
	private PODTableLayout deliveredTable = null;

	// OSD report table
	private TextView overTextView = null;
	private TextView shortTextView = null;
	private TextView damagedTextView = null;
	private PODTableLayout osdReportTable = null;
	private String osdReportShowType = "";
	/**
	 * Recomputed from zero on each calcOSDReport call, never updated piecemeal.
	 */
	private int overCount = 0;
	private int shortCount = 0;
	private int damagedCount = 0;

	/**
	 * Row record waiting to be delivered while a dialog is open; the damaged confirmation and scan
	 * confirmation handlers pass it to deliverItem or updateManifestRow.
	 */
	private TreeElement deliveredElement = null;
	private OnQuestionViewChangeListener listener = null;

	private TreeElement podTreeElement = null;
	/**
	 * Position among a table row's cells of the cell holding the stop value; stays 0 when the
	 * column is not found, so the first cell is then compared.
	 */
	private int stopFilterColumn = 0;
	/**
	 * One holder object handed to both tables, and the constructor logs its value once both are
	 * built.
	 */
	private AutoID maxAutoID = new AutoID();

	// Quantities of the item being delivered
	private int qty = 0;
	private int damagedQty = 0;
	private int rejectedQty = 0;
	private int actual = 0;
	/**
	 * Tell whether the row had an Actual value and a Qty column; without them actual falls back to
	 * qty and qty to 1 for single items.
	 */
	private boolean hasActual = false;
	private boolean hasQty = false;

	/**
	 * Mutable int box; passing the object instead of an int lets a table update the value that the
	 * widget later reads through the same reference.
	 */
	public class AutoID {
		public int value = 0;
	}
	
	/**
	 * The change button sits two levels below its TableRow, and the row's first cell is tagged
	 * with a cell element whose parent is the delivered row record; that record is undone, and any
	 * other view nesting or tag is ignored.
	 */
	private View.OnClickListener changeButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(logTag, "changeButtonClickListener");
			if( v.getParent() == null || 
				v.getParent().getParent() == null || 
				!(v.getParent().getParent() instanceof TableRow) ) {
				return;
			}
			TableRow tableRow = (TableRow) v.getParent().getParent();
			if( tableRow.getChildAt(0).getTag() != null && tableRow.getChildAt(0).getTag() instanceof TreeElement ) {
				TreeElement row = (TreeElement)(tableRow.getChildAt(0).getTag());
				undoDeliveredItem(row.getParent());
			}
		}
	};
	
	public PODWidget(Context context, FormEntryModel formEntryModel, FormIndex formIndex, OnQuestionViewChangeListener listener, String mInstancePath) {
		super(context, mInstancePath);
		this.listener = listener;
		this.isCreateFormView = true;
		mFormEntryModel = formEntryModel;
		mFormIndex = formIndex;
		this.mInstancePath = mInstancePath;
		// Inflating with attachToRoot true puts the layout inside this view, so every findViewById
		// below searches it.
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.pod_widget, this, true);

		FormEntryCaption questionCaption = new FormEntryCaption(
				mFormEntryModel.getForm(), formIndex);
		// Hide question title
		TextView questionTextView = (TextView) findViewById(android.support.v4.R.id.title);
		questionTextView.setVisibility(View.GONE);

		// Settings are read from the template element of the repeat that holds the question, not
		// from a single instance row.
		podTreeElement = getTreeElement(formIndex);
		isAllowDelivery = podTreeElement.isAllowDelivery();
		isAllowPickup = podTreeElement.isAllowPickup();
		podDataSource = podTreeElement.getPODDataSource();
		// The delivered table can only be edited while it is shown.
		if( podTreeElement.isShowDeliveredPickupTable() )
		{
		    isAllowEditDeliveredTable = podTreeElement.isAllowEditDeliveredTable();
		} else {
			isAllowEditDeliveredTable = false;
		}
		kind = podTreeElement.getKind();
		manifestType = podTreeElement.getStopType();
		method = podTreeElement.getMethod();
		isSingleAllowDamged = podTreeElement.isSingleAllowDamaged();
		isSingleAllowDeliverDamged = podTreeElement.isSingleAllowDeliverDamaged();
		isSingleAllowRejected = podTreeElement.isSingleAllowRejected();
		isCustomerSign = podTreeElement.isCustomerSign();
		isCarrierSign = podTreeElement.isCarrierSign();
		itemPerRow = podTreeElement.getItemPerRow();
		
		// Both buttons get their listeners first; the method setting then decides which one is
		// visible.
		initBarcodeButton();
		initNFCButton();
		// Allow barcode scanning or not
		if (METHOD_BUTTON.equals(podTreeElement.getMethod())) {
			findViewById(R.id.barcode_button).setVisibility(View.GONE);
			findViewById(R.id.nfc_button).setVisibility(View.GONE);
		} else if (METHOD_SCAN.equals(podTreeElement.getMethod())) {
			findViewById(R.id.barcode_button).setVisibility(View.VISIBLE);
			findViewById(R.id.nfc_button).setVisibility(View.GONE);
		} else if (METHOD_READ.equals(podTreeElement.getMethod())) {
			findViewById(R.id.barcode_button).setVisibility(View.GONE);
			findViewById(R.id.nfc_button).setVisibility(View.VISIBLE);
		}

		// Pickup or delivery header title
		if (KIND_PICKUP.equals(kind)) {
			((TextView) findViewById(R.id.delivery_manifest_caption))
					.setText(getResources().getString(
							R.string.pick_up_manifest));
			((TextView) findViewById(R.id.delivered_caption))
					.setText(getResources().getString(R.string.picked_up));
		} else {
			((TextView) findViewById(R.id.delivery_manifest_caption))
					.setText(getResources().getString(
							R.string.delivery_manifest));
			((TextView) findViewById(R.id.delivered_caption))
					.setText(getResources().getString(R.string.delivered));
		}

		// A non-empty long caption replaces the kind caption of the manifest table and is rendered
		// as HTML.
		if (questionCaption.getLongText() != null
				&& !questionCaption.getLongText().equals("")) {
			((TextView) findViewById(R.id.delivery_manifest_caption))
					.setText(Html.fromHtml(questionCaption.getLongText()));
		}

		// OSD report
		LinearLayout osdReportLayout = (LinearLayout) findViewById(R.id.osd_report);
		this.osdReportShowType = podTreeElement.getOSDReportShowType();

		// The report views are only looked up when the report is shown, and calcOSDReport checks
		// the same setting before writing to them.
		if (podTreeElement.isShowOSDReport()) {
			osdReportLayout.setVisibility(View.VISIBLE);

			overTextView = (TextView) findViewById(R.id.over_text);
			shortTextView = (TextView) findViewById(R.id.short_text);
			damagedTextView = (TextView) findViewById(R.id.damaged_text);
			osdReportTable = (PODTableLayout) findViewById(R.id.osd_report_table);
			// The three column titles here fix the cell order over, short, damaged that
			// calcOSDReport writes into.
			if (podTreeElement.getOSDReportShowType().equals("across")) {
				overTextView.setVisibility(View.GONE);
				shortTextView.setVisibility(View.GONE);
				damagedTextView.setVisibility(View.GONE);
				osdReportTable.setVisibility(View.VISIBLE);
				ArrayList<String> columns = new ArrayList<String>();
				columns.add(getResources().getString(R.string.osd_report_over));
				columns.add(getResources().getString(R.string.osd_report_short));
				columns.add(getResources().getString(R.string.osd_report_damaged));
				osdReportTable.buildOSDReportView(mFormEntryModel, formIndex,
						columns);
			} else {
				overTextView.setVisibility(View.VISIBLE);
				shortTextView.setVisibility(View.VISIBLE);
				damagedTextView.setVisibility(View.VISIBLE);
				osdReportTable.setVisibility(View.GONE);
			}
		} else {
			osdReportLayout.setVisibility(View.GONE);
		}

		// The manifest table gets the AutoID holder before buildView and the delivered table only
		// after its buildView, then the widget logs the value both left in it.
		buildDeliveryManifestTable();
		buildDeliveredTable();
        deliveredTable.setMaxAutoID(maxAutoID);
        Log.i(logTag, "PODWidget max auto-id:"+maxAutoID.value);
		// Needs the manifest table's first data row, so it can only run after the table is built.
		// setAnswer filters by this column, so it runs before setAnswer.
		stopFilterColumn = getStopFilterColumn();
		setAnswer();
		
		// Button visibility is updated last, after setAnswer has hidden or shown the manifest rows
		// it depends on.
		if (podTreeElement.isShowDeliveredPickupTable() )
		{
			findViewById(R.id.delivered_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.delivered_layout).setVisibility(View.GONE);
		}
		showHideScanReadButton();
	}

	/**
	 * Adds a delivered row for the stored not-found value; not damaged gives 128 | 8 | 2 = 138,
	 * damaged gives 128 | 16 | 8 | 2 = 154. setNotFoundID must have been called first.
	 */
	public void addNotInManifestRow(boolean isDamaged) {

		if (isDamaged) {
			deliveredTable.addRow(mNotFoundId,
					STATUS_NOT_IN_MANIFEST | STATUS_DAMAGED
							| STATUS_OVER | STATUS_DELIVERED);
		} else {
			deliveredTable.addRow(mNotFoundId,
					STATUS_NOT_IN_MANIFEST | STATUS_OVER | STATUS_DELIVERED);
		}
	}

	/**
	 * A non-null index from deleteRow means a row left the tree, so the delivered table renumbers
	 * its indexes from 0 and both the delivered table and the widget take the manifest table's
	 * index.
	 */
	public void deleteManifestRow(TreeElement row) {
		FormIndex tableRow = manifestTable.deleteRow(row);
		if (tableRow != null) {
			deliveredTable.refreshFormIndex(0);
			deliveredTable.setFormIndex(manifestTable.getFormIndex());
			mFormIndex = manifestTable.getFormIndex();
		}
	}
	
	/**
	 * Marks a scanned item as damaged and/or rejected without delivering it: finds the manifest
	 * row by the record's AutoID, writes a yes selection into or clears its Damaged and Rejected
	 * cells, redraws those cells and ORs STATUS_REJECTED into the row's status when rejected. A
	 * false isRejected never clears the bit.
	 */
	public void updateManifestRow(TreeElement row, boolean isDamaged, boolean isRejected) {
		int autoID = 0;
		// Uses the first child whose name contains __AutoID and has a value; with none found
		// autoID stays 0, and text that is not an integer makes Integer.parseInt throw
		// NumberFormatException.
		for (int i = 0; i < row.getNumChildren(); i++) {
			if (row.getChildAt(i).getName().contains("__AutoID")
					&& row.getChildAt(i).getValue() != null
					&& row.getChildAt(i).getValue().getValue() != null) {
				autoID = Integer.parseInt(row.getChildAt(i).getValue()
						.getValue().toString());
				break;
			}
		}

		TableRow tableRow = manifestTable.getRow(autoID);
		if (tableRow != null) {
			Vector<Selection> sels = new Vector<Selection>();
			// The same single yes selection vector is written into both the Rejected and the
			// Damaged cells.
			sels.add(new Selection("yes"));
			for (int i = 0; i < tableRow.getChildCount(); i++) {
				TreeElement s = (TreeElement) tableRow.getChildAt(i).getTag();
				if( s != null ) {
					if (s.getName().contains("__Rejected")) {
						if (isRejected == true) {
							s.setValue(new SelectMultiData(sels));
						} else {
							s.setValue(null);
						}
						// refreshCell must come after setValue, because it compares the cell
						// widget with the value now in the model.
						refreshCell(tableRow.getChildAt(i));
					} else if (s.getName().contains("__Damaged")) {
						if (isDamaged == true) {
							s.setValue(new SelectMultiData(sels));
						} else {
							s.setValue(null);
						}
						refreshCell(tableRow.getChildAt(i));
					}
				}
			}

			// The first cell's tag is a cell element, and its parent is the row record that holds
			// the __Status child.
			if( (TreeElement)(tableRow.getChildAt(0).getTag()) != null ) {
				TreeElement tobEle = ((TreeElement)(tableRow.getChildAt(0).getTag())).getParent();
				if( tobEle != null )
				{
					for (int j = 0; j < tobEle.getNumChildren(); j++) {
						TreeElement s2 = tobEle.getChildAt(j);
						if (s2.getName().contains("__Status")) {
							if (isRejected == true) {
								int status = parseInt(s2.getValue());
								// OR sets the rejected bit and keeps it when it is already set.
								status = status | STATUS_REJECTED;
								s2.setValue(new LongData((long)status));
								// The TableRow tag mirrors the status so refresh, calcOSDReport
								// and findMatchElm can filter rows without reading the tree.
								tableRow.setTag(status);
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Writes a new status into the manifest row found by the record's AutoID and sets its
	 * visibility: a completed row is hidden, a not-delivered or new row is shown and made
	 * read-only only if rejected, and other statuses keep their visibility. Returns the manifest
	 * row record, or null when no row or first-cell tag is found.
	 */
	public TreeElement updateManifestRow(TreeElement row, int status) {
		int autoID = 0;
		for (int i = 0; i < row.getNumChildren(); i++) {
			if (row.getChildAt(i).getName().contains("__AutoID")
					&& row.getChildAt(i).getValue() != null
					&& row.getChildAt(i).getValue().getValue() != null) {
				autoID = Integer.parseInt(row.getChildAt(i).getValue()
						.getValue().toString());
				break;
			}
		}

		TreeElement parentTreeElement = null;
		TableRow tableRow = manifestTable.getRow(autoID);
		if (tableRow != null) {
			if (isDeliveredCompleted(status)) {
				tableRow.setVisibility(View.GONE);
			}
			else if( isNotDelivered(status) ||
                     isNewRow(status) ) {
				tableRow.setVisibility(View.VISIBLE);
				if( isRejected(status) ) {
					manifestTable.setRowReadOnly(tableRow, true);
				} else {
					manifestTable.setRowReadOnly(tableRow, false);
				}
			}

			if( (TreeElement)(tableRow.getChildAt(0).getTag()) != null ) {
				parentTreeElement = ((TreeElement)(tableRow.getChildAt(0).getTag())).getParent();
				if( parentTreeElement != null )
				{
					for (int j = 0; j < parentTreeElement.getNumChildren(); j++) {
						TreeElement s2 = parentTreeElement.getChildAt(j);
						// For single items captured by scan or read the loop visits every child,
						// so it writes both Status and Damaged; otherwise it stops at the first
						// Status child.
						if( isSingleItem() && !METHOD_BUTTON.equals(getMethod()) ) { // Row record
							if (s2.getName().contains("__Status")) {
								s2.setValue(new LongData((long)status));
							} else if (s2.getName().contains("__Damaged")) {
								// Damaged is only set here, never cleared, when the new status has
								// the damaged bit.
								if( isDamaged(status) ) {
									Vector<Selection> sels = new Vector<Selection>();
									sels.add(new Selection("yes"));
									s2.setValue(new SelectMultiData(sels));
								}
							}
						} else { // Detail record
							if (s2.getName().contains("__Status")) {
								s2.setValue(new LongData((long)status));
								break;
							}
						}
					}
				}
			}
			
			// Tag and __Status get the same value so both views of the row agree.
			tableRow.setTag(status);
			// Hiding or showing a row changes which rows border each other, so the borders are
			// redrawn.
			manifestTable.setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
		}
		return parentTreeElement;
	}

	/**
	 * Adds the given quantities to a manifest row's cells: a Qty cell holding 3 with qty 2 becomes
	 * 5. The parameters qty and damagedQty hide the fields of the same names, so the additions
	 * change only the locals. The row is hidden only when status equals STATUS_DELIVERED_COMPLETED
	 * exactly, so 64 | 16 leaves it visible.
	 */
	public void updateManifestRow(TreeElement row, int qty, int damagedQty, int rejectedQty, int status) {
		int autoID = 0;
		for (int i = 0; i < row.getNumChildren(); i++) {
			if (row.getChildAt(i).getName().contains("__AutoID")
					&& row.getChildAt(i).getValue() != null
					&& row.getChildAt(i).getValue().getValue() != null) {
				autoID = Integer.parseInt(row.getChildAt(i).getValue()
						.getValue().toString());
				break;
			}
		}

		TableRow tableRow = manifestTable.getRow(autoID);
		if (tableRow != null) {
			if (status == STATUS_DELIVERED_COMPLETED) {
				tableRow.setVisibility(View.GONE);
			} else {
				tableRow.setVisibility(View.VISIBLE);
			}
			
			for (int i = 0; i < tableRow.getChildCount(); i++) {
				View childView = tableRow.getChildAt(i);
				TreeElement s = (TreeElement) childView.getTag();
				if( s != null )
				{
                    IAnswerData answer = s.getValue();
					if (s.getName().contains("__Qty")) {
                        int oldQty = 0;
                        if( answer!= null && answer.getValue() != null )
                            oldQty = parseInt(answer);
						qty += oldQty;
						s.setValue(new LongData((long)qty));
						refreshCell(childView);
                    } else if (s.getName().contains("__Actual")) {
                    } else if (s.getName().contains("__Damaged")) {
                        // Without the single damaged option the Damaged cell is a count and is
                        // summed; with it the cell is a checkbox that gets yes once any damaged
                        // quantity is given, and is never cleared here.
                        if( !isSingleAllowDamged ) { // Real damaged quantity
                            int oldDmgQty = 0;
                            if( answer!= null && answer.getValue() != null )
                                oldDmgQty = parseInt(answer);
                            damagedQty += oldDmgQty;
                            s.setValue(new LongData((long)damagedQty));
                        } else { // Damaged checkbox
                            if( damagedQty > 0 ) {
                                Vector<Selection> sels = new Vector<Selection>();
                                sels.add(new Selection("yes"));
                                s.setValue(new SelectMultiData(sels));
                            }
                        }
						refreshCell(childView);
					}
				}
			}

			if( (TreeElement)(tableRow.getChildAt(0).getTag()) != null ) {
				TreeElement tobEle = ((TreeElement)(tableRow.getChildAt(0).getTag())).getParent();
				if( tobEle != null )
				{
					for (int j = 0; j < tobEle.getNumChildren(); j++) {
						TreeElement s2 = tobEle.getChildAt(j);
						if (s2.getName().contains("__Status")) {
							s2.setValue(new LongData((long)status));
							break;
						}
					}
				}
				
				// On the tablet activity the manifest row's form index is passed to
				// setSelectedIntactByFormIndex so that row becomes the selected entry.
				if(getContext() instanceof FormEntryTabletActivity) {
					FormIndex manifestFormIndex = manifestTable.findFormIndexByTreeElement((TreeElement)(tableRow.getChildAt(0).getTag()));
					((FormEntryTabletActivity)getContext()).setSelectedIntactByFormIndex(manifestFormIndex, 1000);
				}
			}

			tableRow.setTag(status);
			manifestTable.setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
		}
	}

	/**
	 * Pushes the model's answer into a cell widget only when it differs from what the widget
	 * shows: one side null and the other not means update, both null or equal in value or display
	 * text means return. Example: after a Qty element is set to 5 while the widget still shows 3,
	 * setAnswer redraws it as 5. Views that are not QuestionView are ignored.
	 */
	private void refreshCell(View cellView) {
		if( cellView == null || !(cellView instanceof QuestionView))
			return;
		IFormViewQuestionWidget w = (IFormViewQuestionWidget)(((QuestionView)cellView).getWidgetClass());
		FormEntryPrompt p = mFormEntryModel.getQuestionPrompt(w.getQuesionView().getFormIndex());

        IAnswerData newAnswer = w.getQuesionView().getAnswer();
		IAnswerData oldAnswer = p.getAnswerValue();

		if ((newAnswer != null && oldAnswer == null) ||
				(oldAnswer != null && newAnswer == null)) {

		} else if (oldAnswer != null && newAnswer != null) {
			if( newAnswer.getValue().equals(oldAnswer.getValue()) || newAnswer.getDisplayText().equals(oldAnswer.getDisplayText())) {
                return; // don't change anything
			}
		} else {
			return; // both answers are empty
		}
		Log.i(logTag, "refreshView to new: "+p.getAnswerText()+", old:"+(newAnswer != null ? newAnswer.getDisplayText() : "null"));
		w.setAnswer(p);
	}

	/**
	 * Same as deleteManifestRow with the tables swapped, and it also reruns the form's
	 * triggerables at the new index so calculations that use the rows see the removal.
	 */
	public void deleteDeliveredRow(TreeElement row) {
		FormIndex tableRow = deliveredTable.deleteRow(row);
		if (tableRow != null) {
			manifestTable.refreshFormIndex(0);
			manifestTable.setFormIndex(deliveredTable.getFormIndex());
			mFormIndex = deliveredTable.getFormIndex();
			mFormEntryModel.getForm().triggerTriggerables(mFormIndex.getReference());
		}
	}

	/**
	 * Applies the stored form state: first locks both tables and buttons once the form is signed
	 * off with a customer or carrier signature, then for an inter-form source enables the capture
	 * button only when the source is filled, then filters rows by stop or data source, and finally
	 * recounts the report.
	 */
	public void setAnswer() {
		Log.i(logTag, "setAnswer ref:"+mFormIndex.getReference());
		FormEntryCaption fcParent = new FormEntryCaption(mFormEntryModel.getForm(), mFormIndex);
		// The stop expression is evaluated here only to log it; the multi-manifest branch
		// evaluates it again for use.
		Log.i(logTag, "setAnswer stopRef:"+fcParent.getAnswerByCondExpr(fcParent.getStopFilter()));

		if( (isCustomerSign || isCarrierSign) && fcParent.isPODSignOff() )
		{
			Log.i(logTag, "setAnswer set POD un-editable");
			Button button = (Button)findViewById(R.id.barcode_button);
			button.setEnabled(false);
			button = (Button)findViewById(R.id.nfc_button);
			button.setEnabled(false);
			manifestTable.setReadOnly(true);
			deliveredTable.setReadOnly(true);
		}
		
		if (podDataSource.equals(POD_DATA_SOURCE_INTER_FORM)) { // inter form data source
			if (isInterFormFilled() == true)
			{
				showInterFormRow();
				if (METHOD_SCAN.equals(podTreeElement.getMethod())) {
					Button button = (Button)findViewById(R.id.barcode_button);
					button.setEnabled(true);
				} else if (METHOD_READ.equals(podTreeElement.getMethod())) {
					Button button = (Button)findViewById(R.id.nfc_button);
					button.setEnabled(true);
				}
			} else
			{
				if (METHOD_SCAN.equals(podTreeElement.getMethod())) {
					Button button = (Button)findViewById(R.id.barcode_button);
					button.setEnabled(false);
				} else if (METHOD_READ.equals(podTreeElement.getMethod())) { 
					Button button = (Button)findViewById(R.id.nfc_button);
					button.setEnabled(false);
				}
			}
		}
		
		if (manifestType.equals(MANIFEST_TYPE_MULTI)) {
			// A null result gives an empty stop, which compareStop matches only against rows whose
			// stop cell is empty, because an empty string fails the numeric parse.
			Object stopResult = fcParent.getAnswerByCondExpr(fcParent.getStopFilter());	
			if (stopResult != null) {
				stopNo = stopResult.toString();
			} else {
				stopNo = "";
			}

			refresh(stopNo);
		} else {
			// A single manifest from a manifest or form source skips refresh, so neither
			// irrelevant-row removal nor status filtering runs for it here.
			if (podDataSource.equals(POD_DATA_SOURCE_INTER_FORM) || isNoneDataSource() ) {
				refresh("");
			}
		}

		calcOSDReport();
	}

	/**
	 * Brings manifest rows up to date with the source rows that the calculate path returns. A
	 * source AutoID whose manifest row has exactly STATUS_NOT_DELIVERED_INTER_FORM gets its tag
	 * set back to NOT_DELIVERED; the tree's __Status is not changed. A source AutoID with no
	 * manifest row is collected, and each repeat instance holding a collected AutoID is then built
	 * as a new NOT_DELIVERED row.
	 */
	private void showInterFormRow()
	{
		FormEntryCaption fcParent = new FormEntryCaption(mFormEntryModel.getForm(), mFormIndex);
		Object result = fcParent.getAnswerByCondExpr(podTreeElement.getCalculatePath());
		Log.i(logTag, "showInterFormRow: ["+podTreeElement.getCalculatePath()+"]-->"+result);
		Vector<Integer> failExistAutoIDs = new Vector<Integer>();
		Vector<?> v;
		int count = 0;
		if (result instanceof Vector<?>) {
			v = (Vector<?>) result;
			if (v.size() > 0) {
				for (int i = 0; i < v.size(); i++) {
					TreeElement ref = (TreeElement)v.elementAt(i);
					for( int j=0; j<ref.getNumChildren();j++) {
						// Find the AutoID at source form
						TreeElement autoIDElm = ref.getChildAt(j);
						// Only the first __AutoID child with a value counts for each source row,
						// because the loop breaks after handling it.
						if( !autoIDElm.getName().contains("__AutoID") || autoIDElm.getValue() == null)
							continue;
						int autoID = Integer.parseInt(autoIDElm.getValue().getValue().toString());
						TableRow tableRow = manifestTable.getRow(autoID);
						if( tableRow != null ) { // The source form is filled
							int status = Integer.parseInt(tableRow.getTag().toString());
							// This is an equality test, so a tag carrying any other bit next to
							// the inter-form bit is left as it is.
							if( status == STATUS_NOT_DELIVERED_INTER_FORM ) {
								tableRow.setTag(STATUS_NOT_DELIVERED); // Remove the 'NOT_DELIVERED_INTER_FORM' tag
								Log.i(logTag, "showInterFormRow update auto_id:"+autoID+", ref:"+ref.getRef()+", status"+status);
							}
						} else { // The ref element is new appended to source form
							count++;
							Log.i(logTag, "showInterFormRow not in manifes: auto_id:"+autoID+", ref:"+ref.getRef());
							failExistAutoIDs.add(autoID);
						}
						break;
					}
				}
			}
		}
		
		if( count > 0 )
		{
			TreeReference refChildInstance = null;
			refChildInstance = mFormEntryModel.getForm().getChildInstanceRef(
					mFormIndex);
			// Genericizing drops the instance positions, so expanding yields every instance of
			// this repeat in the current form.
			Vector<TreeReference> v2 = mFormEntryModel.getForm().getInstance().expandReference(refChildInstance.genericize());			
			System.out.println("showInterFormRow destRef: "+refChildInstance+", v:"+v2);

			for (int i = 0; i < v2.size(); i++) {
				TreeReference destRef = v2.elementAt(i);
				TreeElement ref = mFormEntryModel.getForm().getInstance()
						.resolveReference(destRef);
				
				// Check if the column existed
				if( !manifestTable.isColExisted("__Status") )
				{
					Log.e(logTag, "showInterFormRow: column not existed:"+destRef);
					break;
				}
	
				// The table's column position is used as the child index in the tree row, so the
				// table columns must follow the row's child order.
				int colPos = manifestTable.getColPos("__AutoID");
				TreeElement autoIDElm = ref.getChildAt(colPos);
				
				if( autoIDElm.getValue() != null )
				{
					int autoID = Integer.parseInt(autoIDElm.getValue().getValue().toString());
					if( failExistAutoIDs.contains(autoID) )
					{
						FormIndex manifestFormIndex = manifestTable.findFormIndexByTreeElement(ref);
						manifestTable.buildRow(manifestFormIndex, STATUS_NOT_DELIVERED);
						Log.i(logTag, "showInterFormRow buildRow:"+ref.getRef()+", auto_id:"+autoID);
					}
				}
			}
		}
	}
	
	/**
	 * Reports whether the inter-form source counts as filled: false when the calculate path gives
	 * no Vector, true when any repeat instance has a status without the inter-form bit, or when
	 * that count equals the source size. Example: an empty source Vector gives srcCount 0 and
	 * count 0, so it returns true; 3 source rows with no such instance return false.
	 */
	private boolean isInterFormFilled() {
		FormEntryCaption fcParent = new FormEntryCaption(mFormEntryModel.getForm(), mFormIndex);
		Object result = fcParent.getAnswerByCondExpr(podTreeElement.getCalculatePath());
		boolean isFill = false;
		int count = 0;
		if (!(result instanceof Vector<?>)) {
			Log.i(logTag, "isInterFormFilled: return false due not not sign off");
			return false;
		}
		// Only the size is read, so the unchecked element type is never used.
		int srcCount = ((Vector<TreeElement>)result).size();
		TreeReference refChildInstance = null;
		refChildInstance = mFormEntryModel.getForm().getChildInstanceRef(
				mFormIndex);
		Vector<TreeReference> v2 = mFormEntryModel.getForm().getInstance().expandReference(refChildInstance.genericize());
		Log.i(logTag, "isInterFormFilled destRef: "+refChildInstance+", v:"+v2.size()+", srcCount:"+srcCount);

		for (int i = 0; i < v2.size(); i++) {
			TreeReference destRef = v2.elementAt(i);
			TreeElement ref = mFormEntryModel.getForm().getInstance()
					.resolveReference(destRef);
			
			// Check if the column existed
			if( !manifestTable.isColExisted("__Status") )
			{
				Log.e(logTag, "isInterFormFilled: column not existed:"+destRef);
				break;
			}

			// As in showInterFormRow, the table's column position doubles as the child index in
			// the tree row.
			int colPos = manifestTable.getColPos("__Status");
			TreeElement itemElm = ref.getChildAt(colPos);
			if (itemElm.getValue() != null) {
				int status = Integer.parseInt(itemElm.getValue().getValue().toString());
				if (!isNotDeliveredInterForm(status) ) {
					Log.i(logTag, "isInterFormFilled:"+status+" at: "+destRef);
					count++;
					isFill = true;
				}
			}
		}
		
		if( srcCount == count )
			isFill = true;

		Log.i(logTag, "isInterFormFilled:"+isFill);
		return isFill;
	}

	/**
	 * Returns the AutoIDs of source rows whose status is neither exactly NOT_DELIVERED nor exactly
	 * DELIVERED_COMPLETED; a row with no status value keeps the NOT_DELIVERED default and is left
	 * out, so combined values such as 2 | 4 are included.
	 */
	private Vector<Integer>getInterFormItems(String interFormCalculatePath) {
		FormEntryCaption fcParent = new FormEntryCaption(mFormEntryModel.getForm(), mFormIndex);
		Object result = fcParent.getAnswerByCondExpr(interFormCalculatePath);
		Vector<TreeReference> v = null;
		Vector<Integer> autoIDVector = new Vector<Integer>();
		Log.i(logTag, "getInterFormItems:"+result);
		if (result instanceof Vector<?>) {
			v = (Vector<TreeReference>) result;
			if (v.size() > 0) {
				for (int k = 0; k < v.size(); k++) {
					TreeReference destRef = v.elementAt(k);
					TreeElement ref = mFormEntryModel.getForm().getInstance()
							.resolveReference(destRef);

					int status = STATUS_NOT_DELIVERED;
					int autoID = 0;
					
					for (int m = 0; m < ref.getNumChildren(); m++) {
						TreeElement s2 = ref.getChildAt(m);
						if (s2.getName().contains("__Status") && s2.getValue() != null) {
							status = Integer.parseInt(s2.getValue()
								.getValue().toString());
						} 
						else if (s2.getName().contains("__AutoID")) {
							autoID = Integer.parseInt(s2.getValue().getValue().toString());
						}							
					}
					if( status != STATUS_NOT_DELIVERED && status != STATUS_DELIVERED_COMPLETED) 
					{
						autoIDVector.add(new Integer(autoID));
						Log.i(logTag, "getInterFormItems add auto_id:"+autoID+", ref:"+destRef);
					}
				}
			}
		}
		
		return autoIDVector;
	}

	/**
	 * Takes the name after the last slash of the configured stop column, for example stop_no from
	 * /data/stops/stop_no, and returns the cell position in the manifest's child 1 whose element
	 * has exactly that name. With no slash the whole string is the name; with no match, or any
	 * exception reading that row, the result is 0.
	 */
	protected int getStopFilterColumn()
	{
		String stopFilter = podTreeElement.getStopFilterColumn();
		
		int lastSlash = stopFilter.lastIndexOf("/");
		String stopNoName = stopFilter.substring(lastSlash+1);
		int col = 0;
		try {
			TableRow tableRow = (TableRow)manifestTable.getChildAt(1); // Get the first row
			View v;
			
			for (int i = 0; i < tableRow.getChildCount(); i++) {
				v = tableRow.getChildAt(i);
				if (v.getTag() instanceof TreeElement) {
					TreeElement s = (TreeElement) (v).getTag();
					if (s.getName().equals(stopNoName)) {
						col = i;
						break;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		Log.i(logTag, "getStopFilterColumn stopNoName:"+stopNoName+", ret:"+col);
		return col;
	}

	/**
	 * Matches stops first as text and then as numbers, so 5 and 5.0 match while A and B do not,
	 * because parseDouble throws and the catch returns false. A null row stop also ends in the
	 * catch and gives false.
	 */
	boolean compareStop(String stopNoInRow, String stopNoInCondition) 
	{
		try {
			if( stopNoInRow.equals(stopNoInCondition) || Double.parseDouble(stopNoInRow) == Double.parseDouble(stopNoInCondition) ) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Recounts over, short and damaged in two passes. The manifest pass, skipped for a none data
	 * source, covers tagged rows of the current stop except new and not-in-manifest rows. The
	 * delivered pass only counts not-in-manifest rows. The totals go to the visible report and to
	 * Qty, Over and Damaged attributes on the parent of the manifest's first row element.
	 */
	public void calcOSDReport() {
		// Initialize the over/short/damaged quantity counts
		overCount = 0;
		shortCount = 0;
		damagedCount = 0;

		if( !isNoneDataSource() ) {
			for (int i = 0; i < manifestTable.getChildCount(); i++) { // For each
																		// row
				TableRow rowX = (TableRow) manifestTable.getChildAt(i);
				// Rows without a status tag carry no data and are skipped.
				if( rowX.getTag() == null || rowX.getTag().toString().equals("") )
					continue;
				
				if( manifestType.equals(MANIFEST_TYPE_MULTI) )
				{
					TreeElement itemElm = ((TreeElement) rowX.getChildAt(stopFilterColumn).getTag());				
					String curStopNo = itemElm.getValue() != null && itemElm.getValue().getValue() != null ? itemElm.getValue().getValue().toString() : "";
					if (!compareStop(stopNo, curStopNo) ) {
						continue;
					}
				}

				// Every tagged row must carry a cell element in the tag of its first cell; its
				// parent is the row record whose children give the values.
				TreeElement parentTreeElement = ((TreeElement) rowX.getChildAt(0).getTag()).getParent();
				if (parentTreeElement == null) {
					continue;
				}
	
				int qty = 0;
				int damagedQty = 0;
				int rejectedQty = 0;
				int actual = 0;
				int status = 0;
				boolean canGetQuantity = false;
				boolean hasActualColumn = false;
	
				for (int j = 0; j < parentTreeElement.getNumChildren(); j++) {
					TreeElement s = parentTreeElement.getChildAt(j);
					Log.d(logTag, "calcOSDReport:deliveryManifestTable child: "
							+ s.getName());
					IAnswerData dataValue = s.getValue();
					if (s.getName().contains("__Qty")) {
						qty = parseInt(dataValue);
						canGetQuantity = true;
					} else if (s.getName().contains("__Damaged")) {
						if( isSingleItem() ) {
							if( dataValue != null && dataValue.getValue() != null) { // has cell value
								damagedQty = 1;
							}
						} else {
							damagedQty = parseInt(dataValue);
						}
					} else if (s.getName().contains("__Rejected")) {
						if( isSingleItem() ) {
							if( dataValue != null && dataValue.getValue() != null) { // has cell value
								rejectedQty = 1;
							}
						} else {
							rejectedQty = parseInt(dataValue);
						}
					} else if (s.getName().contains("__Actual")) {
						if(dataValue != null && dataValue.getValue() != null && !dataValue.getValue().toString().trim().equals("") )
						{
							hasActualColumn = true;
							actual = parseInt(dataValue);
						}
					} else if (s.getName().contains("__Status")) {
						if( dataValue != null && dataValue.getValue() != null && !dataValue.getValue().toString().trim().equals("") ) {
							status = parseInt(dataValue);
						}
					}
				}
	
				// A row without a Qty column counts as one item only in single mode; in multi mode
				// its qty stays 0.
				if (canGetQuantity == false) {
					if (isSingleItem()) {
						qty = 1; // Assume the qty value is 1 due to the qty row
								 // without this column
					}
				}
				
				// With no Actual value the full quantity counts as delivered, so the row adds
				// nothing to short or over by itself.
				if( !hasActualColumn ) {
					actual = qty;
				}
				
				if (!isNewRow(status) && !isNotInManifest(status)) {
					// The guard keeps actual from going below zero, since rejected items count
					// toward neither over nor short.
					if( actual >= rejectedQty ) // Except the rejected quantity for Over and Short
						actual -= rejectedQty;
					Log.i(logTag, "rowQty "+qty+" rowStatus "+status+" rejectedQty "+rejectedQty+" rowActual "+actual);
				
					// Short per row: 1 for a single item not delivered, the full qty for a multi
					// item not delivered and not rejected, else qty minus actual or 0 when actual
					// exceeds qty. Example: qty 10, Actual 8, Rejected 2 and delivered gives
					// actual 6 and adds 4.
					shortCount += ( (isSingleItem() && isNotDelivered(status)) ? 1 : (isNotDelivered(status) && !isRejected(status)) ? qty : (actual > qty) ? 0 : qty - actual);
					if( isSingleItem() ) {
						if( isDamaged(status) )
							damagedCount++;
					} else {
						damagedCount += damagedQty;
					}
	
					// Over needs the OVER bit; example: qty 5, Actual 8, Rejected 1 gives actual
					// 7, and since 1 + 7 is more than 5 it adds 7 - 5 = 2.
					if (isOver(status) ) {
						if( isNotInManifest(status) ) {
							overCount++;
						} else {
							if( rejectedQty+actual > qty ) // The real rejected quantity for Over
								overCount += actual - qty;
						}
					}
					
					Log.d(logTag,"calcOSDReport:deliveryManifestTable : shortCount = "+shortCount+" qty = "+qty+" ; damagedQty = "+damagedQty);
				} else {
					continue;
				}			
			}
		}

		// Delivered rows are filtered by stop in the same way before their values are read.
		for (int i = 0; i < deliveredTable.getChildCount(); i++) { // For each
																	// row
			TableRow rowX = (TableRow) deliveredTable.getChildAt(i);
			if( rowX.getTag() == null || rowX.getTag().toString().equals("") )
				continue;

			if( manifestType.equals(MANIFEST_TYPE_MULTI) )
			{
				TreeElement itemElm = ((TreeElement) rowX.getChildAt(stopFilterColumn).getTag());				
				String curStopNo = itemElm.getValue() != null && itemElm.getValue().getValue() != null ? itemElm.getValue().getValue().toString() : "";
				if (!compareStop(stopNo, curStopNo) ) {
					continue;
				}
			}

			TreeElement parentTreeElement = ((TreeElement) rowX.getChildAt(0)
					.getTag()).getParent();
			if (parentTreeElement == null) {
				continue;
			}

			int qty = 0;
			int damagedQty = 0;
			int rejectedQty = 0;
			int actual = 0;
			int status = 0;
			boolean canGetQuantity = false;
			boolean hasActualColumn = false;

			for (int j = 0; j < parentTreeElement.getNumChildren(); j++) {
				TreeElement s = parentTreeElement.getChildAt(j);
				Log.d(logTag, "calcOSDReport:deliveredTable child: "
						+ s.getName());
				IAnswerData dataValue = s.getValue();
				if (s.getName().contains("__Qty")) {
					qty = parseInt(dataValue);
					canGetQuantity = true;
				} else if (s.getName().contains("__Damaged")) {
					if( isSingleItem() ) {
						if( dataValue != null && dataValue.getValue() != null) { // has cell value
							damagedQty = 1;
						}
					} else {
						damagedQty = parseInt(dataValue);
					}
				} else if (s.getName().contains("__Rejected")) {
					if( isSingleItem() ) {
						if( dataValue != null && dataValue.getValue() != null) { // has cell value
							rejectedQty = 1;
						}
					} else {
						rejectedQty = parseInt(dataValue);
					}
				} else if (s.getName().contains("__Actual")) {
					if(dataValue != null && dataValue.getValue() != null && !dataValue.getValue().toString().trim().equals("") )
					{
						hasActualColumn = true;
						actual = parseInt(dataValue);
					}
				} else if (s.getName().contains("__Status")) {
					if( dataValue != null && dataValue.getValue() != null && !dataValue.getValue().toString().trim().equals("") ) {
						status = parseInt(dataValue);
					}
				}
			}

			if (isNotInManifest(status)) {
				if (canGetQuantity == false) {
					if (isSingleItem()) {
						qty = 1; // Assume the qty value is 1 due to the qty row
								 // without this column
					}
				}
	
				if( !hasActualColumn ) {
					actual = qty;
				}
				actual = actual - rejectedQty; // Exclusive the rejected quantity

				Log.i(logTag, "rowQty "+qty+" rowStatus "+status+" rejectedQty "+rejectedQty+" rowActual "+actual);
				
				if( isSingleItem() ) {
					if( isDamaged(status) )
						damagedCount++;
				} else {
					damagedCount += damagedQty;
				}
				// Only with a none data source does a rejected quantity on these rows add to over.
				if (isNoneDataSource()) {
					overCount += rejectedQty;
				}
				Log.d(logTag, "calcOSDReport:deliveredTable : damagedCount = "	+ damagedCount + " overCount = " + overCount);
			} else {
				continue;
			}
		}

		// Refresh the over/short/damaged quantity counts to view
		String strOverCount = overCount > 0 ? Integer.toString(overCount) : "";
		String strShortCount = shortCount > 0 ? Integer.toString(shortCount)
				: "";
		String strDamagedCount = damagedCount > 0 ? Integer
				.toString(damagedCount) : "";

		if (!podTreeElement.isShowOSDReport()) {
			// The report is hidden, and its views are not looked up.
		} else if (osdReportShowType.equals("across")) {
			// Row 1 of the report table holds the value cells in the over, short, damaged order
			// set by the constructor's column list.
			TableRow tableRow = (TableRow) osdReportTable.getChildAt(1);
			((TextView) tableRow.getChildAt(0)).setText(strOverCount);
			((TextView) tableRow.getChildAt(1)).setText(strShortCount);
			((TextView) tableRow.getChildAt(2)).setText(strDamagedCount);

		} else {
			overTextView.setText(getResources().getText(R.string.osd_report_over) + " - "+ strOverCount);
			shortTextView.setText(getResources().getText(R.string.osd_report_short) + " - "+ strShortCount);
			damagedTextView.setText(getResources().getText(R.string.osd_report_damaged) + " - "+ strDamagedCount);

			Log.d(logTag, "calcOSDReport: Over  = " + overTextView.getText() + " Short = "
					+ shortTextView.getText() + " ; Damaged = "
					+ damagedTextView.getText());
		}
		// Unlike the views, the attributes are written even when a count is 0, as the text 0, and
		// use an empty namespace.
		TreeElement rowElm = manifestTable.getFirstRowElm(); // Get the first row
		if( rowElm != null && rowElm.getParent() != null ) {
			rowElm.getParent().setAttribute("", "Qty", String.valueOf(shortCount));
			rowElm.getParent().setAttribute("", "Over", String.valueOf(overCount));
			rowElm.getParent().setAttribute("", "Damaged", String.valueOf(damagedCount));
		}
	}

	/* Add method to handle barcode */
	private void initBarcodeButton() {
		// The listener may veto the scan by returning false; the log text ties that to a failed
		// save of the current answer.
		Button b = (Button) findViewById(R.id.barcode_button);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean bContinue = true;
				if (isCreateFormView && listener != null) {
					if (!listener.onButtonClicked(PODWidget.this)) {
						bContinue = false;
					}
				}

				if (bContinue) {
					startScanning();
				} else {
					Log.d(logTag, "onClick not act due to saving current answer not valid!");
				}
			}
		});
	}

	private void initNFCButton() {
		Button b = (Button) findViewById(R.id.nfc_button);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean bContinue = true;
				if (isCreateFormView && listener != null) {
					if (!listener.onButtonClicked(PODWidget.this)) {
						bContinue = false;
					}
				}
				
				if (bContinue) {
					startReading();					
				} else {
					Log.d(logTag, "onClick not act due to saving current answer not valid!");
				}
			}
		});
		// The button stays enabled only when the device reports an NFC adapter; any Error or
		// Exception from the lookup disables it instead of ending construction.
		try {
			NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getContext());
			if( nfcAdapter != null ) {
				b.setEnabled(true);
			} else {
				b.setEnabled(false);
			}
		} catch (java.lang.Error ex) {
			b.setEnabled(false);
			ex.printStackTrace();
			Log.i(logTag, ex.toString());
		} catch (Exception ex) {
			b.setEnabled(false);
			ex.printStackTrace();
			Log.i(logTag, ex.toString());
		}
	}

	/**
	 * Returns a prompt at the first manifest cell whose name contains __ID and whose value text
	 * equals the target; unlike findMatchElm it searches every row regardless of stop or status,
	 * and returns null with no match.
	 */
	public FormEntryPrompt findMatchItem(String targetStr) {
		for (int i = 0; i < manifestTable.getChildCount(); i++) { // For each row
			TableRow rowX = (TableRow) manifestTable.getChildAt(i);

			for (int j = 0; j < rowX.getChildCount(); j++) {
				View v = rowX.getChildAt(j);
				if (v.getTag() instanceof TreeElement) {
					TreeElement s = (TreeElement) v.getTag();
					if( s.getName().contains("__ID") ) {
						if (s.getValue() != null ) {
							if (targetStr.equals(s.getValue().toString())) {
								return new FormEntryPrompt(
										mFormEntryModel.getForm(),
										manifestTable
												.findFormIndexByTreeElement(s));
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the __ID cell of the first manifest row whose value text equals the target, or null.
	 * Rows tagged with the inter-form bit are skipped, and with a multi-stop manifest and a
	 * non-empty stop so are rows of other stops; rows without a tag are searched unfiltered.
	 */
	public TreeElement findMatchElm(String targetStr) {
        for (int i = 0; i < manifestTable.getChildCount(); i++) { // For each row
            TableRow rowX = (TableRow) manifestTable.getChildAt(i);

            if( rowX.getTag() != null && !rowX.getTag().toString().equals("") ) {
                if( isNotDeliveredInterForm(Integer.parseInt(rowX.getTag().toString())) ) { // Filter the row with 'NOT_DELIVERED_INTER_FORM' property
                    continue;
                }
                if (manifestType.equals(MANIFEST_TYPE_MULTI) && stopNo != null && !stopNo.equals("")) {
                    TreeElement itemElm = ((TreeElement) rowX.getChildAt(stopFilterColumn).getTag());
                    String curStopNo = itemElm.getValue() != null && itemElm.getValue().getValue() != null ? itemElm.getValue().getValue().toString() : "";
                    if (!compareStop(stopNo, curStopNo) ) {
                        continue;
                    }
                }
            }

            for (int j = 0; j < rowX.getChildCount(); j++) {
                View v = rowX.getChildAt(j);
                if (v.getTag() instanceof TreeElement) {
                    TreeElement s = (TreeElement) v.getTag();
                    if( s.getName().contains("__ID") ) {
                        if (s.getValue() != null) {
                            if (targetStr.equals(s.getValue().toString())) {
                                return s;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

	private void buildDeliveryManifestTable() {
		// The manifest table gets the shared AutoID holder, the kind and a back reference to this
		// widget before buildView fills it from the form.
		this.manifestTable = (PODTableLayout) findViewById(R.id.delivery_manifest_table);
		this.manifestTable.setMaxAutoID(maxAutoID);
		this.manifestTable.setKind(kind);
		this.manifestTable.setPodWidget(this);
		this.manifestTable.buildView(mFormEntryModel, mFormIndex, listener, mInstancePath);
	}

	private void buildDeliveredTable() {
		// The delivered table hides the Over column, shows the Rejected column and an edit column
		// only when editing is allowed, and routes its change buttons to undoDeliveredItem.
		this.deliveredTable = (PODTableLayout) findViewById(R.id.delivered_table);
		deliveredTable.setTableType(1);
		deliveredTable.setKind(kind);
		deliveredTable.setChangeButonOnClickListener(changeButtonClickListener);
		deliveredTable.setShowOverColumn(false);
		deliveredTable.setShowRejectedColumn(true);
		deliveredTable.setShowEditColumn(isAllowEditDeliveredTable);
		deliveredTable.setPodWidget(this);
		deliveredTable.buildView(mFormEntryModel, mFormIndex, listener, mInstancePath);
	}

	/**
	 * Returns the repeat's template element, where the widget settings are read, rather than the
	 * element of one instance.
	 */
	private TreeElement getTreeElement(FormIndex formIndex) {
		TreeReference refChildInstance = mFormEntryModel.getForm()
				.getChildInstanceRef(formIndex);

		TreeElement element = mFormEntryModel.getForm().getInstance()
				.getTemplatePath(refChildInstance);
		return element;
	}

	@Override
	public FormIndex getFormIndex() {
		return mFormIndex;
	}

	@Override
	public IAnswerData getAnswer() {
		return null;
	}

	@Override
	public void clearAnswer() {
	}

	@Override
	public void setFocus(Context context) {
	}

	public void setNotFoundID(String str) {
		mNotFoundId = str;
	}

	/**
	 * Returns delivered plus short when qty exceeds actual, plus over when actual exceeds qty: qty
	 * 5 and actual 3 give 6, qty 3 and actual 5 give 10, equal give 2. The damaged bit is not yet
	 * set at that point, so the XOR adds it; damaged with qty 5 and actual 3 gives 22.
	 */
	public static int calcStatus(boolean isDamaged, int qty, int actual) {
		Log.i(logTag, "calcStatus: isDamaged = "+isDamaged + " ; qty = "+qty+" ; actual = "+actual);
		int status = qty > actual ? STATUS_SHORT | STATUS_DELIVERED : qty < actual ? STATUS_OVER | STATUS_DELIVERED
				: STATUS_DELIVERED;
		if (isDamaged) {
			status = status ^ STATUS_DAMAGED;
		}
		return status;
	}

	/**
	 * Delivery is only allowed when the kind is delivery, whatever the setting says.
	 */
	public boolean isAllowDelivery() {
		if (KIND_DELIVERY.equals(kind)) {
			return isAllowDelivery;
		}
		return false;
	}

	public boolean isAllowPickup() {
		if (KIND_PICKUP.equals(kind)) {
			return isAllowPickup;
		}
		return false;
	}

	public String getMethod() {
		return method;
	}

	public boolean isMultiStops() {
		if (manifestType != null && manifestType.equals(MANIFEST_TYPE_MULTI)) {
			return true;
		}
		return false;
	}

	/**
	 * Reverses a delivery: reads the delivered row's Qty, Status and Damaged into the fields,
	 * resets the manifest row found by the row's AutoID to new in none-data mode or not delivered
	 * otherwise, deletes the delivered row, renumbers indexes and recounts. The host context must
	 * be a FormEntryTabletActivity, because the cast after the deletion has no check.
	 */
	public void undoDeliveredItem(TreeElement row) {
		Log.i(logTag, "Undo delivered item.");
		if (row == null) {
			return;
		}
		int status = 0;
		for (int j = 0; j < row.getNumChildren(); j++) {
			TreeElement s = row.getChildAt(j);
			Log.d(logTag, "child: " + s.getName());
			IAnswerData dataValue = s.getValue();
			if (s.getName().contains("__Qty")) {
				qty = parseInt(dataValue);
			} else if (s.getName().contains("__Status")) {
				if( dataValue != null && dataValue.getValue() != null)
				{
					status = Integer.parseInt(dataValue.getValue().toString());
				}
			} else if (s.getName().contains("__Damaged")) {
				if( isSingleItem() ) {
					if( dataValue != null && dataValue.getValue() != null) { // has cell value
						damagedQty = 1;
					}
				} else {
					if( dataValue != null && dataValue.getValue() != null)
						damagedQty = parseInt(dataValue);
				}
			}
		}

		// In none-data mode every visible manifest row is removed before the undone item's row is
		// marked as new.
		if( isNoneDataSource() )
		{
			// Remove the new rows in manifest table due to all data has been cleared
			for( int i=0; i<manifestTable.getChildCount(); i++ ) {
				TableRow childRow = (TableRow) manifestTable.getChildAt(i);
				if( childRow.getVisibility() == View.VISIBLE ) {
					manifestTable.deleteRow(childRow);
				}
			}
			updateManifestRow(row, STATUS_NEW_ROW);
		} else {
			updateManifestRow(row, STATUS_NOT_DELIVERED);
		}

		// Select the manifest row of the undone item
		if( !isNotInManifest(status) && isInterFormDataSource() && 
			getContext() instanceof FormEntryTabletActivity ) {
			// The manifest table's __AutoID column position is used as the child index in the
			// delivered row record.
			int colPos = manifestTable.getColPos("__AutoID");
			TreeElement autoIDElm = row.getChildAt(colPos);
			if( autoIDElm.getValue() != null && autoIDElm.getValue().getValue() != null ) {
				int autoID = Integer.parseInt(autoIDElm.getValue().getValue().toString());
				TableRow tableRow = manifestTable.getRow(autoID);
				FormIndex manifestFormIndex = manifestTable.findFormIndexByTreeElement((TreeElement)(tableRow.getChildAt(0).getTag()));
				((FormEntryTabletActivity)getContext()).setSelectedIntactByFormIndex(manifestFormIndex, 1000);
			}
		}
		// The delivered row is deleted after the manifest row is updated, since the update reads
		// this row's AutoID.
		deleteDeliveredRow(row);
		manifestTable.refreshFormIndex(0);
		((FormEntryTabletActivity)getContext()).showQuestionsInFullWidget();
		showHideScanReadButton();
		calcOSDReport();
	}

	/**
	 * Delivers the manifest row behind a prompt: reads the row values into the fields, fills
	 * defaults, checks actual against the rejected and damaged counts, and either delivers at once
	 * or asks about damage. Example outside none-data mode: qty 10, empty Actual and Rejected 2
	 * give actual 10, then 10 - 2 = 8 before deliverItem. Actual 0 passes only when everything is
	 * rejected, as Rejected equal to qty.
	 */
	public void processDelivery(FormEntryPrompt itemPrompt) {
		TreeReference reference = itemPrompt.getIndex().getReference();

		TreeElement treeElement = mFormEntryModel.getForm().getInstance()
				.resolveReference(reference);
		TreeElement parentTreeElement = treeElement.getParent();
		if (parentTreeElement == null) {
			return;
		}
		// The fields still hold the previous delivery's values, so they are reset before the row
		// is read.
		qty = 0;
		damagedQty = 0;
		rejectedQty = 0;
		actual = 0;
		hasActual = false;
		hasQty = false;

		for (int j = 0; j < parentTreeElement.getNumChildren(); j++) {
			TreeElement s = parentTreeElement.getChildAt(j);
			Log.d(logTag, "child: " + s.getName());
			IAnswerData dataValue = s.getValue();
			if (s.getName().contains("__Qty")) {
				hasQty = true;
				qty = parseInt(dataValue);
			} else if (s.getName().contains("__Damaged")) {
				if( isSingleItem() ) {
					if( dataValue != null && dataValue.getValue() != null) { // has cell value
						damagedQty = 1;
					}
				} else {
					damagedQty = parseInt(dataValue);
				}
			} else if (s.getName().contains("__Rejected")) {
				if( isSingleItem() ) {
					if( dataValue != null && dataValue.getValue() != null) { // has cell value
						rejectedQty = 1;
					}
				} else {
					rejectedQty = parseInt(dataValue);
				}
			} else if (s.getName().contains("__Actual")) {
				if(dataValue != null && dataValue.getValue() != null && !dataValue.getValue().toString().trim().equals("") )
				{
					hasActual = true;
					actual = parseInt(dataValue);
				} else {
					// In none-data mode an empty Actual counts as one item.
					if( isNoneDataSource() ) { // processDeliver for none-data mode
						hasActual = true;
						actual = 1;
					}
				}
			}
		}

		if (!hasQty) { // Assume the qty value is 1, due
						// to there is no Qty column
			if (isSingleItem()) {
				qty = 1;
			}
		}
		
		if ( !hasActual ) {
			Log.i(logTag, "processDelivery: There is no Actual column or Value of Actual column is empty");
			actual = qty;
		}

		boolean canDeliver = true;
		deliveredElement = parentTreeElement;
        
        // Only the manifest branch takes the rejected count out of actual; in none-data mode
        // actual keeps its entered value.
        if( isNoneDataSource() ) {
            if( actual == 0 ) {
                if( rejectedQty != qty ) {
                    canDeliver = false;
                    showInformationDialog(getResources().getString(R.string.there_is_no_boxes_msg));
                }
            }
            else if( actual < rejectedQty ) {
                canDeliver = false;
                showInformationDialog(getResources().getString(R.string.actual_is_less_than_rejeted_msg, rejectedQty));
            }
            else if( actual < damagedQty ) {
                canDeliver = false;
                showInformationDialog(getResources().getString(R.string.actual_is_less_than_damaged_msg, Integer.toString(damagedQty)));
            }
        } else {
            if( actual == 0 ) {
                if( rejectedQty != qty ) {
                    canDeliver = false;
                    showInformationDialog(getResources().getString(R.string.there_is_no_boxes_msg));
                }
            }
            else if( actual < rejectedQty ) {
                canDeliver = false;
                showInformationDialog(getResources().getString(R.string.there_is_only_x_boxes_available, actual));
            }
            else if( actual < damagedQty ) {
                canDeliver = false;
                showInformationDialog(getResources().getString(R.string.actual_is_less_than_damaged_msg, Integer.toString(actual)));
            }
			else {
                actual = actual - rejectedQty; // Exclusive the rejected quantity
            }
        }

		if (canDeliver) {
			// With damage: a single item in button mode opens the confirmation only when
			// delivering damaged items is allowed, and otherwise only shows a message; a multi
			// item in button mode is delivered at once; scan or read opens the confirmation, whose
			// yes delivers deliveredElement.
			if (damagedQty > 0) {
				if (isSingleItem() && METHOD_BUTTON.equals(method) == true) {
					if( isSingleAllowDeliverDamged ) {
						showDamagedConfirmDialog();
					} else {
						showInformationDialog(getResources().getString(R.string.not_allowed_to_deliver_damaged));
					}
				} else {
					if( METHOD_BUTTON.equals(method) == true ) {
						deliverItem(parentTreeElement);
					} else {
						showDamagedConfirmDialog();
					}
				}
			} else {
				deliverItem(parentTreeElement);
			}
		}
	}

	/**
	 * Uses the fields from the reading step to build two statuses: the delivered copy starts at
	 * STATUS_DELIVERED and the manifest row at STATUS_DELIVERED_COMPLETED, and both get the
	 * rejected, short, damaged and over bits that apply. Example: qty 10, actual 6, damaged 1,
	 * rejected 2 give short 4, copy status 2 | 32 | 4 | 16 = 54 and manifest status 64 | 32 | 4 |
	 * 16 = 116, which hides the manifest row.
	 */
	public void deliverItem(TreeElement parentTreeElement) {
		if( parentTreeElement == null )
			return;

	    // qty: original quantity
	    // damagedQty : damaged quantity
	    // rejectedQty : rejected quantity
	    // actual : available quantity except rejected quantity
		Log.d(logTag, "deliverItem: qty = "+qty+" ;actual = "+actual+" ;damagedQty = "+damagedQty+" ; rejectedQty = "+rejectedQty);
		int status = STATUS_DELIVERED;
		int shortValue = ( actual > qty ? 0 : qty-actual );

		int manifestStatus = STATUS_DELIVERED_COMPLETED;
		if (rejectedQty > 0) {
			manifestStatus = manifestStatus | STATUS_REJECTED;
			status = status | STATUS_REJECTED;
		}
		if (shortValue > 0) {
			// Short and over exclude each other and neither bit is set before, so each XOR here
			// adds its bit.
			manifestStatus = manifestStatus ^ STATUS_SHORT;
			status = status ^ STATUS_SHORT;
		}
		if (damagedQty > 0) {
			manifestStatus = manifestStatus ^ STATUS_DAMAGED;
			status = status ^ STATUS_DAMAGED;
		}
		if (actual > qty) {
			manifestStatus = manifestStatus ^ STATUS_OVER;
			status = status ^ STATUS_OVER;
		}
		// In none-data mode with actual not above qty this adds both bits, so 2 becomes 2 ^ 8 ^
		// 128 = 138.
		if( isNoneDataSource() ) {
			status = status ^ STATUS_OVER ^ STATUS_NOT_IN_MANIFEST;
		}
		deliveredTable.copyRow(parentTreeElement, actual, status);

		updateManifestRow(parentTreeElement, manifestStatus);

        // Add new row for 'Other'
        if (isNoneDataSource() && method.equals(METHOD_BUTTON)) {
            manifestTable.addRow("", STATUS_NEW_ROW);
        }

		showHideScanReadButton();
		calcOSDReport();
	}

	/**
	 * Handles one scanned or read value; null is ignored. In none-data mode it replaces the
	 * visible manifest rows with one new row filled from the value. Otherwise it finds the
	 * matching manifest row and delivers it, offers damage and rejection choices, or reports it as
	 * already delivered or not found.
	 */
	public void processScannedResult(Object data) {
		if( data != null ) {
	        if(isNoneDataSource() ) {
	            // Remove the new rows in manifest table due to all data has been cleared
	            for( int i=0; i<manifestTable.getChildCount(); i++ ) {
	                TableRow childRow = (TableRow) manifestTable.getChildAt(i);
	                if( childRow.getVisibility() == View.VISIBLE ) {
	                    manifestTable.deleteRow(childRow);
	                }
	            }

				FormEntryController controller = new FormEntryController(mFormEntryModel);
				// The new row's Status becomes NEW_ROW, its AutoID takes the delivered table's
				// current maximum, and its ID takes the raw value only when parsing is off.
				TreeElement rowElm = manifestTable.getNewRowTreeElement();
				if( rowElm != null )
				{
					for( int i=0; i<rowElm.getNumChildren(); i++ ) {
						TreeElement s = rowElm.getChildAt(i);
						if( s.getName().contains("__Status") ) {
							s.setValue(new LongData((long)STATUS_NEW_ROW));
						} else if( s.getName().contains("__AutoID") ) {
							s.setValue(new LongData((long)deliveredTable.getMaxAutoID()));
						} else if( s.getName().contains("__ID") ) {
							if( !podTreeElement.isAllowParsing() ) { // none-parsing reason
								s.setValue(new StringData(data.toString()));
							}
						}
					}
					
					// With parsing on the row is built only when setDestinationData reports
					// success, so a value it cannot parse adds nothing.
					if( podTreeElement.isAllowParsing() ) { // Parsing is allowed
						if( BarcodeNFCParsingUtils.setDestinationData(getContext(), controller, rowElm, data.toString(), false) ) {
                            // Add new row for 'Other'
                            manifestTable.buildRow(rowElm, STATUS_NEW_ROW);
						}
					} else {
                        // Add new row for 'Other'
						manifestTable.buildRow(rowElm, STATUS_NEW_ROW);
					}
				}
	        } else {
	            TreeElement matchElm = findMatchElm(data.toString());

				if (matchElm != null) {
					qty = 0;
					damagedQty = 0;
					rejectedQty = 0;
					actual = 0;
					hasActual = false;
					hasQty = false;
					TreeElement parentTreeElement = matchElm.getParent();
					int status = STATUS_NOT_DELIVERED;
		
					for (int j = 0; j < parentTreeElement.getNumChildren(); j++) {
						TreeElement s = parentTreeElement.getChildAt(j);
						Log.d(logTag, "child: " + s.getName());
						IAnswerData dataValue = s.getValue();
						if (s.getName().contains("__Qty")) {
							hasQty = true;
							qty = parseInt(dataValue);
						} else if (s.getName().contains("__Damaged")) {
							// Here a Damaged or Rejected cell with any value counts as 1 and a
							// missing Qty column as 1, whatever the item-per-row setting.
							if( dataValue != null && dataValue.getValue() != null) { // has cell value
								damagedQty = 1;
							}
						} else if (s.getName().contains("__Rejected")) {
							if( dataValue != null && dataValue.getValue() != null) { // has cell value
								rejectedQty = 1;
							}
						} else if (s.getName().contains("__Actual")) {
							if(dataValue != null && dataValue.getValue() != null && !dataValue.getValue().toString().trim().equals("") )
							{
								hasActual = true;
								actual = parseInt(dataValue);
							}
						} else if (s.getName().contains("__Status")) {
							if( dataValue != null && dataValue.getValue() != null && !dataValue.getValue().toString().trim().equals("") )
							{
								status = parseInt(dataValue);
							}
						}
					}
		
					if( !hasQty ) { // Assume the qty value is 1, due to there is no Qty column
						qty = 1;
					}
					
					if( !hasActual ) {
						Log.i(logTag, "processDelivery: There is no Actual column or Value of Actual column is empty");
						actual = qty;
					}
		
					// Only a row with the not-delivered bit can be delivered. With damage or
					// rejection options the dialog starts with its boxes ticked from the row,
					// rejected also from the status bit; without them the item is delivered at
					// once and the dialog only asks whether to continue.
					if (isNotDelivered(status) ) {
						deliveredElement = parentTreeElement;
						if (isSingleAllowDamged || isSingleAllowRejected) {
							showConfirmationDialog(isSingleAllowDamged, isSingleAllowRejected, false, isRejected(status) ? true : rejectedQty > 0 ? true : false, damagedQty > 0 ? true : false);
						} else {
							deliverItem(parentTreeElement);
							showConfirmationDialog(false, false, false, false, false);
						}						
					} else {
						showAlreadyScannedDialog();
					}
				} else {
					setNotFoundID(data.toString());				
					showScannedNotFoundDialog();
				}
			}
		}
	}
	
	/**
	 * Yes restarts the same capture method; no clears the tablet activity's current view.
	 */
	public void continueScanning() {
		AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
		if (method.equals(METHOD_SCAN)) {
			alertDialog.setMessage(getContext().getResources().getString(
					R.string.continue_scan_confirm));
		} else if (method.equals(METHOD_READ)) {
			alertDialog.setMessage(getContext().getResources().getString(
					R.string.continue_read_confirm));			
		}
		DialogInterface.OnClickListener dialogListener = 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Continue to scan
					if (method.equals(METHOD_SCAN)) {
						startScanning();
					} else if (method.equals(METHOD_READ)) { 
						startReading();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// Do not scan
					((FormEntryTabletActivity)getContext()).setCurrentView(null);
					break;
				}
			}
		};
		alertDialog.setCancelable(false);
		alertDialog.setButton(getContext().getResources().getString(R.string.yes),
				dialogListener);
		alertDialog.setButton2(getContext().getResources().getString(R.string.no),
				dialogListener);
		alertDialog.show();
	}
	
	/**
	 * Yes delivers deliveredElement with the values already in the fields; no leaves the item in
	 * the manifest.
	 */
	protected void showDamagedConfirmDialog() {
		AlertDialog alertDialog = new AlertDialog.Builder(getContext())
				.create();
		alertDialog.setMessage(getContext().getResources().getString(
				R.string.damaged_delivery_confirm));
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					deliverItem(deliveredElement);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					break;
				}
			}
		};
		alertDialog.setCancelable(false);
		alertDialog.setButton(getContext().getResources().getString(R.string.yes),
				dialogListener);
		alertDialog.setButton2(getContext().getResources().getString(R.string.no),
				dialogListener);
		alertDialog.show();
	}
	
	/**
	 * The OK button goes on by settings: without damage or rejection options an unmatched item
	 * becomes a not-in-manifest delivered row when delivery or pickup is allowed, then the
	 * continue dialog shows; with options the checkbox dialog opens in not-in-manifest mode and
	 * its answer goes to processScannedNotFoundItem.
	 */
	protected void showScannedNotFoundDialog() {
		FormEntryCaption questionCaption = new FormEntryCaption(
				mFormEntryModel.getForm(), mFormIndex);
		AlertDialog alertDialog = new AlertDialog.Builder(getContext())
				.create();
		alertDialog.setMessage(questionCaption.getScannedNotFoundMsg());
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					if( !isSingleAllowDamged && !isSingleAllowRejected ) {
						if( isAllowDelivery || isAllowPickup ) {
							addNotInManifestRow(false);						
							calcOSDReport();
						}
						showConfirmationDialog(false, false, false, false, false);							
					} else {
						showConfirmationDialog(isSingleAllowDamged, isSingleAllowRejected, true, false, false);							
					}
					break;
				}
			}
		};
		alertDialog.setButton(getContext().getResources().getString(R.string.ok),
				dialogListener);
		alertDialog.show();
		alertDialog.show();
	}

	protected void showAlreadyScannedDialog() {
		View customView = View.inflate(getContext(),
				R.layout.pod_confirmation_dialog, null);
		AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
		alertDialog = new AlertDialog.Builder(getContext()).create();
		alertDialog.setCancelable(false);
		alertDialog.setCustomTitle(customView);

		TextView alreadyScannedMsgTextView = (TextView) customView
				.findViewById(R.id.already_scanned_msg_text);
		alreadyScannedMsgTextView.setVisibility(View.VISIBLE);
		if (method.equals(METHOD_SCAN)) {
			alreadyScannedMsgTextView.setText(getContext().getResources()
					.getString(R.string.already_scanned_msg));
		} else if (method.equals(METHOD_READ)) {
			alreadyScannedMsgTextView.setText(getContext().getResources()
					.getString(R.string.already_read_msg));
		}

		// The previous-result checkbox does not apply to an item that was already delivered, so it
		// is hidden.
		View lastResultChkView = customView.findViewById(R.id.last_result_chk);
		lastResultChkView.setVisibility(View.GONE);

		TextView continueMsgTextView = (TextView) customView
				.findViewById(R.id.continue_msg_text);
		continueMsgTextView.setVisibility(View.VISIBLE);
		if (method.equals(METHOD_SCAN)) {
			continueMsgTextView.setText(getContext().getResources().getString(
					R.string.continue_scan_confirm));
		} else if (method.equals(METHOD_READ)) {
			continueMsgTextView.setText(getContext().getResources().getString(
					R.string.continue_read_confirm));			
		}

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Continue to scan
					if (method.equals(METHOD_SCAN)) {
						startScanning();
					} else if (method.equals(METHOD_READ)) { 
						startReading();
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// Do not scan
					((FormEntryTabletActivity)getContext()).setCurrentView(null);
					break;
				}
			}
		};
		alertDialog.setCancelable(false);
		alertDialog.setButton(getContext().getResources().getString(R.string.yes),
				dialogListener);
		alertDialog.setButton2(getContext().getResources().getString(R.string.no),
				dialogListener);
		alertDialog.show();
	}

	/**
	 * A rejected unmatched item is not recorded; otherwise it becomes a not-in-manifest row,
	 * damaged if ticked, as long as delivery or pickup is allowed. Capture restarts only when
	 * continuing.
	 */
	public void processScannedNotFoundItem(boolean isRejected, boolean isDamaged, boolean isContinued) {
		if( (isAllowDelivery || isAllowPickup) && !isRejected) {
			addNotInManifestRow(isDamaged);
			calcOSDReport();	
		}
		if( isContinued ) {
			if (method.equals(METHOD_SCAN)) {
				startScanning();
			} else if (method.equals(METHOD_READ)) { 
				startReading();
			}
		}
	}
	
	/**
	 * The request code depends on whether the scanner intent's class name contains
	 * Pdf417ScanActivity, and the result returns to the host activity, so the context must be an
	 * Activity. With no scanner installed an alert is shown instead.
	 */
	private void startScanning() {
		Intent intent = CommonUtils.getInstance().getBarcodeCaptureIntent(getContext());
		try {
			if(intent.getComponent().getClassName().contains("Pdf417ScanActivity")) {
				((Activity) getContext()).startActivityForResult(intent, 14);
			} else {
				((Activity) getContext()).startActivityForResult(intent, 2);
			}
		} catch (ActivityNotFoundException anfe) {
			CommonUtils.getInstance().showBarcodeNotInstalledAlert(getContext());
		}
	}

	/**
	 * The read result also returns to the host activity; if the NFC activity cannot be started a
	 * toast is shown.
	 */
	private void startReading() {
		Intent intent = new Intent(getContext(), NFCActivity.class);
		try {
			((Activity) getContext()).startActivityForResult(intent, 9);
		} catch (ActivityNotFoundException anfe) {
			Toast toast = Toast.makeText(getContext(), R.string.error_nfc_scan, Toast.LENGTH_LONG);
			toast.show();
		}
	}
	
	/**
	 * Reads a cell value as an int through BigDecimal, so 3 gives 3, 3.7 gives 3 and -2.5 gives -2
	 * after truncation, and 1e3 gives 1000. A null value or text that is not a number gives 0,
	 * with the exception logged.
	 */
	public static int parseInt(IAnswerData dataValue) {
		try {
			if( dataValue != null && dataValue.getValue() != null) {
				Log.d(logTag, "parseInt: "+dataValue.getValue());
				BigDecimal bg = new BigDecimal(dataValue.getValue().toString());
				return bg.intValue(); 
			}
		} catch (Exception ex) {
			Log.e(logTag, "parseInt: "+ex.toString());
		}
		return 0;
	}
	
	/**
	 * The enable flags decide which checkboxes show and the has flags tick them, and hasRejected
	 * also shows the rejected message. Yes continues capturing and no ends it. With boxes shown
	 * both buttons apply the ticks first: a ticked damaged box without permission to deliver
	 * damaged items treats the item as rejected. Without boxes yes only restarts capture.
	 */
	protected void showConfirmationDialog(boolean enableDamaged, boolean enableRejected, boolean isNotInManifest, boolean hasRejected, boolean hasDamaged) {
		View customView = View.inflate(getContext(), R.layout.pod_confirmation_dialog, null);
		final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
		alertDialog.setCancelable(false);
		alertDialog.setCustomTitle(customView);
		
		TextView alreadyScannedMsgTextView = (TextView) customView.findViewById(R.id.already_scanned_msg_text);
		alreadyScannedMsgTextView.setVisibility(View.GONE);
		if( hasRejected ) {
			alreadyScannedMsgTextView.setVisibility(View.VISIBLE);
			if (method.equals(METHOD_SCAN)) {
				alreadyScannedMsgTextView.setText(getContext().getResources().getString(R.string.already_scanned_and_rejeted_msg));
			} else if (method.equals(METHOD_READ)) {
				alreadyScannedMsgTextView.setText(getContext().getResources().getString(R.string.already_read_and_rejected_msg));
			}
		}
		
		View lastResultChkView = customView.findViewById(R.id.last_result_chk);
		lastResultChkView.setVisibility(View.VISIBLE);
	
		TextView continueMsgTextView = (TextView) customView.findViewById(R.id.continue_msg_text);
		continueMsgTextView.setVisibility(View.VISIBLE);
		if (method.equals(METHOD_SCAN)) {
			continueMsgTextView.setText(getContext().getResources().getString(
					R.string.continue_scan_confirm));
		} else if (method.equals(METHOD_READ)) {
			continueMsgTextView.setText(getContext().getResources().getString(
					R.string.continue_read_confirm));			
		}
		
		LinearLayout checkboxsLayout = (LinearLayout) customView.findViewById(R.id.checkboxs_layout);
		CheckBox damagedCheckBox = (CheckBox) customView.findViewById(R.id.damaged_chk);
		damagedCheckBox.setChecked(false);
		if( enableDamaged ) {
			damagedCheckBox.setChecked(hasDamaged);
			damagedCheckBox.setVisibility(View.VISIBLE);
			checkboxsLayout.setVisibility(View.VISIBLE);
		} else {
			damagedCheckBox.setVisibility(View.GONE);
		}

		CheckBox rejectedCheckBox = (CheckBox) customView.findViewById(R.id.rejected_chk);
		rejectedCheckBox.setChecked(false);
		if( enableRejected ) {
			rejectedCheckBox.setChecked(hasRejected);
			rejectedCheckBox.setVisibility(View.VISIBLE);
			checkboxsLayout.setVisibility(View.VISIBLE);
		} else {
			rejectedCheckBox.setVisibility(View.GONE);
		}

		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The boxes are read again when the button is pressed, so the user's ticks are
				// used rather than the starting values.
				CheckBox damagedCheckBox = (CheckBox)alertDialog.findViewById(R.id.damaged_chk);
				CheckBox rejectedCheckBox = (CheckBox)alertDialog.findViewById(R.id.rejected_chk);
				switch( which )
				{
				case DialogInterface.BUTTON_POSITIVE:
					if( enableDamaged || enableRejected ) {
						if( !isNotInManifest ) {
							if( damagedCheckBox.isChecked() && !isSingleAllowDeliverDamged )
								deliverScannedItem(true, damagedCheckBox.isChecked(), true);
							else
								deliverScannedItem(rejectedCheckBox.isChecked(), damagedCheckBox.isChecked(), true);
						} else {
							processScannedNotFoundItem(rejectedCheckBox.isChecked(), damagedCheckBox.isChecked(), true);
						}
					} else {
						if (method.equals(METHOD_SCAN)) {
							startScanning();
						} else if (method.equals(METHOD_READ)) { 
							startReading();
						}
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					// No still applies the ticked choices before capture ends.
					if( enableDamaged || enableRejected ) {
						if( !isNotInManifest ) {
							if( damagedCheckBox.isChecked() && !isSingleAllowDeliverDamged )
								deliverScannedItem(true, damagedCheckBox.isChecked(), false);
							else
								deliverScannedItem(rejectedCheckBox.isChecked(), damagedCheckBox.isChecked(), false);
						} else {
							processScannedNotFoundItem(rejectedCheckBox.isChecked(), damagedCheckBox.isChecked(), false);
						}
					}
				    // Do not scan
					((FormEntryTabletActivity)getContext()).setCurrentView(null);
					break;
				}
			}
		};
		alertDialog.setCancelable(false);
		alertDialog.setButton(getContext().getResources().getString(R.string.yes),
				dialogListener);
		alertDialog.setButton2(getContext().getResources().getString(R.string.no),
				dialogListener);
		alertDialog.show();
	}
	
	/**
	 * A rejected item stays in the manifest with its cells and rejected bit updated and the report
	 * recounted. Any other item is delivered with damaged set from the tick and rejected at 0,
	 * while qty and actual still hold the values processScannedResult read. Capture then continues
	 * or the current view is cleared.
	 */
	private void deliverScannedItem(boolean isRejected, boolean isDamaged, boolean isContinue) {
		Log.i(logTag, "deliverScanedItem: isRejected = "+isRejected+" ; isDamaged = "+isDamaged+" ; isContinued = "+isContinue);
		if( isRejected ) { // Keep the statuses of delivered manifest row
			Log.i(logTag, "Do not deliver due to scanned/read item is rejected.");
			updateManifestRow(deliveredElement, isDamaged, isRejected);
			calcOSDReport();
		} else {
			rejectedQty = (isRejected ? 1 : 0);
			damagedQty = (isDamaged ? 1 : 0);
			deliverItem(deliveredElement);			
		}
		if (isContinue) {
			if (method.equals(METHOD_SCAN)) {
				startScanning();
			} else if (method.equals(METHOD_READ)) { 
				startReading();
			}
		} else {
			((FormEntryTabletActivity)getContext()).setCurrentView(null);
		}
	}

    /**
     * Returns the display text of the first child whose name contains colName and has a value,
     * else the default; a contains match means Qty also matches __Qty and any longer name holding
     * it.
     */
    public static String getPODColumnValue(TreeElement podTreeElement, String colName, String defaultVal )
    {
        int podColumnCount = podTreeElement.getNumChildren();
        for( int i=0; i<podColumnCount; i++ ) {
            TreeElement columnElm = podTreeElement.getChildAt(i);
            if( columnElm.getName().contains(colName) ) {
                if( columnElm.getValue() != null ) {
                    return columnElm.getValue().getDisplayText();
                }
            }
        }
        return defaultVal;
    }

	/**
	 * Checks whether the manifest comes from a lookup table in the local database: the value of
	 * the root's first mobilekey child is turned into pfx by LookupUtils, which also builds the
	 * table name from the repeat's reference, and the database opened read-only is asked whether
	 * that table exists.
	 */
	private boolean isManifestFromTable()
	{
		TreeReference rr = mFormEntryModel.getForm().getChildInstanceRef(
				mFormIndex);
		TreeElement element = mFormEntryModel.getForm().getInstance()
				.getTemplatePath(rr);

		Vector<TreeElement> children = mFormEntryModel.getForm().getInstance().getRoot().getChildrenWithName("mobilekey");	
		String wrappingKey = "";
		if( children != null && children.size() > 0 && children.get(0) != null && children.get(0).getValue() != null ) {
			wrappingKey = children.get(0).getValue().toString();
		}
		Log.i(logTag, "isManifestFromTable mobileKey: "+wrappingKey);
		String pfx = LookupUtils.getInstance().getMobileNoByKey(getContext(), wrappingKey);
		String lookupTableName = LookupUtils.getInstance().getManifestTableName(
				element.getRef(), pfx, mFormEntryModel.getForm());
        FileDbAdapter dbAdapter = new FileDbAdapter(getContext());
        dbAdapter.openReadOnly();
		Log.i(logTag, "isManifestFromTable POD lookupTable: " + lookupTableName);
		boolean ret = dbAdapter.isTableExists(lookupTableName);
        dbAdapter.closeReadOnly();
		Log.i(logTag, "isManifestFromTable ret:"+ret);
		return ret;
	}

	/**
	 * Removes manifest and delivered rows whose first cell is no longer relevant. For a
	 * table-backed manifest, rows with the not-delivered or completed bit are kept instead, with
	 * status and tag set to STATUS_NOT_DELIVERED_INTER_FORM and the record made relevant again;
	 * others are left alone. Indexes are renumbered after each table.
	 */
	private void deleteRelevantRow() {
		boolean isManifestFromTable = isManifestFromTable();
		int numRows = manifestTable.getChildCount();
		// The row count is read before the loop and lowered when a deletion shortens the table.
		// The index then steps back, so the row moved into the deleted place is checked.
		for (int i = 0; i < numRows; i++) { // For each row
			TableRow rowX = (TableRow) manifestTable.getChildAt(i);

			if( rowX == null || rowX.getChildAt(0) == null || !(rowX.getChildAt(0).getTag() instanceof TreeElement)) {
				continue;
			}
			TreeElement s = (TreeElement) rowX.getChildAt(0).getTag();

			if (!s.isRelevant()) {
				Log.i(logTag, "deleteRelevantRow manifest row: "+s.getParent().getRef());
				if( isManifestFromTable ) {
					TreeElement status = s.getParent().getChildAt(manifestTable.getColPos("__Status"));
					if( status.getValue() != null ) {
						// The status is parsed from the value's display text, which must be an
						// integer.
						int statusNum = Integer.parseInt(status.getValue().getDisplayText());
						Log.i(logTag, "deleteRelevantRow manifest status: "+printStatus(status.getValue().getDisplayText()));
						if( (statusNum & STATUS_NOT_DELIVERED) == STATUS_NOT_DELIVERED ||
							(statusNum & STATUS_DELIVERED_COMPLETED) == STATUS_DELIVERED_COMPLETED ) {
							status.setValue(new LongData(STATUS_NOT_DELIVERED_INTER_FORM));
							rowX.setTag(STATUS_NOT_DELIVERED_INTER_FORM);
							s.getParent().setRelevant(true); // Avoid delete from manifest table
							Log.i(logTag, "deleteRelevantRow manifest replace STATUS_NOT_DELIVERED with STATUS_NOT_DELIVERED_INTER_FORM");
						}
					}
				} else {
					manifestTable.deleteRow(s.getParent());
					if (manifestTable.getChildCount() < numRows) { // The later rows moved down
						numRows = manifestTable.getChildCount();
						i--;
					}
				}
			}
		}
		manifestTable.refreshFormIndex(0);
		// The manifest takes the delivered table's index, and after the second loop the widget
		// takes it too.
		manifestTable.setFormIndex(deliveredTable.getFormIndex());
		
		int numDeliveredRows = deliveredTable.getChildCount();
		for (int i = 0; i < numDeliveredRows; i++) { // For each row
			TableRow rowX = (TableRow) deliveredTable.getChildAt(i);

			if( rowX == null || rowX.getChildAt(0) == null || !(rowX.getChildAt(0).getTag() instanceof TreeElement)) {
				continue;
			}
			TreeElement s = (TreeElement) rowX.getChildAt(0).getTag();
			
			if( !s.isRelevant() ) {
				// The manifest table's __Status column position is used as the child index in the
				// delivered row record.
				TreeElement status = s.getParent().getChildAt(manifestTable.getColPos("__Status"));
				Log.i(logTag, "deleteRelevantRow deliver DELETE row: "+s.getParent().getRef()+", status: "+
					  printStatus(status.getValue().getDisplayText()));
				deliveredTable.deleteRow(s.getParent());
				if (deliveredTable.getChildCount() < numDeliveredRows) { // The later rows moved down
					numDeliveredRows = deliveredTable.getChildCount();
					i--;
				}
			}
		}
		deliveredTable.refreshFormIndex(0);
		deliveredTable.setFormIndex(deliveredTable.getFormIndex());
		mFormIndex = deliveredTable.getFormIndex();
	}

	/**
	 * Turns a numeric status string into its flag names, each followed by a comma: 6 gives
	 * STATUS_DELIVERED,STATUS_SHORT, and anything that is not a String, or is empty, gives an
	 * empty string. Text that is not an integer throws NumberFormatException.
	 */
	public static String printStatus(Object statusDesc) {
		if( !(statusDesc instanceof String) || "".equals(statusDesc))
			return "";
		String tmpStr = "";
		int statusNum = Integer.parseInt((String)statusDesc);
		String[][] statuses = {{String.valueOf(STATUS_NOT_DELIVERED), "STATUS_NOT_DELIVERED"},
							  {String.valueOf(STATUS_DELIVERED), "STATUS_DELIVERED"},
							  {String.valueOf(STATUS_SHORT), "STATUS_SHORT"},
							  {String.valueOf(STATUS_OVER), "STATUS_OVER"},
							  {String.valueOf(STATUS_DAMAGED), "STATUS_DAMAGED"},
							  {String.valueOf(STATUS_REJECTED), "STATUS_REJECTED"},
							  {String.valueOf(STATUS_DELIVERED_COMPLETED), "STATUS_DELIVERED_COMPLETED"},
							  {String.valueOf(STATUS_NOT_IN_MANIFEST), "STATUS_NOT_IN_MANIFEST"},
							  {String.valueOf(STATUS_NOT_DELIVERED_INTER_FORM), "STATUS_NOT_DELIVERED_INTER_FORM"},
							  {String.valueOf(STATUS_DUMMY_ROW), "STATUS_DUMMY_ROW"},
                              {String.valueOf(STATUS_NEW_ROW), "STATUS_NEW_ROW"}};
		for( int i=0; i<statuses.length; i++ )
		{
			int status = Integer.parseInt(statuses[i][0]);
			if( (statusNum & status) == status ) {
				tmpStr += statuses[i][1]+",";
			}
		}
		return tmpStr;
	}
	/**
	 * Runs after irrelevant rows are removed. With a stop, manifest rows are shown only for that
	 * stop and only when not delivered or new; delivered rows without the listed flags are shown
	 * only for that stop. Without a stop, manifest rows follow the same status rule and delivered
	 * rows follow the data source. Button visibility and borders are then updated.
	 */
	private void refresh(String stopNo) {
		deleteRelevantRow();
		// Multi manifests always take the stop branch, even with an empty stop, and any manifest
		// takes it when a stop is given.
		if( manifestType.equals(MANIFEST_TYPE_MULTI) || (stopNo != null && !stopNo.equals("")) ) {			
			int count = manifestTable.getChildCount();
			String rowStopNo = "";
			for (int i = 0; i < count; i++) {
				TableRow rowX = (TableRow) manifestTable.getChildAt(i);
				if( rowX.getTag() == null || rowX.getTag().toString().equals("") )
					continue;
				
				TreeElement itemElm = ((TreeElement) rowX.getChildAt(stopFilterColumn).getTag());
				rowStopNo = itemElm.getValue() != null && itemElm.getValue().getValue() != null ? itemElm.getValue().getValue().toString() : "";
				
				if (compareStop(rowStopNo, stopNo) ) {
					int status = Integer.parseInt(rowX.getTag().toString());
					if( isNotDelivered(status) || isNewRow(status) ) {
						rowX.setVisibility(View.VISIBLE);
					} else {
						rowX.setVisibility(View.GONE);
					}
				} else {
					rowX.setVisibility(View.GONE);
				}
				rowStopNo = "";
			}

			count = deliveredTable.getChildCount();
			for (int i = 0; i < count; i++) {
				TableRow rowX = (TableRow) deliveredTable.getChildAt(i);
				if( rowX.getTag() == null || rowX.getTag().toString().equals("") )
					continue;

				int status = Integer.parseInt(rowX.getTag().toString());
				// Delivered rows with any of these flags keep whatever visibility they had.
				if( isNotDelivered(status) || isDeliveredCompleted(status) || isNotDeliveredInterForm(status) || isDummyRow(status) || isNewRow(status)) {
					continue;
				}

				TreeElement itemElm = ((TreeElement) rowX.getChildAt(stopFilterColumn).getTag());
				// An empty stop value keeps the stop number of the previous row
				if( itemElm.getValue() != null && itemElm.getValue().getValue() != null ) {
					rowStopNo = itemElm.getValue().getValue().toString();
				}
				
				if( compareStop(rowStopNo, stopNo) ) {
					rowX.setVisibility(View.VISIBLE);
				} else {
					rowX.setVisibility(View.GONE);
				}
			}
		} else {
			int count = manifestTable.getChildCount();
			for (int i = 0; i < count; i++) {
				TableRow rowX = (TableRow) manifestTable.getChildAt(i);
				if( rowX.getTag() == null || rowX.getTag().toString().equals("") )
					continue;
				
				int status = Integer.parseInt(rowX.getTag().toString());
				if( isNotDelivered(status) || isNewRow(status) ) {
					rowX.setVisibility(View.VISIBLE);
				} else {
					rowX.setVisibility(View.GONE);
				}
			}

			count = deliveredTable.getChildCount();
			for (int i = 0; i < count; i++) {
				TableRow rowX = (TableRow) deliveredTable.getChildAt(i);
				if( rowX.getTag() == null || rowX.getTag().toString().equals("") )
					continue;

				int status = Integer.parseInt(rowX.getTag().toString());
				// For a source other than inter-form every row takes the first branch and is
				// visible only with the delivered bit, so 34 is shown. For an inter-form source a
				// row with none of the listed flags is always shown, and one with such a flag
				// follows the delivered bit.
				if ( !isInterFormDataSource() || isNotDelivered(status) || isDeliveredCompleted(status) || isNotDeliveredInterForm(status) || 
						isDummyRow(status) || isNewRow(status)) {
					if( isDelivered(status) ) {
						rowX.setVisibility(View.VISIBLE);					
					}
					else {
						rowX.setVisibility(View.GONE);
					}
					continue;
				} 

				rowX.setVisibility(View.VISIBLE);
			}
		}

		// Row visibility has just changed, and the capture button depends on the count of visible
		// manifest rows.
		showHideScanReadButton();
		manifestTable.setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);		
	    deliveredTable.setTableBackgroundDrawable(FixedTableQuesionView.BorderStyle.ALL);
	}
	
	protected void showInformationDialog(String msg)
	{
		AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
		alertDialog.setMessage(msg);
		DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch( which ) {
				case DialogInterface.BUTTON_POSITIVE:
					break;
				}
			}
		};
		alertDialog.setCancelable(false);
		alertDialog.setButton(getContext().getResources().getString(R.string.ok), dialogListener);
		alertDialog.show();
	}
	
	public boolean isNoneDataSource()
    {
        if( podDataSource.equals(POD_DATA_SOURCE_NONE) )
        {
            return true;
        }
        return false;
    }
    
    public boolean isInterFormDataSource()
    {
        if( podDataSource.equals(POD_DATA_SOURCE_INTER_FORM) )
        {
            return true;
        }
        return false;
    }
    
    public boolean isSingleItem() {
        if( ITEM_PER_ROW_SINGLE.equals(itemPerRow) )
            return true;
        return false;
	}
	
	/**
	 * Builds a label from the status: the delivered or picked-up word by the kind argument, then
	 * the damaged word; with a none data source a rejected status replaces the whole label with
	 * the rejected word, or damaged-rejected for a damaged multi item. Example: 18 for a delivery
	 * gives the delivered and damaged words.
	 */
	public String getStatusText(Context context, int status, String kind) {
		Log.i(logTag, "getStatusText: status = "+status);
		String text = "";
		if(isDelivered(status)) {
			text += KIND_DELIVERY.equals(kind) ? context.getResources().getString(R.string.delivered_status_delivered) : context.getResources().getString(R.string.delivered_status_picked_up);
		}
		
		if( (status & STATUS_DAMAGED) == STATUS_DAMAGED) {
			text += " "+context.getResources().getString(R.string.delivered_status_damaged);
		} 
		
		if( isRejected(status) && isNoneDataSource()) {
			if(isDamaged(status) && !isSingleItem())
				text = context.getResources().getString(R.string.delivered_status_damaged)+"-"+context.getResources().getString(R.string.rejected);
			else
				text = context.getResources().getString(R.string.rejected);
		} 
		
		Log.i(logTag, "getStatusText: status = "+text);
		return text;
	}

	/**
	 * Only an inter-form source changes the capture button here: it shows only while the manifest
	 * has a visible data row; other sources keep the constructor's visibility.
	 */
	private void showHideScanReadButton() {
		if (isInterFormDataSource()) {
			int visibility = View.GONE;
			if (manifestTable != null && manifestTable.getVisibleDataRowCount()>0)
				visibility = View.VISIBLE;

			if (METHOD_SCAN.equals(podTreeElement.getMethod())) {
				findViewById(R.id.barcode_button).setVisibility(visibility);
			} else if (METHOD_READ.equals(podTreeElement.getMethod())) { 
				findViewById(R.id.nfc_button).setVisibility(visibility);
			}
		}

	}

	/**
	 * Each flag is one bit, so these helpers test a single bit: isDamaged(22) is true because 22 &
	 * 16 = 16.
	 */
	public static boolean isDamaged(int status) {
		return (status & STATUS_DAMAGED) == STATUS_DAMAGED ? true : false;
	}
	
	public static boolean isDelivered(int status) {
		return (status & STATUS_DELIVERED) == STATUS_DELIVERED ? true : false;
	}
	
	public static boolean isDeliveredCompleted(int status) {
		return (status & STATUS_DELIVERED_COMPLETED) == STATUS_DELIVERED_COMPLETED ? true : false;
	}
	
	public static boolean isDummyRow(int status) {
		return (status & STATUS_DUMMY_ROW) == STATUS_DUMMY_ROW ? true : false;
	}

    public static boolean isNewRow(int status) {
        return (status & STATUS_NEW_ROW) == STATUS_NEW_ROW ? true : false;
    }
    
	/**
	 * Only the lowest bit is tested, so 257 counts as not delivered and 256 does not.
	 */
	public static boolean isNotDelivered(int status) {
		return (status & STATUS_NOT_DELIVERED) == STATUS_NOT_DELIVERED ? true : false;
	}
	
	public static boolean isNotDeliveredInterForm(int status) {
		return (status & STATUS_NOT_DELIVERED_INTER_FORM) == STATUS_NOT_DELIVERED_INTER_FORM ? true : false;
	}
	
	public static boolean isNotInManifest(int status) {
		return (status & STATUS_NOT_IN_MANIFEST) == STATUS_NOT_IN_MANIFEST ? true : false;
	}
	
	public static boolean isOver(int status) {
		return (status & STATUS_OVER) == STATUS_OVER ? true : false;
	}
	
	public static boolean isRejected(int status) {
		return (status & STATUS_REJECTED) == STATUS_REJECTED ? true : false;
	}
	
	public static boolean isShort(int status) {
		return (status & STATUS_SHORT) == STATUS_SHORT ? true : false;
	}
}
