// Stand-in for the host platform (kd.bos): one item of a combo property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class ComboPropItem {
    private final LocaleString name;
    private final String value;

    public ComboPropItem(LocaleString name, String value) {
        this.name = name;
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
