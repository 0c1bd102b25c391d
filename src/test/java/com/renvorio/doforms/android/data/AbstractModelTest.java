/*
 * Checks that models built on AbstractModel fill Integer and Long fields from JSON numbers and
 * from string cursor columns, and that IndustryModel equality holds by type and value. Two small
 * nested models give the tests fields to fill and something to compare against.
 */
package com.renvorio.doforms.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.MatrixCursor;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class AbstractModelTest {

    /** A second model with a name, as the industry list's entries have. */
    public static class PlaceModel extends AbstractModel {
        /**
         * A name like an industry's, so equality cannot depend on the field alone.
         */
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /** A model with wrapper-typed fields. */
    public static class CountModel extends AbstractModel {
        /**
         * Wrapper types, not primitives, are what the copy must convert into.
         */
        private Integer count;
        private Long time;

        public Integer getCount() {
            return count;
        }

        public void setCount(Integer count) {
            this.count = count;
        }

        public Long getTime() {
            return time;
        }

        public void setTime(Long time) {
            this.time = time;
        }
    }

    @Test
    public void jsonNumbersFillWrapperTypedFields() throws Exception {
        CountModel m = new CountModel();
        // Keys are matched to fields by name; JSON numbers become Integer and Long.
        m.copyData(new JSONObject("{\"count\":3,\"time\":5}"));
        assertEquals(Integer.valueOf(3), m.getCount());
        assertEquals(Long.valueOf(5), m.getTime());
    }

    @Test
    public void cursorColumnsFillWrapperTypedFields() {
        MatrixCursor cursor = new MatrixCursor(new String[] {"count", "time"});
        // Cursor values are strings, so the copy has to parse them into the wrapper types.
        cursor.addRow(new Object[] {"3", "5"});
        cursor.moveToFirst();
        CountModel m = new CountModel();
        m.copyData(cursor, null);
        assertEquals(Integer.valueOf(3), m.getCount());
        assertEquals(Long.valueOf(5), m.getTime());
    }

    @Test
    public void anIndustryIsNotEqualToAnotherKindOfModel() {
        PlaceModel place = new PlaceModel();
        place.setName("Construction");
        // A different model class is unequal even when it also carries a name.
        assertFalse(new IndustryModel("Retail").equals(place));
    }

    @Test
    public void equalIndustriesAreOneEntryOfASet() {
        Set<IndustryModel> industries = new HashSet<IndustryModel>();
        industries.add(new IndustryModel("Retail"));
        // Two IndustryModels with the same name are equal and hash alike, so the set keeps one.
        industries.add(new IndustryModel("Retail"));
        assertEquals(1, industries.size());
    }
}
