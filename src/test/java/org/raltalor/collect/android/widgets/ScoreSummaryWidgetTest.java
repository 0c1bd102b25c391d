/*
 * Checks the score summary table on the tablet form screen. Three select-one questions feed their
 * numeric choices into two categories. A summary question shows possible points, score and
 * percentage for each category, plus a total row. The table is read back as text rows and compared
 * before and after a radio button is clicked.
 */
package org.raltalor.collect.android.widgets;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.renvorio.doforms.android.tablet.activities.FormEntryTabletActivity;
import com.renvorio.powereqmobile.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.raltalor.collect.android.activities.FormEntryWidgetsTest;
import org.robolectric.RobolectricTestRunner;

/** The score summary adds up the numeric choices of the scored questions per category. */
@RunWith(RobolectricTestRunner.class)
public class ScoreSummaryWidgetTest {
    /**
     * Choices run from 0 to max with label equal to value, so a question's possible points equal
     * its max.
     */
    private static String select(String name, String category, int max) {
        StringBuilder s = new StringBuilder("<select1 ref=\"/s/" + name + "\"><label>" + name + "</label>");
        for (int v = 0; v <= max; v++) {
            s.append("<item><label>").append(v).append("</label><value>").append(v).append("</value></item>");
        }
        return s.append("</select1>").toString();
    }

    /**
     * exits starts at 2, finish at 1 and signs is empty. That gives Safety 2+5=7 possible points
     * and Quality 3, so 10 in all.
     */
    private static final String FORM = "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\">"
            + "<h:head><h:title>Audit</h:title><model><instance><s id=\"s\"><exits>2</exits><signs/><finish>1</finish><summary/></s></instance>"
            + "<bind nodeset=\"/s/exits\" scoreCategory=\"Safety\"/><bind nodeset=\"/s/signs\" scoreCategory=\"Safety\"/>"
            + "<bind nodeset=\"/s/finish\" scoreCategory=\"Quality\"/><bind nodeset=\"/s/summary\" type=\"string\" scoreSummaryControl=\"true\"/>"
            + "</model></h:head><h:body>" + select("exits", "Safety", 2) + select("signs", "Safety", 5) + select("finish", "Quality", 3)
            + "<input ref=\"/s/summary\"><label>Score</label></input></h:body></h:html>";

    /** The rows of the summary table, each as its cell texts joined by spaces. */
    private static List<String> rows(View v, List<String> out) {
        // Each TableRow becomes one entry, with its cells, all taken as TextViews, joined by
        // single spaces; other groups are searched depth first, so rows keep their layout order.
        if (v instanceof TableRow) {
            StringBuilder row = new StringBuilder();
            for (int k = 0; k < ((TableRow) v).getChildCount(); k++) {
                row.append(k == 0 ? "" : " ").append(((TextView) ((TableRow) v).getChildAt(k)).getText());
            }
            out.add(row.toString());
        } else if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                rows(((ViewGroup) v).getChildAt(k), out);
            }
        }
        return out;
    }

    private static List<String> summary(FormEntryTabletActivity form) {
        return rows(FormEntryWidgetsTest.find(form.findViewById(R.id.full_widget_container), ScoreSummaryWidget.class), new ArrayList<String>());
    }

    @Test
    public void answeringAScoredQuestionUpdatesTheSummary() throws Exception {
        FormEntryTabletActivity form = FormEntryWidgetsTest.open(FormEntryTabletActivity.class, FORM);
        View questions = form.findViewById(R.id.full_widget_container);
        for (int n = 0; n < 200 && FormEntryWidgetsTest.find(questions, ScoreSummaryWidget.class) == null; n++) {
            FormEntryWidgetsTest.idle();
        }
        // Before any click, Safety scores 2 of 7 (28.571428%) and the total is 3 of 10 (30%); the
        // header's trailing space is its empty fourth cell.
        assertEquals("[Category Possible Score , Safety 7 2 28.571428%, Quality 3 1 33.333332%, Total 10 3 30%]", summary(form).toString());

        // Index 1 is the signs question, and its radio at index 4 is the choice with value 4.
        SelectOneWidget signs = FormEntryWidgetsTest.all(questions, SelectOneWidget.class, new ArrayList<SelectOneWidget>()).get(1);
        FormEntryWidgetsTest.all(signs, RadioButton.class, new ArrayList<RadioButton>()).get(4).performClick();
        // Twenty idle rounds let the answer be saved and the summary be rebuilt.
        for (int n = 0; n < 20; n++) {
            FormEntryWidgetsTest.idle();
        }
        // Safety rises to 2+4=6 of 7, the total to 7 of 10 (70%), and Quality is unchanged.
        assertEquals("[Category Possible Score , Safety 7 6 85.714287%, Quality 3 1 33.333332%, Total 10 7 70%]", summary(form).toString());
        assertEquals("4", FormEntryWidgetsTest.answerOf(form, "s", "signs").getDisplayText());
    }
}
