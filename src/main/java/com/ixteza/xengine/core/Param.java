package com.ixteza.xengine.core;

/**
 * A parameter of a clause or an effector, as read from the logicsheet: its name, its declared
 * type and its value (an XPath, a Node or a String, depending on the type).
 */
public class Param {

    private String name;

    private String type;

    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
