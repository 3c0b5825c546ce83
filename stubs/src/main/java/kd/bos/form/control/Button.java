// Stand-in for the platform's Button control.
package kd.bos.form.control;

public class Button extends Control {
}
