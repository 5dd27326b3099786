// Stand-in for the host platform (kd.bos): a custom web control; the data pushed to it goes to the transcript.
package kd.bos.ext.form.control;

import com.alibaba.fastjson.JSON;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    public void setData(Object data) {
        host.Host.say("control " + key + " data " + JSON.toJSONString(data));
    }
}
