// Stand-in for the host platform (kd.bos): a button; clicks go to the click listeners registered here.
package kd.bos.form.control;

public class Button extends Control {
}
