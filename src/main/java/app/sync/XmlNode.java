/*
 * Parses XML text into a tree of XmlNode elements and reads values back out of it. parseDocument
 * finds the first tag, skipping one <? declaration, and parseElement reads each element
 * recursively, linking children through firstChild and nextSibling in document order and keeping
 * text only for elements without children. The static parsePos passes the end of each parsed
 * element back to its parent. Attributes are dropped, and errors return null with a message sent
 * to TokenManager.setLogTag instead of throwing. The child accessors search direct children by tag
 * name.
 */
package app.sync;

/**
 * Class XmlNode is a lightweight class to parse xml elements
 */

public class XmlNode {
    /**
     * Set to -1 when parseElement starts and to the index just after the element on success; the
     * caller resumes scanning from it after a child returns.
     */
    static int parsePos;

    String tagName;
    String textValue;
    XmlNode firstChild;
    XmlNode nextSibling;

    XmlNode(String tagName) {
        this.tagName = tagName;
        textValue = "";
        firstChild = null;
        nextSibling = null;
    }

    /**
     * Replaces each &#N; with its character, left to right, and stops at the first entity lacking
     * a semicolon or a valid number, leaving the rest as is: A&#66;C becomes ABC. unescapeXml runs
     * the hex pass first, since here &#x41; would fail to parse and halt decoding.
     */
    static String decodeDecimalEntities(String root) {
        String output = root;
        while (true) {
            int pos = output.indexOf("&#");
            if (pos < 0) {
                return output;
            }
            int end = output.indexOf(";", pos);
            if (end < 0) {
                return output;
            }
            String code = output.substring(pos + 2, end);
            try {
                output = output.substring(0, pos) + new String(Character.toChars(Integer.parseInt(code))) + output.substring(end + 1);
            } catch (Throwable ex) {
                TokenManager.setLogTag("catch StringDecchar");
                return output;
            }
        }
    }

    static String decodeHexEntities(String root) {
        String output = root;
        while (true) {
            int pos = output.indexOf("&#x");
            if (pos < 0) {
                return output;
            }
            int end = output.indexOf(";", pos);
            if (end < 0) {
                return output;
            }
            String code = output.substring(pos + 3, end);
            try {
                output = output.substring(0, pos) + new String(Character.toChars(Integer.parseInt(code, 16))) + output.substring(end + 1);
            } catch (Throwable ex) {
                TokenManager.setLogTag("catch StringHexchar");
                return output;
            }
        }
    }

    /**
     * Replaces every occurrence left to right, resuming after the inserted text so a replacement
     * that holds the search string is not rescanned: replacing ; with , in a;b;c gives a,b,c.
     */
    public static String replaceAll(String root, String searchString, String replaceString) {
        int pos = 0;
        String output;
        int i = root.indexOf(searchString, 0);
        while (true) {
            pos = i;
            output = root;
            if (pos >= 0) {
                root = root.substring(0, pos) + replaceString + root.substring(searchString.length() + pos);
                i = root.indexOf(searchString, replaceString.length() + pos);
            } else {
                return output;
            }
        }
    }

    /**
     * Named entities go first, then hex and decimal codes, then &amp;: &amp;lt; becomes &lt;, not
     * <.
     */
    static String unescapeXml(String root) {
        String output = replaceAll(root, "&lt;", "<");
        String output2 = replaceAll(output, "&gt;", ">");
        String output3 = replaceAll(output2, "&quot;", "\"");
        String output4 = replaceAll(output3, "&apos;", "'");
        // &amp; goes last, so that the text it gives is not unescaped again
        return replaceAll(decodeDecimalEntities(decodeHexEntities(output4)), "&amp;", "&");
    }

    static void logLineError(String root, int pos) {
        int posnext = 0;
        int line = 0;
        int posbeg = 0;
        int i;
        // Find the start of the line containing pos and the start of the next one
        for (; posnext >= 0 && posnext <= pos; posnext = i) {
            line++;
            i = root.indexOf("\n", posnext);
            if (i >= 0) {
                i++;
            }
            posbeg = posnext;
        }
        int posend = posnext == -1 ? root.length() : posnext;
        try {
            TokenManager.setLogTag("line " + line + " : " + root.substring(posbeg, posend));
        } catch (Throwable ex) {
            TokenManager.setLogTag("catch line");
        }
    }

    /**
     * Any exception, such as a < as the last character, is caught and returns null; a document
     * whose first tag is a closing tag also returns null.
     */
    public static XmlNode parseDocument(String data) {
        try {
            int posbeg = data.indexOf("<", 0);
            if (posbeg >= 0) {
                int posbeg2 = posbeg + 1;
                // Skip the xml declaration
                if (data.charAt(posbeg2) == '?') {
                    posbeg = data.indexOf("<", posbeg2);
                }
            }
            if (posbeg < 0) {
                logLineError(data, 0);
                TokenManager.setLogTag("vxml error : '<' is missing");
                return null;
            } else if (data.charAt(posbeg + 1) == '/') {
                logLineError(data, posbeg);
                TokenManager.setLogTag("vxml error : '<' is missing, found '</'");
                return null;
            } else {
                return parseElement(data, posbeg);
            }
        } catch (Throwable ex) {
            TokenManager.setLogTag("catch parse");
            return null;
        }
    }

    /**
     * A / just before > marks a self-closing element. Otherwise each following < is either this
     * element's closing tag, whose name must match, or a child parsed recursively, after which
     * scanning resumes at parsePos. Example: <a><b>1</b><c/></a> gives a with children b, text 1,
     * then c, and parsePos just after </a>.
     */
    public static XmlNode parseElement(String data, int posbeg) {
        int posnext;
        XmlNode parent;
        try {
            parsePos = -1;
            int posend = data.indexOf(">", posbeg);
            if (posend < 0) {
                logLineError(data, posbeg);
                TokenManager.setLogTag("vxml error : '>' is missing");
                return null;
            } else if (data.charAt(posend - 1) != '/') {
                XmlNode parent2 = createNode(data, posbeg + 1, posend);
                if (parent2 == null) {
                    return parent2;
                }
                int posbeg2 = posend + 1;
                XmlNode brother = null;
                while (true) {
                    posnext = data.indexOf("<", posbeg2);
                    if (posnext < 0) {
                        logLineError(data, posbeg2);
                        TokenManager.setLogTag("vxml error : closing tag </" + parent2.tagName + "> is missing");
                        return null;
                    } else if (data.charAt(posnext + 1) == '/') {
                        int posbeg3 = posnext + 2;
                        int posend2 = data.indexOf(">", posbeg3);
                        if (posend2 < 0) {
                            logLineError(data, posbeg3);
                            TokenManager.setLogTag("vxml error : '>' is missing");
                            return null;
                        }
                        String closingname = cleanTagName(data.substring(posbeg3, posend2));
                        if (closingname.compareTo(parent2.tagName) != 0) {
                            logLineError(data, posnext);
                            TokenManager.setLogTag("vxml error : found </" + closingname + "> instead of </" + parent2.tagName + ">");
                            return null;
                        }
                        // Text is kept only for elements without children, so text mixed with
                        // child elements is dropped.
                        if (parent2.firstChild == null) {
                            parent2.textValue = unescapeXml(data.substring(posbeg2, posnext));
                        }
                        parsePos = posend2 + 1;
                        return parent2;
                    } else {
                        XmlNode enfant = parseElement(data, posnext);
                        if (enfant == null) {
                            return null;
                        }
                        posbeg2 = parsePos;
                        if (posbeg2 < 0) {
                            return null;
                        }
                        if (brother != null) {
                            brother.nextSibling = enfant;
                        } else {
                            parent2.firstChild = enfant;
                        }
                        brother = enfant;
                    }
                }
            } else {
                // posend - 1 leaves the / out of the tag text.
                parent = createNode(data, posbeg + 1, posend - 1);
                if (parent == null) {
                    return parent;
                }
                parsePos = posend + 1;
            }
            return parent;
        } catch (Throwable ex) {
            TokenManager.setLogTag("catch parseTag");
            return null;
        }
    }

    /**
     * Returns null for a blank name, as in < >.
     */
    static XmlNode createNode(String data, int posbeg, int posend) {
        try {
            String tagname = cleanTagName(data.substring(posbeg, posend));
            if (tagname.length() == 0) {
                logLineError(data, posbeg);
                TokenManager.setLogTag("vxml error : tag is empty");
                return null;
            }
            return new XmlNode(tagname);
        } catch (Throwable ex) {
            TokenManager.setLogTag("catch tagCreate");
            return null;
        }
    }

    /**
     * Keeps the text up to the first space or newline, so item id=3 gives item.
     */
    static String cleanTagName(String tagname) {
        if (tagname == null) {
            return null;
        }
        String out = tagname.trim();
        int pos = out.indexOf(" ");
        if (pos >= 0) {
            out = out.substring(0, pos).trim();
        }
        int pos2 = out.indexOf("\n");
        if (pos2 >= 0) {
            return out.substring(0, pos2).trim();
        }
        return out;
    }

    public String getText() {
        String out = this.textValue;
        return out != null ? out : "";
    }

    /**
     * Trims before parsing; empty or non-numeric text gives 0, which matches a real 0.
     */
    public long getIntValue() {
        try {
            String str = this.textValue;
            if (str == null || str.length() == 0) {
                return 0L;
            }
            return Long.parseLong(str.trim());
        } catch (Throwable ex) {
            TokenManager.setLogTag("catch getValInt");
            return 0L;
        }
    }

    /**
     * Returns the text of the first direct child with that name, or an empty string when none
     * matches; deeper levels are not searched.
     */
    public String getChildText(String name) {
        XmlNode child = this.firstChild;
        while (child != null) {
            if (name.compareTo(child.tagName) == 0) {
                return child.getText();
            }
            child = child.nextSibling;
        }
        return "";
    }

    public long getChildInt(String name) {
        XmlNode child = this.firstChild;
        while (child != null) {
            if (name.compareTo(child.tagName) == 0) {
                return child.getIntValue();
            }
            child = child.nextSibling;
        }
        return 0L;
    }

    /**
     * Counts matches, then fills an array of exactly that size; with no match it returns an empty
     * array, so callers loop without a null check.
     */
    public XmlNode[] getChildren(String name) {
        int length = 0;
        XmlNode child = this.firstChild;
        while (child != null) {
            if (name.compareTo(child.tagName) == 0) {
                length++;
            }
            child = child.nextSibling;
        }
        XmlNode[] out = new XmlNode[length];
        int idx = 0;
        child = this.firstChild;
        while (child != null) {
            if (name.compareTo(child.tagName) == 0) {
                out[idx] = child;
                idx++;
            }
            child = child.nextSibling;
        }
        return out;
    }
}
