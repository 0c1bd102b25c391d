/*
 * Holds the settings of one lookup query: table, field, a comma-separated field list, an aisle
 * column/value pair and an optional constraint. The class saves and restores them through ExtUtil.
 * Null strings are written as empty and read back as null, so null and empty both come back as
 * null. The stored field list is split on demand into bluetooth entries and all other entries.
 */
package org.elrovex.core.model.condition;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elrovex.core.util.externalizable.DeserializationException;
import org.elrovex.core.util.externalizable.ExtUtil;
import org.elrovex.core.util.externalizable.ExtWrapNullable;
import org.elrovex.core.util.externalizable.Externalizable;
import org.elrovex.core.util.externalizable.PrototypeFactory;

public class Lookup implements Externalizable {
    // the query
    public Constraint lookupCond = null;
    
    public String lookupTable;
    public String lookupField;
    private String fieldList;
    public String aisleColumn;
    public String aisleValue;

    public Lookup () { }
    
    public Lookup (String lookupTable, String lookupField, String fieldList, String aisleColumn, String aisleValue, IConditionExpr expr) {
        this.lookupTable = lookupTable;
        this.lookupField = lookupField;
        this.fieldList= fieldList;
        this.aisleColumn = aisleColumn;
        this.aisleValue = aisleValue;
        // Without an expression, lookupCond stays null, which the nullable wrapper in
        // writeExternal handles.
        if (expr != null)
        	this.lookupCond = new Constraint(expr, "");
    }
    
    /**
     * Reads the fields in the exact order writeExternal writes them, so the two orders must change
     * together.
     */
    public void readExternal(DataInputStream in, PrototypeFactory pf) throws IOException, DeserializationException {
    	lookupTable = ExtUtil.nullIfEmpty(ExtUtil.readString(in));
    	lookupField = ExtUtil.nullIfEmpty(ExtUtil.readString(in));
    	fieldList = ExtUtil.nullIfEmpty(ExtUtil.readString(in));
    	aisleColumn = ExtUtil.nullIfEmpty(ExtUtil.readString(in));
    	aisleValue = ExtUtil.nullIfEmpty(ExtUtil.readString(in));
    	
    	lookupCond = (Constraint) ExtUtil.read(in, new ExtWrapNullable(Constraint.class), pf);
    }

	public void writeExternal(DataOutputStream out) throws IOException {
		ExtUtil.writeString(out, ExtUtil.emptyIfNull(lookupTable));
		ExtUtil.writeString(out, ExtUtil.emptyIfNull(lookupField));
		ExtUtil.writeString(out, ExtUtil.emptyIfNull(fieldList));
		ExtUtil.writeString(out, ExtUtil.emptyIfNull(aisleColumn));
		ExtUtil.writeString(out, ExtUtil.emptyIfNull(aisleValue));
		ExtUtil.write(out, new ExtWrapNullable(lookupCond));
	}
    /**
     * Returns the non-bluetooth entries joined by commas, or null when no list is set; entries
     * without a value after "=" are dropped. Example: "a=x,b=__bluetooth_field_1,c" gives "a=x".
     */
    public String getFieldList() {
    	if (this.fieldList != null) {
    		StringBuilder fieldListWithoutBltField = new StringBuilder();
    		String[] list = fieldList.split(",");
    		// Empty before the first kept entry, so the result has no leading comma.
    		String delimit = "";
    		for (String field: list) {
    			String[] cfield = field.split("=");
    			if (cfield.length > 1) {
    				// Only the value after "=" is trimmed for the prefix test; the entry is
    				// appended as written.
    				if (!cfield[1].trim().startsWith("__bluetooth_field_")) {
    					fieldListWithoutBltField.append(delimit).append(field);
    					delimit = ",";
    				}
    			}
    		}
    		return fieldListWithoutBltField.toString();
    	}
    	
    	return null;
    }
    public void setFieldList(String list) {
    	this.fieldList = list;
    }
    /**
     * Returns whole entries whose value starts with the bluetooth prefix: an empty array when none
     * match, null without a list. The example above gives one entry, "b=__bluetooth_field_1".
     */
    public String[] getBluetoothFieldList() {
    	if (this.fieldList != null) {
    		String[] list = this.fieldList.split(",");
    		List<String> bltList = new ArrayList<String>();
    		for (String field: list) {
    			String[] cfield = field.split("=");
    			if (cfield.length > 1) {
    				if (cfield[1].trim().startsWith("__bluetooth_field_")) {
    					bltList.add(field);
    				}
    			}
    		}
    		String[] bltArray = new String[bltList.size()];
    		bltList.toArray(bltArray);
    		return bltArray;
    	}
    	
    	return null;
    }
}
