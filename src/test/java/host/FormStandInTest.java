package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import org.junit.jupiter.api.Test;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/** The form stand-in's rules the jobs rest on: open order, propertyChanged, closedCallBack. */
class FormStandInTest {
    static final List<String> EVENTS = new ArrayList<>();

    /** Records its events; a click on btnok opens a child form with a close callback. */
    public static class Recorder extends AbstractFormPlugin {
        public void initialize() { EVENTS.add("initialize"); }

        public void registerListener(EventObject e) {
            EVENTS.add("registerListener");
            addClickListeners("btnok");
        }

        public void preOpenForm(PreOpenFormEventArgs e) { EVENTS.add("preOpenForm"); }

        public void afterCreateNewData(EventObject e) { EVENTS.add("afterCreateNewData"); }

        public void afterLoadData(EventObject e) { EVENTS.add("afterLoadData " + getModel().getValue("note")); }

        public void beforeBindData(EventObject e) { EVENTS.add("beforeBindData"); }

        public void afterBindData(EventObject e) { EVENTS.add("afterBindData"); }

        public void propertyChanged(PropertyChangedArgs e) {
            EVENTS.add("propertyChanged " + e.getProperty().getName() + " " + e.getChangeSet()[0].getOldValue() + "->" + e.getChangeSet()[0].getNewValue());
        }

        public void click(EventObject e) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("test_child");
            p.setCloseCallBack(new CloseCallBack(this, "pick"));
            getView().showForm(p);
        }

        public void closedCallBack(ClosedCallBackEvent e) { EVENTS.add("closedCallBack " + e.getActionId() + " " + e.getReturnData()); }
    }

    /** Save validator: a note is required. */
    public static class NoteRequired extends AbstractOperationServicePlugIn {
        public void onAddValidators(AddValidatorsEventArgs e) {
            e.addValidator(new AbstractValidator() {
                public void validate() {
                    for (ExtendedDataEntity d : dataEntities) {
                        if (d.getDataEntity().getString("note").isEmpty()) {
                            addFatalErrorMessage(d, "note required");
                        }
                    }
                }
            });
        }
    }

    private static List<String> run(String steps) {
        EVENTS.clear();
        JSONObject scenario = JSON.parseObject("{\"data\":{\"test_form\":[{\"id\":7,\"note\":\"stored\"}]},\"steps\":" + steps + "}", Feature.OrderedField);
        return new Host().run(scenario).output();
    }

    @Test
    void openRunsPluginsInPlatformOrder() {
        run("[{\"open\":\"test_form\"},{\"open\":\"test_form\",\"pk\":7}]");
        assertEquals(List.of("initialize", "registerListener", "preOpenForm", "afterCreateNewData", "beforeBindData", "afterBindData",
                "initialize", "registerListener", "preOpenForm", "afterLoadData stored", "beforeBindData", "afterBindData"), EVENTS);
    }

    @Test
    void setValueFiresPropertyChangedOnce() {
        List<String> out = run("[{\"open\":\"test_form\"},{\"setValue\":\"note\",\"value\":\"a\"},{\"setValue\":\"note\",\"value\":\"a\"}]");
        assertEquals(1, EVENTS.stream().filter(e -> e.equals("propertyChanged note ->a")).count());
        assertTrue(out.contains("set note = a"));
    }

    @Test
    void closingChildRunsParentClosedCallBack() {
        run("[{\"open\":\"test_form\",\"as\":\"p\"},{\"click\":\"btnok\"},{\"closeChild\":true,\"returnData\":{\"x\":1}}]");
        assertEquals("closedCallBack pick {\"x\":1}", EVENTS.get(EVENTS.size() - 1));
    }

    @Test
    void saveRunsValidatorsThenSaves() {
        List<String> out = run("[{\"open\":\"test_form\"},{\"operation\":\"save\"},{\"setValue\":\"note\",\"value\":\"n\"},{\"operation\":\"save\"}]");
        assertTrue(out.contains("error: note required"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("saved test_form")), out.toString());
    }
}
