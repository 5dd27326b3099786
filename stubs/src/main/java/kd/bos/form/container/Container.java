// Stand-in for the host platform (kd.bos): a panel that holds other controls or an embedded form.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
}
