package com.tellelor.dic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One node of a dictionary tree: it has a value and named children, kept in the order they were
 * first read. Paths name nested nodes with dots, as in NETWORK_DIALOG.MESSAGE.
 */
public class DicNode {
    private final String nodeName;
    private String value = "";
    private final Map<String, DicNode> children = new LinkedHashMap<>();

    public DicNode(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getNodeName() {
        return nodeName;
    }

    public String getValue() {
        return value;
    }

    public List<DicNode> getChildList() {
        return new ArrayList<>(children.values());
    }

    /**
     * The value at the dotted path below this node, or "" where there is none.
     */
    public String getString(String path) {
        DicNode node = this;
        for (String name : path.split("\\.")) {
            node = node.children.get(name);
            if (node == null) {
                return "";
            }
        }
        return node.value;
    }

    void put(String path, String value) {
        DicNode node = this;
        for (String name : path.split("\\.")) {
            node = node.children.computeIfAbsent(name.trim(), DicNode::new);
        }
        node.value = value;
    }
}
