/*
 * Checks how Dic reads key=value text: dotted keys as a tree of valued nodes, escapes, empty text
 * for absent values, filled parameters and getChildList order.
 */
package com.tellelor.dic;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

class DicTest {

    private static Dic dic(String text) throws Exception {
        return new Dic(new StringReader(text));
    }

    @Test
    void dottedPathsMakeATreeWhoseNodesHaveValuesAndChildren() throws Exception {
        // A byte-order mark, a # comment and a blank line precede the keys yet lookups still work;
        // the value keeps the space after =, and \n becomes a newline while \\n stays backslash
        // and n.
        Dic d = dic("\uFEFF# comment\n\nNETWORK_DIALOG=Mạng\nNETWORK_DIALOG.MESSAGE = Hãy bật mạng\nTermOfUse=dòng 1\\ndòng 2\\\\n\n");
        assertEquals("Mạng", d.getString("NETWORK_DIALOG"));
        assertEquals(" Hãy bật mạng", d.getString("NETWORK_DIALOG.MESSAGE"));
        assertEquals("dòng 1\ndòng 2\\n", d.getString("TermOfUse"));
    }

    @Test
    void aMissingKeyGivesEmptyText() throws Exception {
        Dic d = dic("A.B=x\n");
        assertEquals("", d.getString("MISSING"));
        assertEquals("", d.getString("A.B.C"));
        assertEquals("", d.getString("A"));
    }

    @Test
    void parametersAreFilled() throws Exception {
        Dic d = dic("LENGTH_VIOLATED=Từ <%p0> đến <%p1> ký tự\nCOMPLETED=Đã xong <%p>\n");
        assertEquals("Từ 4 đến 30 ký tự", d.getString("LENGTH_VIOLATED", "4", "30"));
        assertEquals("Đã xong 100", d.getString("COMPLETED", "100"));
    }

    @Test
    void numberedSiblingsFormAnOrderedList() throws Exception {
        Dic d = dic("1.content=b\n0.content=a\n1.url=vh://luckyWheel\n");
        List<DicNode> records = d.getChildList();
        assertEquals(2, records.size());
        // Node 1 comes first because it appears first in the text, so the list keeps first
        // appearance, not numeric order.
        assertEquals("1", records.get(0).getNodeName());
        assertEquals("vh://luckyWheel", records.get(0).getString("url"));
        assertEquals("a", records.get(1).getString("content"));
    }
}
