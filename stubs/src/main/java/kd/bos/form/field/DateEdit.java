// Stand-in for the host platform (kd.bos): a date field of a form.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DateEdit extends Control {
}
