package com.melrolia.gallery.data;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps path patterns to kinds. In a pattern "*" stands for any one segment; match gives the
 * kind of the pattern the path fits, or NOT_FOUND, and getIntVar gives what each "*" stood for.
 */
public class PathMatcher {
    public static final int NOT_FOUND = -1;

    private final ArrayList<String> mVariables = new ArrayList<String>();
    private final Node mRoot = new Node();

    public void add(String pattern, int kind) {
        Node current = mRoot;
        for (String segment : Path.split(pattern)) {
            current = current.addChild(segment);
        }
        current.mKind = kind;
    }

    /** Not thread safe: the variables of the last match are kept in this matcher. */
    public int match(Path path) {
        String[] segments = path.split();
        mVariables.clear();
        Node current = mRoot;
        for (String segment : segments) {
            Node next = current.getChild(segment);
            if (next == null) {
                next = current.getChild("*");
                if (next == null) {
                    return NOT_FOUND;
                }
                mVariables.add(segment);
            }
            current = next;
        }
        return current.mKind;
    }

    public int getIntVar(int index) {
        return Integer.parseInt(mVariables.get(index));
    }

    private static class Node {
        private HashMap<String, Node> mMap;
        private int mKind = NOT_FOUND;

        Node addChild(String segment) {
            if (mMap == null) {
                mMap = new HashMap<String, Node>();
            } else {
                Node node = mMap.get(segment);
                if (node != null) return node;
            }
            Node node = new Node();
            mMap.put(segment, node);
            return node;
        }

        Node getChild(String segment) {
            return mMap == null ? null : mMap.get(segment);
        }
    }
}
