// Stand-in for the platform's Label control: a text, and tips attached to it.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;

public class Label extends Control {
    private String text;
    private final List<Tips> tips = new ArrayList<>();

    public String getText() { return text; }

    public void setText(String text) {
        this.text = text;
        kd.bos.mvc.form.FormView.print("label " + key + " = " + text);
    }

    public void addTips(Tips t) { tips.add(t); }
}
