/*
 * Stores code and text pairs flat in a Vector. Pair n holds its Integer code at index 2n and its
 * String at 2n+1, so getLength halves the size.
 */
package ixmenia;

import java.util.Vector;

class List2 extends Vector {
    public List2() {
    }

    public void Add(int code, String text) {
	this.addElement(new Integer(code));
	this.addElement(text);
    }

    public int Code(int n) {
	Integer o;
	o = (Integer) elementAt(n << 1);
	return o.intValue();
    }

    public int getLength() {
	return size() >> 1;
    }

    public String getText(int n) {
	return (String) elementAt((n << 1) + 1);
    }
}
