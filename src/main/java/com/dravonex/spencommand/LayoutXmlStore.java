/*
 * Saves a post-it record as a small XML layout file and reads one back into a record. saveLayout
 * builds the whole document in memory: a root element, a section of placement fields, a section of
 * display options, and a section with one element per usable bitmap layer. Before a visible layer
 * is listed, its bitmap is written to its own file. loadLayout derives the XML path from the given
 * file path and opens it with a LayoutReader, whose parse() copies values into that same record
 * and adds loaded bitmap layers to the owner's canvas. LayoutReader owns an input stream, so it
 * has to be closed after parsing; loadLayout does this in a finally block.
 */
package com.dravonex.spencommand;

import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds only static methods and keeps no state, so separate calls share nothing except the files
 * they read and write.
 */
final class LayoutXmlStore {

    // Reads the layout XML that belongs to the given file into the record.
    static boolean loadLayout(String filePath, PostItManager.PostIt record) {
        // Rejects a null or empty path and a null record before any storage lookup, so nothing is
        // opened in these cases.
        if (filePath == null || filePath.isEmpty() || record == null) {
            return false;
        }
        // The lookahead allows a split only at a dot that has no further dot after it, so at most
        // the last dot splits. For example, "notes/a.b.png" gives ["notes/a.b", "png"], and "note"
        // gives ["note"].
        String[] segments = filePath.split("\\.(?=[^\\.]+$)");
        String xmlPath;
        String extension = "." + com.googlecode.tesseract.android.ResBaseAPI.V("Ns8HM_ycO3;");
        // With no extension the XML extension is appended; with one, the base before the last dot
        // is kept and the extension is replaced. A name such as ".png" has an empty base, so the
        // result is the extension alone.
        if (segments.length == 1) {
            xmlPath = filePath + extension;
        } else if (segments.length == 2) {
            xmlPath = segments[0] + extension;
        } else {
            return false;
        }
        // Declared outside the try so the finally block can close the stream whether parse()
        // returns, throws, or the constructor fails halfway.
        LayoutReader reader = null;
        try {
            // The constructor throws IOException when the storage file cannot be resolved or
            // opened; the catch below turns that into false.
            reader = new LayoutReader(xmlPath, record);
            return reader.parse();
        } catch (Exception e) {
            return false;
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    // Writes the record and its bitmap layers as layout XML.
    static boolean saveLayout(String filePath, PostItManager.PostIt record) {
        // A null path or record returns false before any file is created or truncated.
        if (filePath == null || record == null) {
            return false;
        }
        // The XML file name comes from the input path with its last segment replaced through
        // DisplayUtils.replaceLastSegment.
        String xmlPath = DisplayUtils.replaceLastSegment(filePath, com.googlecode.tesseract.android.ResBaseAPI.V("e4Y_L0Fo44"));
        // These four strings are reused across the document: nsPrefix and suffix wrap a name to
        // open an element, and ltSlash takes nsPrefix's place where a section is ended.
        String dirPath = com.googlecode.tesseract.android.ResBaseAPI.V("?:%giks-E_");
        String nsPrefix = com.googlecode.tesseract.android.ResBaseAPI.V("E4UO3rXs");
        String suffix = com.googlecode.tesseract.android.ResBaseAPI.V("s98y39");
        String ltSlash = com.googlecode.tesseract.android.ResBaseAPI.V("K8ss)yhJ");
        FileOutputStream fileOutputStream = null;
        try {
            File file = DisplayUtils.getStorageFileAuto(xmlPath, dirPath, true);
            // A null file is turned into an IOException so it takes the same false-returning path
            // as a failed write.
            if (file == null) {
                throw new IOException();
            }
            // Opening with append set to false truncates any earlier layout at once. If a later
            // step fails, the file is left shorter than a complete document.
            fileOutputStream = new FileOutputStream(file, false);
            // No charset is given, so the writer uses the platform default encoding.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
            // The first section gets nine value elements (position, minimized position, size,
            // minimized flag, id, visible) and the second gets four (color index, two line flags,
            // picture flag). The layer section is only opened here and is closed after the loop
            // below.
            String xml = com.googlecode.tesseract.android.ResBaseAPI.V("brC9P9J0xsp") + "\n"
                    + nsPrefix + com.googlecode.tesseract.android.ResBaseAPI.V("w9c62Og") + suffix + "\n"
                    + "\t" + nsPrefix + com.googlecode.tesseract.android.ResBaseAPI.V("!SmvIfr5") + suffix + "\n"
                    + buildTag("\t\t", nsPrefix, com.googlecode.tesseract.android.ResBaseAPI.V("6OuI1u"), suffix, "\n", String.valueOf(record.position.x))
                    + buildTag("\t\t", nsPrefix, com.googlecode.tesseract.android.ResBaseAPI.V("YT1curY"), suffix, "\n", String.valueOf(record.position.y))
                    + buildTag("\t\t", nsPrefix, com.googlecode.tesseract.android.ResBaseAPI.V("WP;Bx:dY"), suffix, "\n", String.valueOf(record.minimizedPosition.x))
                    + buildTag("\t\t", nsPrefix, com.googlecode.tesseract.android.ResBaseAPI.V("mh4;(#"), suffix, "\n", String.valueOf(record.minimizedPosition.y))
                    + buildTag("\t\t", nsPrefix, com.googlecode.tesseract.android.ResBaseAPI.V("E!hmbl1_"), suffix, "\n", String.valueOf(record.size.x))
                    + buildTag("\t\t", nsPrefix, com.googlecode.tesseract.android.ResBaseAPI.V("duqUoi2"), suffix, "\n", String.valueOf(record.size.y))
                    + buildTag("\t\t", nsPrefix, com.googlecode.tesseract.android.ResBaseAPI.V("RKep!1jw"), suffix, "\n", String.valueOf(record.minimized))
                    + buildTag("\t\t", nsPrefix, com.googlecode.tesseract.android.ResBaseAPI.V("_kfD_I"), suffix, "\n", record.id)
                    + buildTag("\t\t", nsPrefix, com.googlecode.tesseract.android.ResBaseAPI.V("8Z4_am"), suffix, "\n", String.valueOf(record.visible))
                    + "\t" + ltSlash + com.googlecode.tesseract.android.ResBaseAPI.V("!SmvIfr5") + suffix + "\n"
                    + "\t" + nsPrefix + com.googlecode.tesseract.android.ResBaseAPI.V("Mt3tvBK") + suffix + "\n"
                    + buildTag("\t\t", nsPrefix, com.googlecode.tesseract.android.ResBaseAPI.V("NTfD8Tm8"), suffix, "\n", String.valueOf(record.colorIndex))
                    + buildTag("\t\t", nsPrefix, com.googlecode.tesseract.android.ResBaseAPI.V("10!C)?t"), suffix, "\n", String.valueOf(record.showHorizontalLines))
                    + buildTag("\t\t", nsPrefix, com.googlecode.tesseract.android.ResBaseAPI.V("069fs7,5"), suffix, "\n", String.valueOf(record.showVerticalLines))
                    + buildTag("\t\t", nsPrefix, com.googlecode.tesseract.android.ResBaseAPI.V("CbL8V_7n"), suffix, "\n", String.valueOf(record.saveAsPicture))
                    + "\t" + ltSlash + com.googlecode.tesseract.android.ResBaseAPI.V("Mt3tvBK") + suffix + "\n"
                    + "\t" + nsPrefix + com.googlecode.tesseract.android.ResBaseAPI.V("DEmBClk(C") + suffix + "\n";
            // Without an owner the layer section stays empty, but it is still closed further down,
            // so the document remains balanced.
            if (record.owner != null) {
                PostItManager.PostItViews views = record.owner.data.views;
                if (views != null && views.canvas != null && views.canvas.getBitmapLayersArrayList() != null && views.canvas.getBitmapLayersArrayListSize() > 0) {
                    // index counts only layers that pass the size check, not list positions. For a
                    // list holding a 1x1 layer and then an 800x600 layer, the larger layer gets
                    // index 0.
                    int index = 0;
                    String picExtension = com.googlecode.tesseract.android.ResBaseAPI.V("!4D6*9QtW6Jx");
                    java.util.Iterator<ImageViewWithSPen.BitmapLayer> bitmapLayerIterator = views.canvas.getBitmapLayersArrayList().iterator();
                    while (bitmapLayerIterator.hasNext()) {
                        ImageViewWithSPen.BitmapLayer bitmapLayer = bitmapLayerIterator.next();
                        // Layers whose bitmap is 1 pixel or less in either dimension are neither
                        // saved nor listed.
                        if (bitmapLayer != null && bitmapLayer.mBitmap != null && bitmapLayer.mBitmap.getWidth() > 1 && bitmapLayer.mBitmap.getHeight() > 1) {
                            // Only layers still marked visible have their bitmap written. A
                            // successful save clears the flag, so a later saveLayout lists the
                            // layer again without rewriting its picture. When saveBitmap returns
                            // null, the flag stays set and the next save tries again.
                            if (bitmapLayer.visible) {
                                // The picture name is built from the record id and this layer's
                                // index by PostItManager.nameWithIndex.
                                String picPath = PostItManager.nameWithIndex(record.id, index);
                                if (ScreenshotEditorFullscreenActivity.saveBitmap(bitmapLayer.mBitmap, DisplayUtils.getStorageFileAuto(DisplayUtils.replaceLastSegment(picPath, picExtension), dirPath, true)) != null) {
                                    bitmapLayer.visible = false;
                                }
                            }
                            // Each layer becomes one self-closing element. Its attributes carry
                            // the running index, a constant 0, the four bounds edges, a constant
                            // 255 and a constant 0.
                            xml += "\t\t" + nsPrefix + com.googlecode.tesseract.android.ResBaseAPI.V("5#4GPTc") + " " + com.googlecode.tesseract.android.ResBaseAPI.V("f,eEfAM") + "=\"" + index + "\" "
                                    + com.googlecode.tesseract.android.ResBaseAPI.V("mO:K3a") + "=\"0\" "
                                    + com.googlecode.tesseract.android.ResBaseAPI.V("bui2y4") + "=\"" + bitmapLayer.bounds.left + "\" "
                                    + com.googlecode.tesseract.android.ResBaseAPI.V("GPVZbx") + "=\"" + bitmapLayer.bounds.top + "\" "
                                    + com.googlecode.tesseract.android.ResBaseAPI.V("pEfrhH") + "=\"" + bitmapLayer.bounds.right + "\" "
                                    + com.googlecode.tesseract.android.ResBaseAPI.V("ao#lZJP") + "=\"" + bitmapLayer.bounds.bottom + "\" "
                                    + com.googlecode.tesseract.android.ResBaseAPI.V("VH0!cn") + "=\"" + 255 + "\" "
                                    + com.googlecode.tesseract.android.ResBaseAPI.V("u(b%d.w%") + "=\"" + 0 + "\" />\n";
                            // Incremented for every listed layer, including those whose bitmap was
                            // not written this time, so indices follow listing order.
                            index++;
                        }
                    }
                }
            }
            // Ends the layer section, then the root, matching the opening strings written before
            // the loop.
            xml += "\t" + ltSlash + com.googlecode.tesseract.android.ResBaseAPI.V("DEmBClk(C") + suffix + "\n";
            xml += ltSlash + com.googlecode.tesseract.android.ResBaseAPI.V("w9c62Og") + suffix + "\n";
            outputStreamWriter.write(xml);
            outputStreamWriter.flush();
            // Closing the writer also closes fileOutputStream, and a second close on a
            // FileOutputStream has no effect.
            outputStreamWriter.close();
            fileOutputStream.close();
            return true;
        } catch (IOException e) {
            // On an IO failure the stream is closed quietly and false is returned; the partly
            // written or truncated file stays on storage.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e2) {
                    // ignore
                }
            }
            return false;
        } catch (Throwable e) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e2) {
                    // ignore
                }
            }
            throw e;
        }
    }

    /**
     * Ties one open input stream to the record it fills. Each instance is meant for a single
     * parse() followed by close().
     */
    private static final class LayoutReader {
        /**
         * Passing a null namespace to require() makes it match any namespace, which fits the
         * parser running with namespace processing turned off.
         */
        private final String namespace = null;
        private InputStream stream = null;
        private final PostItManager.PostIt post;
        /**
         * Set in the constructor and reused in parse() as the location argument when bitmap files
         * are resolved, so layer pictures are looked up in the same place as the XML.
         */
        private String extension = null;

        LayoutReader(String filePath, PostItManager.PostIt record) throws IOException {
            extension = com.googlecode.tesseract.android.ResBaseAPI.V("(vUpaTmrs6GR");
            // A null result throws before post is assigned; the half-built reader is never
            // returned, and the caller receives the IOException instead.
            File file = DisplayUtils.getStorageFileAuto(filePath, extension, true);
            if (file == null) {
                stream = null;
                throw new IOException();
            }
            // FileInputStream throws FileNotFoundException if the resolved file does not exist,
            // and that also reaches loadLayout's catch.
            stream = new BufferedInputStream(new FileInputStream(file));
            this.post = record;
        }

        /**
         * Walks the root's children and dispatches each by a case-insensitive name comparison.
         * Unknown elements are skipped whole, and negative positions are reset afterwards. Any
         * exception makes it return false, with fields set so far left in place.
         */
        public boolean parse() {
            try {
                XmlPullParser parser = android.util.Xml.newPullParser();
                // With namespace processing off, names come back exactly as written, prefix
                // included, and require() compares those raw names.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                // A null encoding lets the parser take the encoding from the XML declaration or
                // detect it.
                parser.setInput(stream, null);
                // The first tag must be the root with the expected name; otherwise require()
                // throws, and parse() returns false.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, namespace, com.googlecode.tesseract.android.ResBaseAPI.V("gT-?m4Q("));
                while (parser.next() != XmlPullParser.END_TAG) {
                    // Reaching the end of the document here returns true at once, so the position
                    // reset near the end of parse() does not run.
                    if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                        return true;
                    } else if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    } else {
                        String tagName = parser.getName();
                        if (tagName.equalsIgnoreCase(com.googlecode.tesseract.android.ResBaseAPI.V("6OYu.JE1D"))) {
                            // require() checks the current name again, case-sensitively, and
                            // throws if it differs, which makes the whole parse return false.
                            parser.require(XmlPullParser.START_TAG, namespace, com.googlecode.tesseract.android.ResBaseAPI.V("unkmC!*T"));
                            // Reads the section's children until the section's own end tag; text
                            // and whitespace events are passed over.
                            while (parser.next() != XmlPullParser.END_TAG) {
                                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                                    break;
                                } else if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    continue;
                                } else {
                                    String innerTag = parser.getName();
                                    String valueTag = com.googlecode.tesseract.android.ResBaseAPI.V("g4as5_Ak");
                                    if (valueTag != null && innerTag.equalsIgnoreCase(valueTag)) {
                                        // Integer.valueOf throws NumberFormatException on
                                        // non-numeric or empty text, such as an empty element read
                                        // as "". The outer catch then ends the parse with false,
                                        // leaving earlier fields already set.
                                        post.position.x = Integer.valueOf(readText(parser, valueTag));
                                        // readText leaves the parser on this element's end tag, so
                                        // the loop's next() moves on to the following sibling.
                                        continue;
                                    }
                                    valueTag = com.googlecode.tesseract.android.ResBaseAPI.V("mNDF8MU");
                                    if (valueTag != null && innerTag.equalsIgnoreCase(valueTag)) {
                                        post.position.y = Integer.valueOf(readText(parser, valueTag));
                                        continue;
                                    }
                                    valueTag = com.googlecode.tesseract.android.ResBaseAPI.V("8Grwbvo");
                                    if (valueTag != null && innerTag.equalsIgnoreCase(valueTag)) {
                                        post.minimizedPosition.x = Integer.valueOf(readText(parser, valueTag));
                                        continue;
                                    }
                                    valueTag = com.googlecode.tesseract.android.ResBaseAPI.V("1dh43.M9a");
                                    if (valueTag != null && innerTag.equalsIgnoreCase(valueTag)) {
                                        post.minimizedPosition.y = Integer.valueOf(readText(parser, valueTag));
                                        continue;
                                    }
                                    valueTag = com.googlecode.tesseract.android.ResBaseAPI.V("5G2zfu(");
                                    if (valueTag != null && innerTag.equalsIgnoreCase(valueTag)) {
                                        post.size.x = Integer.valueOf(readText(parser, valueTag));
                                        continue;
                                    }
                                    valueTag = com.googlecode.tesseract.android.ResBaseAPI.V("vj4X=L");
                                    if (valueTag != null && innerTag.equalsIgnoreCase(valueTag)) {
                                        post.size.y = Integer.valueOf(readText(parser, valueTag));
                                        continue;
                                    }
                                    valueTag = com.googlecode.tesseract.android.ResBaseAPI.V("l#DJdvU8eZ");
                                    if (valueTag != null && innerTag.equalsIgnoreCase(valueTag)) {
                                        // Boolean.valueOf never throws: only "true", in any case,
                                        // gives true, and any other text, including "", gives
                                        // false.
                                        post.minimized = Boolean.valueOf(readText(parser, valueTag));
                                        continue;
                                    }
                                    valueTag = com.googlecode.tesseract.android.ResBaseAPI.V("u8AS20X");
                                    if (valueTag != null && innerTag.equalsIgnoreCase(valueTag)) {
                                        post.visible = Boolean.valueOf(readText(parser, valueTag));
                                        continue;
                                    }
                                    // Unknown children are skipped with their whole subtree so
                                    // that their end tags cannot end this section loop early.
                                    skip(parser);
                                }
                            }
                        } else if (tagName.equalsIgnoreCase(com.googlecode.tesseract.android.ResBaseAPI.V("1ynaIrA3#,"))) {
                            // The second section is read the same way, but only three values are
                            // taken from it; any other child is skipped.
                            parser.require(XmlPullParser.START_TAG, namespace, com.googlecode.tesseract.android.ResBaseAPI.V("P2=wrvkF"));
                            while (parser.next() != XmlPullParser.END_TAG) {
                                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                                    break;
                                } else if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    continue;
                                } else {
                                    String innerTag = parser.getName();
                                    String valueTag = com.googlecode.tesseract.android.ResBaseAPI.V("aL23)40");
                                    if (valueTag != null && innerTag.equalsIgnoreCase(valueTag)) {
                                        post.colorIndex = Integer.valueOf(readText(parser, valueTag));
                                        continue;
                                    }
                                    valueTag = com.googlecode.tesseract.android.ResBaseAPI.V("T_W6bQCto");
                                    if (valueTag != null && innerTag.equalsIgnoreCase(valueTag)) {
                                        post.showHorizontalLines = Boolean.valueOf(readText(parser, valueTag));
                                        continue;
                                    }
                                    valueTag = com.googlecode.tesseract.android.ResBaseAPI.V("tB32?c-s1");
                                    if (valueTag != null && innerTag.equalsIgnoreCase(valueTag)) {
                                        post.showVerticalLines = Boolean.valueOf(readText(parser, valueTag));
                                        continue;
                                    }
                                    skip(parser);
                                }
                            }
                        } else if (tagName.equalsIgnoreCase(com.googlecode.tesseract.android.ResBaseAPI.V("BDo7aUbel"))) {
                            // In the layer section only elements with the layer tag name are
                            // examined; each is read from its attributes and then skipped.
                            parser.require(XmlPullParser.START_TAG, namespace, com.googlecode.tesseract.android.ResBaseAPI.V("poy#mDSjD!1"));
                            while (parser.next() != XmlPullParser.END_TAG) {
                                if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                                    break;
                                } else if (parser.getEventType() != XmlPullParser.START_TAG) {
                                    continue;
                                } else {
                                    String innerTag = parser.getName();
                                    String valueTag = com.googlecode.tesseract.android.ResBaseAPI.V("fqIu(WQcd");
                                    if (innerTag.equalsIgnoreCase(valueTag)) {
                                        if (parser.getAttributeCount() > 0) {
                                            // Attributes are looked up with a null namespace,
                                            // matching namespace processing being off.
                                            String idStr = parser.getAttributeValue(null, com.googlecode.tesseract.android.ResBaseAPI.V("8KAfg3"));
                                            if (idStr != null) {
                                                // The picture file name joins post.id and the id
                                                // attribute with an underscore, then replaces the
                                                // last segment. It is resolved in the same location
                                                // as the XML file.
                                                File bitmapFile = DisplayUtils.getStorageFile(DisplayUtils.replaceLastSegment(PostItManager.joinWithUnderscore(post.id, idStr), com.googlecode.tesseract.android.ResBaseAPI.V("CnEF6v3_")), extension, false, false);
                                                String indexStr = parser.getAttributeValue(null, com.googlecode.tesseract.android.ResBaseAPI.V("ynDSm(4p"));
                                                if (indexStr != null && !indexStr.isEmpty()) {
                                                    // A non-numeric index attribute throws here and
                                                    // fails the whole parse.
                                                    int index = Integer.valueOf(indexStr);
                                                    // A layer is built only when its picture exists as a
                                                    // regular file and its index attribute is 0; every
                                                    // other layer element is passed over.
                                                    if (bitmapFile != null && bitmapFile.exists() && bitmapFile.isFile() && index == 0) {
                                                        // BitmapFactory.decodeFile returns null when the
                                                        // file cannot be decoded, and that null is handed to
                                                        // the layer as it is.
                                                        ImageViewWithSPen.BitmapLayer bitmapLayer = new ImageViewWithSPen.BitmapLayer(BitmapFactory.decodeFile(bitmapFile.getAbsolutePath()));
                                                        // Each of the six attributes is optional. A missing
                                                        // one leaves the layer's own default, and a present
                                                        // but non-numeric one throws.
                                                        String temp = parser.getAttributeValue(null, com.googlecode.tesseract.android.ResBaseAPI.V("c?R-Ca"));
                                                        if (temp != null) {
                                                            bitmapLayer.bounds.left = Integer.valueOf(temp);
                                                        }
                                                        temp = parser.getAttributeValue(null, com.googlecode.tesseract.android.ResBaseAPI.V("Y3N:#Lp"));
                                                        if (temp != null) {
                                                            bitmapLayer.bounds.top = Integer.valueOf(temp);
                                                        }
                                                        temp = parser.getAttributeValue(null, com.googlecode.tesseract.android.ResBaseAPI.V("7xKQk*RF;:"));
                                                        if (temp != null) {
                                                            bitmapLayer.bounds.right = Integer.valueOf(temp);
                                                        }
                                                        temp = parser.getAttributeValue(null, com.googlecode.tesseract.android.ResBaseAPI.V("q%R54fw?("));
                                                        if (temp != null) {
                                                            bitmapLayer.bounds.bottom = Integer.valueOf(temp);
                                                        }
                                                        temp = parser.getAttributeValue(null, com.googlecode.tesseract.android.ResBaseAPI.V("l58#S%6"));
                                                        if (temp != null) {
                                                            bitmapLayer.alpha = Integer.valueOf(temp);
                                                        }
                                                        temp = parser.getAttributeValue(null, com.googlecode.tesseract.android.ResBaseAPI.V("CdnS)1"));
                                                        if (temp != null) {
                                                            bitmapLayer.rotation = Integer.valueOf(temp);
                                                        }
                                                        // The layer is added only when the record's owner
                                                        // has a canvas; otherwise the decoded bitmap is
                                                        // dropped.
                                                        if (post.owner != null) {
                                                            PostItManager.PostItViews views = post.owner.data.views;
                                                            if (views != null && views.canvas != null) {
                                                                views.canvas.addLayer(bitmapLayer);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        // The layer element is usually self-closing. skip()
                                        // consumes its end tag, and without it the loop's next()
                                        // would read that end tag and close the section early.
                                        skip(parser);
                                    } else {
                                        skip(parser);
                                    }
                                }
                            }
                        } else {
                            skip(parser);
                        }
                    }
                }
                // If either coordinate is negative, both are reset together. For example, (-5,
                // 300) becomes (20, 40), and the minimized position follows the same rule.
                if (post != null) {
                    if (post.position.x < 0 || post.position.y < 0) {
                        post.position.x = 20;
                        post.position.y = 40;
                    }
                    if (post.minimizedPosition.x < 0 || post.minimizedPosition.y < 0) {
                        post.minimizedPosition.x = 20;
                        post.minimizedPosition.y = 40;
                    }
                }
                // Missing sections are not an error: fields that were never read keep whatever the
                // record held before.
                return true;
            } catch (Throwable e) {
                // ignore
            }
            return false;
        }

        /**
         * Nulls the stream after closing so that a repeated call, such as the one in loadLayout's
         * finally block, does nothing.
         */
        public final void close() {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    // ignore
                }
                stream = null;
            }
        }

        /**
         * Expects to be on the start tag of name and returns its text, leaving the parser on that
         * element's end tag. For example, <x>12</x> yields "12", and <x></x> yields "".
         */
        private String readText(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, namespace, name);
            String result = "";
            // When the element holds a child element instead of text, the final require() fails
            // and the exception travels up to parse().
            if (parser.next() == XmlPullParser.TEXT) {
                result = parser.getText();
                parser.nextTag();
            }
            parser.require(XmlPullParser.END_TAG, namespace, name);
            return result;
        }

        // Skips the current element together with all of its children.
        private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
            // Must start on a start tag, because depth counting assumes the element just opened is
            // at depth 1.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException();
            }
            // For <a><b/></a> started at a, depth goes 1 → 2 at b's start, back to 1 at b's end,
            // and to 0 at a's end, leaving the parser on a's end tag.
            int depth = 1;
            while (depth != 0) {
                switch (parser.next()) {
                    case XmlPullParser.END_TAG:
                        depth--;
                        break;
                    case XmlPullParser.START_TAG:
                        depth++;
                        break;
                    // Returns at the end of the document so that truncated input cannot loop
                    // forever.
                    case XmlPullParser.END_DOCUMENT:
                        return;
                    default:
                        break;
                }
            }
        }
    }

    // Builds one element: opening tag, value and closing tag.
    private static String buildTag(String indent, String prefix, String name, String closing, String suffix, String value) {
        // The closing half repeats prefix and name with "/" between them. With indent "\t\t" and
        // value "15", the result is indent, prefix, name, closing, "15", prefix, "/", name,
        // closing and suffix, in that order.
        return indent + prefix + name + closing + value + prefix + "/" + name + closing + suffix;
    }
}
