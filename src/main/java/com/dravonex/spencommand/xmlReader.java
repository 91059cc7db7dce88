/*
 * Turns an XML description into a list of entries, each with three text fields and an optional
 * group of numeric codes. EntryListParser drives an XmlPullParser from readEntries down through
 * readEntry and readCode. Each level loops over child start tags, reads the ones it recognises,
 * passes the rest to skip, and returns on the end tag of its own element. Each code's decoded name
 * is looked up in a table the parser fills at construction, so an XMLCode stores an index rather
 * than the name. CodeGroup holds one entry's codes, and XMLCode can travel through a Parcel.
 */
package com.dravonex.spencommand;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.googlecode.tesseract.android.ResBaseAPI;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class xmlReader {
    static final class EntryListParser {
        /**
         * Passing a null namespace to require makes the parser skip the namespace check, so only
         * the event type and element name are enforced.
         */
        final String namespace = null;

        InputStream inputStream = null;
        /**
         * A single decoder serves this parser; readCode uses it for both the code attribute and
         * the param text.
         */
        XorStringDecoder decoder = null;
        /**
         * Lookup list for XMLCode.findIndex: a code's index is its position here. The order of the
         * add calls below therefore fixes the index values, and inserting or reordering entries
         * shifts every later index.
         */
        ArrayList<String> g_codeTable = null;

        /**
         * The stream is only stored; parsing works on whatever XmlPullParser the caller passes to
         * readEntries.
         */
        EntryListParser(InputStream inputStream) {
            this.inputStream = inputStream;
            this.decoder = new XorStringDecoder();
            if (null == g_codeTable) {
                g_codeTable = new ArrayList<String>();
            } else {
                g_codeTable.clear();
            }

            // These 27 entries sit at positions 0 to 26; a code that matches none of them gets
            // index -1.
            g_codeTable.add(ResBaseAPI.V("8cdU40!GjU6"));
            g_codeTable.add(ResBaseAPI.V("AeN3F7v3GGl"));
            g_codeTable.add(ResBaseAPI.V(")H!8V3:VD4"));
            g_codeTable.add(ResBaseAPI.V("kJi%6cYc1uG"));
            g_codeTable.add(ResBaseAPI.V("x3d)rUt3g"));
            g_codeTable.add(ResBaseAPI.V("OG?VsCbXjww"));
            g_codeTable.add(ResBaseAPI.V("SVC;mpT3ag"));
            g_codeTable.add(ResBaseAPI.V("ssr1#v=y2a"));
            g_codeTable.add(ResBaseAPI.V("HH5V4QP-3I"));
            g_codeTable.add(ResBaseAPI.V("8qjJ)GSa4"));
            g_codeTable.add(ResBaseAPI.V("Ad#q;0_35iM"));
            g_codeTable.add(ResBaseAPI.V("OIZ19,LT6W"));
            g_codeTable.add(ResBaseAPI.V("Fv3*D1ayQua"));
            g_codeTable.add(ResBaseAPI.V("-80RkIv3Ur6"));
            g_codeTable.add(ResBaseAPI.V("qWq#LUDBj"));
            g_codeTable.add(ResBaseAPI.V("YOts-8RW"));
            g_codeTable.add(ResBaseAPI.V("M=K_obquF*"));
            g_codeTable.add(ResBaseAPI.V("ltzmH!N(CE"));
            g_codeTable.add(ResBaseAPI.V("n,Vfi-5Q.z"));
            g_codeTable.add(ResBaseAPI.V("RU*Qw;6BB"));
            g_codeTable.add(ResBaseAPI.V("6P7zqbzFSi?"));
            g_codeTable.add(ResBaseAPI.V("MJg;3Wa)0A"));
            g_codeTable.add(ResBaseAPI.V("VV%0B6D88#"));
            g_codeTable.add(ResBaseAPI.V("tNHTMENwsb"));
            g_codeTable.add(ResBaseAPI.V("uql9H7eOcI("));
            g_codeTable.add(ResBaseAPI.V("4Eb(Q9S,*"));
            g_codeTable.add(ResBaseAPI.V("SuXAJi_)O#"));
        }

        /**
         * Called with the parser on an entry start tag, and returns when next() yields that
         * entry's own end tag. This works because each child is consumed through its own end tag,
         * by readText plus require, by the group loop, or by skip. A field whose child is missing
         * stays null, and group stays null when there is no group child.
         */
        private NDKClass.ParsedEntry readEntry(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
            xmlPullParser.require(XmlPullParser.START_TAG, namespace, ResBaseAPI.V("9J*y,Qp7c9A"));
            String gname = null;
            String gicon = null;
            String gdesc = null;
            CodeGroup group = null;

            // Children are matched against these names ignoring case, but the require calls that
            // follow check the exact name and throw XmlPullParserException if it differs.
            String[] elements = { ResBaseAPI.V("ys37KTZJ"), ResBaseAPI.V("Cotf?gg"), ResBaseAPI.V("-vope_:D"),  ResBaseAPI.V("jCo0FuC=KT%")};
            while (true) {
                if (xmlPullParser.next() == XmlPullParser.END_TAG)
                    break;

                if (xmlPullParser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String pname = xmlPullParser.getName();
                if (pname.equalsIgnoreCase(elements[0])) {
                    String eleName = ResBaseAPI.V("H!DPjF!6Eln");
                    xmlPullParser.require(XmlPullParser.START_TAG, namespace, eleName);
                    gname = readText(xmlPullParser);
                    xmlPullParser.require(XmlPullParser.END_TAG, namespace, eleName);

                } else if (pname.equalsIgnoreCase(elements[1])) {
                    String eleName = ResBaseAPI.V("58o#uH9lNf");
                    xmlPullParser.require(XmlPullParser.START_TAG, namespace, eleName);
                    gicon = readText(xmlPullParser);
                    xmlPullParser.require(XmlPullParser.END_TAG, namespace, eleName);

                } else if (pname.equalsIgnoreCase(elements[2])) {
                    String eleName = ResBaseAPI.V("-vope_:D");
                    xmlPullParser.require(XmlPullParser.START_TAG, namespace, eleName);
                    gdesc = readText(xmlPullParser);
                    xmlPullParser.require(XmlPullParser.END_TAG, namespace, eleName);
                } else if (pname.equalsIgnoreCase(elements[3])) {
                    xmlPullParser.require(XmlPullParser.START_TAG, namespace, ResBaseAPI.V("BXjXdWA8c"));
                    String val = xmlPullParser.getAttributeValue(null, ResBaseAPI.V("x*d.HIESwy"));
                    int type = AppConfig.parseType(val);
                    List<XMLCode> codes = null;
                    // The optional count attribute only presizes the list. A non-numeric value
                    // makes Integer.valueOf throw NumberFormatException, and a negative one makes
                    // the ArrayList constructor throw IllegalArgumentException.
                    val = xmlPullParser.getAttributeValue(null, ResBaseAPI.V("cjl*y0FOmc"));
                    if (null == val) {
                        codes = new ArrayList<XMLCode>();
                    } else {
                        codes = new ArrayList<XMLCode>(Integer.valueOf(val));
                    }

                    String sCodeNode = ResBaseAPI.V("grr4dugbF");

                    // Follows the same pattern as the outer loop: it stops at the group's end tag,
                    // skips any child with a different name, and drops codes for which readCode
                    // returns null.
                    while (true) {
                        if (xmlPullParser.next() == XmlPullParser.END_TAG)
                            break;

                        if (xmlPullParser.getEventType() != XmlPullParser.START_TAG)
                            continue;

                        String name = xmlPullParser.getName();
                        if (null == sCodeNode || sCodeNode.isEmpty() || !name.equalsIgnoreCase(sCodeNode)) {
                            skip(xmlPullParser);
                            continue;
                        }

                        XMLCode item = readCode(xmlPullParser);
                        if (null != item) {
                            codes.add(item);
                        }
                    }

                    // A later group child replaces this one, so only the last group reaches the
                    // entry.
                    group = new CodeGroup(codes, type);
                } else {
                    skip(xmlPullParser);
                }
            }

            return new NDKClass.ParsedEntry(gname, gicon, gdesc, group);
        }

        /**
         * Reads one code element: its attribute gives the code name, and its child elements supply
         * kind, param, val and the optional valmin and valmax as text. Returns null when kind,
         * param or val is absent, so readEntry leaves the code out.
         */
        private XMLCode readCode(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
            xmlPullParser.require(XmlPullParser.START_TAG, namespace, ResBaseAPI.V("JVpz.tr0IhHf"));

            String encodedCode = xmlPullParser.getAttributeValue(null, ResBaseAPI.V("M9a0219oq"));
            // This decoded name is what findIndex compares against g_codeTable.
            String code = decoder.decode(encodedCode);

            String kind = null;
            String param = null;
            String val = null;
            String valmin = null;
            String valmax = null;

            String[] elements = { ResBaseAPI.V(",tXoGS;rl_"), ResBaseAPI.V("dtUXcbUibC"), ResBaseAPI.V("T%EVVQ%A"), ResBaseAPI.V("#tPLfmA"), ResBaseAPI.V("2P2kP2)_.")};

            while (true) {
                if (xmlPullParser.next() == XmlPullParser.END_TAG)
                    break;

                if (xmlPullParser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String s = xmlPullParser.getName();
                String eleName;
                // After each recognised child, readText leaves the parser on that child's end tag,
                // which the shared require after this chain checks. Skipped children jump straight
                // to continue because skip has already consumed their end tag.
                if (s.equalsIgnoreCase(elements[0])) {
                    eleName = ResBaseAPI.V("!wN9XESn");
                    xmlPullParser.require(XmlPullParser.START_TAG, namespace, eleName);
                    kind = readText(xmlPullParser);
                } else if (s.equalsIgnoreCase(elements[1])) {
                    eleName = ResBaseAPI.V("6%rhSzrS");
                    xmlPullParser.require(XmlPullParser.START_TAG, namespace, eleName);
                    String encodedParam = readText(xmlPullParser);
                    // The param text is decoded the same way as the code name before it is parsed
                    // as a number.
                    param = decoder.decode(encodedParam);
                } else if (s.equalsIgnoreCase(elements[2])) {
                    eleName = ResBaseAPI.V("h_Ze5nR");
                    xmlPullParser.require(XmlPullParser.START_TAG, namespace, eleName);
                    val = readText(xmlPullParser);
                } else if (s.equalsIgnoreCase(elements[3])) {
                    eleName = ResBaseAPI.V("f2r4Qza)p");
                    xmlPullParser.require(XmlPullParser.START_TAG, namespace, eleName);
                    valmin = readText(xmlPullParser);
                } else if (s.equalsIgnoreCase(elements[4])) {
                    eleName = ResBaseAPI.V("xI:iebKATUo");
                    xmlPullParser.require(XmlPullParser.START_TAG, namespace, eleName);
                    valmax = readText(xmlPullParser);
                } else {
                    skip(xmlPullParser);
                    continue;
                }
                xmlPullParser.require(XmlPullParser.END_TAG, namespace, eleName);
            }

            // A decoded param of "*" is stored as -1.
            if (param != null && param.equals("*")) {
                param = "-1";
            }
            // An empty element yields "" rather than null, so this check only catches missing
            // children; an empty value later throws NumberFormatException in Integer.valueOf.
            if (kind  == null ||
                    param == null ||
                    val == null) {
                return null;
            }

            XMLCode item = null;
            // The range form needs both bounds. If either is missing, the five-argument
            // constructor passes 0 and 0, which stores no range.
            if (valmin != null &&
                    valmax != null) {
                item = new XMLCode(
                        g_codeTable,
                        code,
                        Integer.valueOf(kind),
                        Integer.valueOf(param),
                        Integer.valueOf(val),
                        Integer.valueOf(valmin),
                        Integer.valueOf(valmax));
            } else {
                item = new XMLCode(
                        g_codeTable,
                        code,
                        Integer.valueOf(kind),
                        Integer.valueOf(param),
                        Integer.valueOf(val));
            }

            return item;
        }

        /**
         * Returns the element's text, or "" for an empty element. Either way the parser ends on
         * the element's end tag: after TEXT, nextTag moves there, and for an empty element next()
         * has already returned it.
         */
        private static String readText(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
            String s = "";
            if (xmlPullParser.next() == XmlPullParser.TEXT) {
                s = xmlPullParser.getText();
                xmlPullParser.nextTag();
            }
            return s;
        }

        // Skips the current element including all nested children.
        private static void skip(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
            if (xmlPullParser.getEventType() != XmlPullParser.START_TAG) throw new IllegalStateException();
            // The method must be called on a start tag, and depth counts open elements. For
            // <a><b/></a> started at a, b's start raises depth to 2, b's end lowers it to 1 and
            // a's end to 0, leaving the parser on a's end tag.
            int depth = 1;
            while (depth != 0) {
                switch (xmlPullParser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                }
            }
        }

        /**
         * Entry point: the caller must already have moved the parser onto the root start tag, or
         * require throws. Returns one ParsedEntry per matching child in document order and skips
         * all other children.
         */
        final List<NDKClass.ParsedEntry> readEntries(XmlPullParser xmlPullParser) throws IOException, XmlPullParserException {
            String eleTag = ResBaseAPI.V("a6GWi_%(6K");
            xmlPullParser.require(XmlPullParser.START_TAG, namespace, eleTag);
            // An optional capacity hint, with the same NumberFormatException rule as the group
            // count.
            String s = xmlPullParser.getAttributeValue(null, ResBaseAPI.V("R3GW.dHuDEjl"));
            List<NDKClass.ParsedEntry> gList = null;
            if (null == s) {
                gList = new ArrayList<NDKClass.ParsedEntry>();
            } else {
                gList = new ArrayList<NDKClass.ParsedEntry>(Integer.valueOf(s));
            }

            String entryTag = ResBaseAPI.V("qzny29b8FtS-");
            while (true) {
                if (xmlPullParser.next() == XmlPullParser.END_TAG)
                    break;

                if (xmlPullParser.getEventType() != XmlPullParser.START_TAG)
                    continue;

                String name = xmlPullParser.getName();
                if (null == entryTag || entryTag.isEmpty() || !name.equalsIgnoreCase(entryTag)) {
                    skip(xmlPullParser);
                    continue;
                }

                gList.add(readEntry(xmlPullParser));
            }

            return gList;
        }
    }

    /**
     * Holds one entry's codes together with the type parsed from the group attribute; the list is
     * the one built in readEntry, not a copy.
     */
    static final class CodeGroup {
        List<XMLCode> codes = null;
        int type = 0;
        CodeGroup(List<XMLCode> list, int type) {
            this.type = type;
            this.codes = list;
        }
        /**
         * Sets param to i on every code whose kind is 5 and leaves the others untouched; for
         * example, applyLevel(3) turns a kind-5 code with param -1 into param 3. The XMLCode
         * objects are changed in place, so any other holder of them sees the new value.
         */
        final void applyLevel(int i) {
            for (int j = 0; j < codes.size(); j++) {
                XMLCode item = codes.get(j);
                if (item.kind == 5) {
                    item.param = i;
                }
            }
        }
    }

    /**
     * A numeric code holding kind, param and value from the XML, an index into the parser's code
     * table, and an optional min/max range. The range is written to a Parcel as two plain ints and
     * rebuilt from them on read.
     */
    static class XMLCode implements Parcelable {
        int kind = 0;
        int param = 0;
        int value = 0;
        int index = 0;
        /**
         * flag is neither written to the Parcel nor copied by clone, so it is false after either.
         */
        boolean flag = false;
        String label = "";

        /**
         * Null unless min < max, in which case getMin and getMax report 0; a range such as 5..5 or
         * 10..2 is therefore treated as no range.
         */
        private Point range = null;
        /**
         * Takes the index directly instead of looking it up; used by clone.
         */
        private XMLCode(int index, int kind, int param, int value, int minVal, int maxVal) {
            this.index = index;
            this.param = param;
            this.kind = kind;
            this.value = value;
            if (minVal < maxVal) {
                this.range = new Point(minVal, maxVal);
            }
        }

        public XMLCode(ArrayList<String> textCode, String code, int kind, int param, int value) {
            this(textCode, code, kind, param, value, 0, 0);
        }

        /**
         * The index is code's position in textCode, or -1 when absent. code must not be null while
         * textCode has entries, because findIndex calls code.equals.
         */
        public XMLCode(ArrayList<String> textCode, String code, int kind, int param, int value, int minVal, int maxVal) {
            this.kind = kind;
            this.param = param;
            this.value = value;
            this.index = findIndex(textCode, code);
            if (minVal < maxVal) {
                this.range = new Point(minVal, maxVal);
            }
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, so the two methods must
         * change together.
         */
        public XMLCode(Parcel parcel) {
            this.kind = parcel.readInt();
            this.param = parcel.readInt();
            this.value = parcel.readInt();
            this.index = parcel.readInt();
            this.label = parcel.readString();

            int min = parcel.readInt();
            int max = parcel.readInt();
            if (min < max) {
                this.range = new Point(min, max);
            }
        }

        private static int findIndex(ArrayList<String> textCode, String code) {
            for (int i = 0; i < textCode.size(); i++) {
                String s = textCode.get(i);
                if (code.equals(s)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        protected Object clone() {
            // Passing getMin and getMax rebuilds the same range, since an absent range reads as 0,
            // 0 and stays absent.
            XMLCode item = new XMLCode(index, kind, param, value, getMin(), getMax());
            item.label = label;
            return item;
        }

        public final int getMax() {
            return null == range ? 0 : range.y;
        }

        public final int getMin() {
            return null == range ? 0 : range.x;
        }

        public final int getValue() {
            return value;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeInt(this.kind);
            parcel.writeInt(this.param);
            parcel.writeInt(this.value);
            parcel.writeInt(this.index);
            parcel.writeString(this.label);
            parcel.writeInt(getMin());
            parcel.writeInt(getMax());
        }

        /**
         * Lets Android recreate XMLCode objects and arrays from a Parcel through the Parcel
         * constructor.
         */
        public static final Creator<XMLCode> CREATOR = new Creator() {
            @Override
            public final Object createFromParcel(Parcel parcel) {
                return new XMLCode(parcel);
            }

            @Override
            public final Object[] newArray(int i) {
                return new XMLCode[i];
            }
        };
    }
}
