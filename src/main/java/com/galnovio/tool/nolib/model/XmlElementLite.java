package com.galnovio.tool.nolib.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * one element of the manifest xml tree
 */
public class XmlElementLite {
    
    private final String name;
    
    private XmlElementLite parent;
    
    private final Map<String, String> attributes = new HashMap<String, String>();
    
    private final List<XmlElementLite> children = new ArrayList<XmlElementLite>();
    
    public XmlElementLite(String name) {
        this.name = name;
    }
    
    /**
     * the value of the attribute, null if absent
     */
    public String getAttribute(String key) {
        return this.attributes.get(key);
    }
    
    public void setAttribute(String key, String value) {
        this.attributes.put(key, value);
    }
    
    /**
     * add a child, this element becomes its parent
     */
    public void addChild(XmlElementLite child) {
        child.parent = this;
        this.children.add(child);
    }
    
    public XmlElementLite getParent() {
        return this.parent;
    }
    
    /**
     * the children of the name, in order
     */
    public List<XmlElementLite> getChildren(String childName) {
        List<XmlElementLite> result = new ArrayList<XmlElementLite>();
        
        for (XmlElementLite child : this.children) {
            if (child.name.equals(childName)) {
                result.add(child);
            }
        }
        
        return result;
    }
    
    /**
     * the index-th child of the name, null if there is none
     */
    public XmlElementLite getChild(String childName, int index) {
        List<XmlElementLite> named = getChildren(childName);
        return (index >= 0) && (index < named.size()) ? named.get(index) : null;
    }
}
