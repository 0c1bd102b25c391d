package com.renvorio.doforms.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

public class AbstractModelTest {

    /** A second model with a name, as the industry list's entries have. */
    public static class PlaceModel extends AbstractModel {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    @Test
    public void anIndustryIsNotEqualToAnotherKindOfModel() {
        PlaceModel place = new PlaceModel();
        place.setName("Construction");
        assertFalse(new IndustryModel("Retail").equals(place));
    }

    @Test
    public void equalIndustriesAreOneEntryOfASet() {
        Set<IndustryModel> industries = new HashSet<IndustryModel>();
        industries.add(new IndustryModel("Retail"));
        industries.add(new IndustryModel("Retail"));
        assertEquals(1, industries.size());
    }
}
