package org.raltalor.collect.android.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.elrovex.core.model.FormDef;
import org.elrovex.core.model.FormIndex;
import org.elrovex.core.model.QuestionDef;
import org.elrovex.core.model.data.DateTimeData;
import org.elrovex.core.model.data.TimeData;
import org.elrovex.core.model.instance.TreeElement;
import org.elrovex.core.model.instance.TreeReference;
import org.elrovex.core.model.utils.DateUtils;
import org.elrovex.form.api.FormEntryController;
import org.elrovex.form.api.FormEntryModel;
import org.elrovex.form.api.FormEntryPrompt;
import org.raltalor.collect.android.listeners.FormLoaderListener;

public class FormLoaderTask extends AsyncTask<String, String, Object> {

    FormLoaderListener mStateListener;

    /**
     * Break tags become a single space, so "a<br>b" reads "a b".
     */
    private String replaceBRTag(String text) {
        return replaceBRTagWithOther(text, " ");
    }

    private String replaceBRTagWithOther(String text, String replacement) {
        // Escaped break tags are first turned into real tags, then every upper or lower case form,
        // with or without the slash, is replaced; mixed case such as "<Br>" is kept.
        return text.replace("&lt;br&gt;", "<br>").replace("&lt;BR&gt;", "<BR>").replace("&lt;br/&gt;", "<br/>")
                .replace("&lt;BR/&gt;", "<BR/>").replace("<br/>", replacement).replace("<br>", replacement)
                .replace("<BR/>", replacement).replace("<BR>", replacement);
    }

    /**
     * Shifts every date/time answer of the form by the time zone offset of the record
     * (or by the device offset when the record has none).
     */
    private void changeTimeZoneAllQuestions(FormEntryController controller, String record) {
        try {
            Log.i("FormLoaderTask", "changeTimeZoneAllQuestions");
            FormEntryModel model = controller.getModel();
            FormIndex formIndex = model.getFormIndex();
            try {
                controller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
                FormIndex index = model.getFormIndex();
                // The index is advanced before it is examined, so the beginning-of-form index
                // itself is never treated as a question; the loop ends once the index leaves the
                // form.
                do {
                    index = model.getForm().incrementIndex(index);
                    // 4: question event
                    if (model.getEvent(index) == 4) {
                        FormEntryPrompt questionPrompt = model.getQuestionPrompt(index);
                        Log.i("FormLoaderTask",
                                "changeTimeZoneAllQuestions, name:"
                                + TimeZone.getDefault().getID() + ", ZONE_OFFSET:"
                                + Calendar.getInstance().get(Calendar.ZONE_OFFSET) / 60000 + ", DST:"
                                + Calendar.getInstance().get(Calendar.DST_OFFSET) / 60000);
                        // Device offset is zone plus daylight saving in milliseconds, e.g. +7 h
                        // standard gives 25,200,000; it is recomputed for each question, so a DST
                        // change during the loop can shift answers unequally.
                        long offset = Calendar.getInstance().get(Calendar.ZONE_OFFSET)
                                + Calendar.getInstance().get(Calendar.DST_OFFSET);
                        // The listener must be an Activity here, otherwise the cast throws and the
                        // walk stops at the first question.
                        String timezoneOfRecord = CommonUtils.getInstance()
                                .getTimezoneOfRecord((Activity) mStateListener, record);
                        Log.i("FormLoaderTask",
                                "changeTimeZoneAllQuestions record timezone:" + timezoneOfRecord);
                        Log.i("FormLoaderTask",
                                "changeTimeZoneAllQuestions :" + questionPrompt.getDataName() + " Value: "
                                + questionPrompt.getAnswerText());
                        // An empty record zone keeps the device offset; a non-numeric value makes
                        // Long.valueOf throw, which the inner catch swallows and leaves the rest
                        // of the form unshifted.
                        if (!timezoneOfRecord.equals("")) {
                            // record time zone is given in minutes
                            offset = Long.valueOf(timezoneOfRecord) * 60000L;
                        }

                        questionPrompt.getAnswerValue();
                        // 6: date-time question
                        if (questionPrompt.getDataType() == 6) {
                            if (questionPrompt.getAnswerValue() instanceof DateTimeData) {
                                DateTimeData answerValue = (DateTimeData) questionPrompt.getAnswerValue();
                                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                Log.i("FormLoaderTask",
                                        "changeTimeZoneAllQuestions date:"
                                        + format.format(((Date) answerValue.getValue()).getTime()));
                                // The offset is added, not subtracted, so a stored UTC instant
                                // moves by the zone offset; e.g. a record zone of "-300" gives
                                // -300 * 60000 = -18,000,000 ms, five hours earlier.
                                long shifted = ((Date) answerValue.getValue()).getTime() + offset;
                                controller.saveAnswer(index, new DateTimeData(new Date(shifted)));
                                Log.i("FormLoaderTask",
                                        "changeTimeZoneAllQuestions new date:" + format.format(new Date(shifted)));
                            }
                        } else if (questionPrompt.isCalculate() && questionPrompt.getCalType() == 2) {
                            Log.i("FormLoaderTask",
                                    "changeTimeZoneAllQuestions Date Time Calc :"
                                    + questionPrompt.getDataName() + " = " + questionPrompt.getAnswerText());
                            if (StringUtils.isNullOrEmpty(questionPrompt.getAnswerText())) {
                                Log.i("FormLoaderTask",
                                        "changeTimeZoneAllQuestions Date Time Calc DO NOTHING due to value is null:");
                            } else if (DateUtils.split(questionPrompt.getAnswerText(), ":", false).size() != 2) {
                                // A pure time parse is tried first; only when it fails is the text
                                // read as a full date-time, which is saved as DateTimeData even on
                                // a time question.
                                Date date = DateUtils.parseTime(questionPrompt.getAnswerText());
                                if (date == null) {
                                    Date dateTime = DateUtils.parseDateTime(questionPrompt.getAnswerText());
                                    if (dateTime != null) {
                                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                        Log.i("FormLoaderTask",
                                                "changeTimeZoneAllQuestions date:" + format.format(dateTime.getTime()));
                                        long shifted = dateTime.getTime() + offset;
                                        controller.saveAnswer(index, new DateTimeData(new Date(shifted)));
                                        Log.i("FormLoaderTask",
                                                "changeTimeZoneAllQuestions new date:" + format.format(new Date(shifted)));
                                    }
                                } else {
                                    // The parsed time is pinned to 1 January 1970 before shifting,
                                    // so only the time of day moves and a shift past midnight
                                    // lands on 31 December 1969 or 2 January 1970.
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(date);
                                    calendar.set(Calendar.YEAR, 1970);
                                    calendar.set(Calendar.MONTH, 0);
                                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                                    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                    Log.i("FormLoaderTask",
                                            "changeTimeZoneAllQuestions date:" + format.format(date.getTime()));
                                    long shifted = calendar.getTime().getTime() + offset;
                                    controller.saveAnswer(index, new TimeData(new Date(shifted)));
                                    Log.i("FormLoaderTask",
                                            "changeTimeZoneAllQuestions new date:" + format.format(new Date(shifted)));
                                }
                            }
                        }
                        // 5: time question
                        if (questionPrompt.getDataType() == 5) {
                            if (questionPrompt.getAnswerValue() instanceof TimeData) {
                                long shifted = ((Date) ((TimeData) questionPrompt.getAnswerValue())
                                        .getValue()).getTime() + offset;
                                // A shifted time that falls exactly on midnight keeps its shifted
                                // date; any other time is pinned back to the base day, with the
                                // year lowered by YEARSHIFT because Date.setYear counts from 1900.
                                Date date = new Date(shifted);
                                if (!DateUtils.isMidnight(date)) {
                                    date.setYear(1970 - DateUtils.YEARSHIFT);
                                    date.setMonth(0);
                                    date.setDate(1);
                                }
                                controller.saveAnswer(index, new TimeData(date));
                                Log.i("FormLoaderTask",
                                        "changeTimeZoneAllQuestions new date:"
                                        + new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z").format(new Date(shifted)));
                            } else if (StringUtils.isNullOrEmpty(questionPrompt.getAnswerText())) {
                                Log.i("FormLoaderTask",
                                        "changeTimeZoneAllQuestions TIME DO NOTHING due to value is null:");
                            } else if (DateUtils.split(questionPrompt.getAnswerText(), ":", false).size() != 2) {
                                Date date = DateUtils.parseTime(questionPrompt.getAnswerText());
                                if (date == null) {
                                    Date dateTime = DateUtils.parseDateTime(questionPrompt.getAnswerText());
                                    if (dateTime != null) {
                                        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                        Log.i("FormLoaderTask",
                                                "changeTimeZoneAllQuestions date:" + format.format(dateTime.getTime()));
                                        long shifted = dateTime.getTime() + offset;
                                        controller.saveAnswer(index, new DateTimeData(new Date(shifted)));
                                        Log.i("FormLoaderTask",
                                                "changeTimeZoneAllQuestions new date:" + format.format(new Date(shifted)));
                                    }
                                } else {
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(date);
                                    calendar.set(Calendar.YEAR, 1970);
                                    calendar.set(Calendar.MONTH, 0);
                                    calendar.set(Calendar.DAY_OF_MONTH, 1);
                                    SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss z");
                                    Log.i("FormLoaderTask",
                                            "changeTimeZoneAllQuestions date:" + format.format(date.getTime()));
                                    long shifted = calendar.getTime().getTime() + offset;
                                    controller.saveAnswer(index, new TimeData(new Date(shifted)));
                                    Log.i("FormLoaderTask",
                                            "changeTimeZoneAllQuestions new date:" + format.format(new Date(shifted)));
                                }
                            }
                        }
                    }
                } while (index.isInForm());
            } catch (OutOfMemoryError e) {
                Log.i("FormLoaderTask", "triggerAllQuestions OutOfMemoryError");
            } catch (StackOverflowError e) {
                e.printStackTrace();
                Log.i("FormLoaderTask", "triggerAllQuestions StackOverflowError");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The position the user had before the walk is restored whether the walk finished or
            // was cut short.
            controller.jumpToIndex(formIndex);
        } catch (Throwable thrown) {
            // Any throwable from the restore jump or the outer block is passed through unchanged
            // by rethrow$.
            throw rethrow$(thrown);
        }
    }

    /**
     * Walks the form and fires the "fillFirstMatch" triggerables for every relevant question that
     * already has a value, then restores the current position.
     */
    private void triggerRequiredCondition(FormEntryController controller) {
        Log.i("FormLoaderTask", "triggerRequiredCondition");
        FormEntryModel model = controller.getModel();
        FormIndex formIndex = model.getFormIndex();
        controller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {
            @Override
            public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef def) {
                int last = indexes.size() - 1;
                // Only question elements at a depth of at least one pass; "last == -1" is always
                // cut off by "last >= 0", so the empty path never fires.
                if ((last == -1 || elements.elementAt(last) instanceof QuestionDef) && last >= 0) {
                    TreeReference childInstanceRef = def.getChildInstanceRef(elements, multiplicities);
                    TreeElement element = def.getInstance().resolveReference(childInstanceRef);
                    // Elements that are missing, not relevant or still unanswered are skipped, so
                    // their triggers run only when the user later answers them.
                    if (element != null && element.isRelevantCondition() && element.getValue() != null) {
                        def.triggerTriggerables(childInstanceRef, new String[]{"fillFirstMatch"});
                        Log.i("FormLoaderTask", "triggerRequiredCondition " + childInstanceRef);
                        return true;
                    }
                }
                return false;
            }
        };
        FormIndex index = model.getFormIndex();
        try {
            do {
                index = model.getForm().incrementIndexByCondition(index, condition);
            } while (index.isInForm());
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "triggerRequiredCondition OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormLoaderTask", "triggerRequiredCondition StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        controller.jumpToIndex(formIndex);
    }

    /**
     * Rebuilds the form's triggerable ordering from the order in which references appear while
     * walking the form.
     */
    private void sortTriggerable(FormEntryController controller) {
        Log.i("FormLoaderTask", "sortTriggerable");
        FormEntryModel model = controller.getModel();
        FormIndex formIndex = model.getFormIndex();
        controller.jumpToIndex(FormIndex.createBeginningOfFormIndex());
        FormDef.IncrementCondition condition = new FormDef.IncrementCondition() {
            @Override
            public boolean passed(Vector indexes, Vector multiplicities, Vector elements, FormDef def) {
                if (indexes.size() - 1 >= 0) {
                    TreeReference childInstanceRef = def.getChildInstanceRef(elements, multiplicities);
                    if (childInstanceRef != null) {
                        // The reference is genericized so every repeat instance maps to one key,
                        // and repeats do not add duplicate sort entries.
                        def.addTriggerableSort(childInstanceRef.genericize());
                        return true;
                    }
                }
                return false;
            }
        };
        // Old sort entries are cleared first so a second load does not append a stale order after
        // the new one.
        model.getForm().clearTriggerableSorts();
        FormIndex index = model.getFormIndex();
        try {
            do {
                index = model.getForm().incrementIndexByCondition(index, condition);
            } while (index.isInForm());
            // The collected order is applied only after a full walk; if the walk fails the sorts
            // stay cleared and are not applied.
            model.getForm().setTriggerableSorts();
        } catch (OutOfMemoryError e) {
            Log.i("FormLoaderTask", "sortTriggerable OutOfMemoryError");
        } catch (StackOverflowError e) {
            e.printStackTrace();
            Log.i("FormLoaderTask", "sortTriggerable StackOverflowError");
        } catch (Exception e) {
            e.printStackTrace();
        }
        controller.jumpToIndex(formIndex);
    }
}
