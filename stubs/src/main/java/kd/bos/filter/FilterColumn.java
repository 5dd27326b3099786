// Stand-in for the host platform (kd.bos): a field of a filter panel, with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.ControlContext;

public class FilterColumn {
    private String key;
    private String fieldName;
    private LocaleString caption;
    private List<Object> defaultValues = new ArrayList<>();
    private ControlContext context;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<Object> defaultValues) {
        this.defaultValues = defaultValues == null ? new ArrayList<>() : new ArrayList<>(defaultValues);
    }

    public void setDefaultValues(Object... defaultValues) {
        List<Object> list = new ArrayList<>();
        for (Object v : defaultValues) {
            list.add(v);
        }
        this.defaultValues = list;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValues = new ArrayList<>();
        if (defaultValue != null) {
            this.defaultValues.add(defaultValue);
        }
    }

    public ControlContext getContext() {
        return context;
    }
}
