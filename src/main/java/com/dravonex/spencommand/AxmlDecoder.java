/*
 * Converts an Android binary XML buffer into plain-text XML and writes it to a file after a header
 * the caller supplies. writeXml reads the string count and flags from fixed offsets and scans for
 * the first start-element chunk. It then walks the start- and end-element chunks in order, turning
 * each name or value index into text through resolveString, while readLeInt decodes every 32-bit
 * little-endian field. Output stops at the first chunk of any other type, such as text.
 */
package com.dravonex.spencommand;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

final class AxmlDecoder {

    /**
     * Reads a 16-bit little-endian length, then that many UTF-16 units, keeping only the low byte
     * of each. For example, a length of 3 reads the bytes at offset+2, offset+4 and offset+6.
     */
    private static String readUtf16(byte[] buf, int offset) {
        int p=(buf[offset + 1]<<8&0xff00)|(buf[offset]&0xff);
        byte[] bf=new byte[p];
        for(int i=0;i<p;i++ ){
            bf[i]=(byte)buf[offset+2+i*2];
        }
        return new String(bf);
    }

    /**
     * Returns null for a negative index. The offset of string idx is stored at 36 + idx*4 and is
     * relative to start. Only a flags value of exactly 256 selects the one-byte-length branch,
     * which skips the two length bytes and keeps only printable ASCII (32 to 126); any other flags
     * value goes through readUtf16.
     */
    private static String resolveString(byte[] axml, int start, int idx, int poolFlags) {
        if (idx < 0) return null;
        String ret = "";
        int p = start + readLeInt(axml, 36 + idx * 4);
        if (poolFlags != 256) {
            ret = readUtf16(axml, p);
        } else {
            byte[] bf = new byte[axml[p] & 0xff];
            int n = 0;
            for (int i = 0; i < bf.length; i++) {
                if (axml[p + 2 + i] < 32 || axml[p + 2 + i] > 126)
                    continue;
                bf[n++] = axml[p + 2 + i];
            }
            ret = new String(bf, 0, n);
        }
        return ret;
    }

    static void writeXml(byte[] axml, File target, String header) throws IOException {
        FileWriter out = new FileWriter(target);
        try {
        out.write(header);
        int numStrings = readLeInt(axml, 16);
        int poolFlags = readLeInt(axml, 24);
        // String data begins right after the offset array; for example, 10 strings give 36 + 40 =
        // 76.
        int strTab = 36 + numStrings * 4;
        // The scan starts from the 32-bit value stored at offset 12 and advances 4 bytes at a
        // time.
        int pos = readLeInt(axml, 12);
        // find the first start-element chunk
        for (int i = pos; i < axml.length - 4; i = i + 4) {
            if (readLeInt(axml, i) == 0x00100102) {
                pos = i;
                break;
            }
        }

        while (pos < axml.length) {
            int chunkType = readLeInt(axml, pos);
            // This is read before the type check because, at this offset, both start-element and
            // end-element chunks hold the element name index.
            int nameIdx = readLeInt(axml, pos + 5 * 4);
            if (chunkType == 0x00100102) {
                // Only the low 16 bits are used. The attribute array begins after the 36-byte
                // start-element header, and each attribute takes 20 bytes.
                int attributeCount = readLeInt(axml, pos + 7 * 4) & 0xffff;
                pos += 9 * 4;
                String elementName = resolveString(axml, strTab, nameIdx, poolFlags);
                String tag = "<" + elementName;
                for (int i = 0; i < attributeCount; i++) {
                    int attrNameIdx = readLeInt(axml, pos + 1 * 4);
                    int attrValueIdx = readLeInt(axml, pos + 2 * 4);
                    int attrData = readLeInt(axml, pos + 4 * 4);
                    pos += 5 * 4;
                    String attrName = resolveString(axml, strTab, attrNameIdx,
                            poolFlags);
                    String attrValue;
                    // An attribute without a raw string shows its typed data in hex; for example,
                    // data 16 becomes "0x10". Names and values are written without escaping.
                    if (attrValueIdx != -1) {
                        attrValue = resolveString(axml, strTab, attrValueIdx,
                                poolFlags);
                    } else
                        attrValue = "0x" + Integer.toHexString(attrData);
                    tag += " " + attrName + "=\"" + attrValue + "\"";
                }
                tag += ">";
                out.append(tag);
            } else if (chunkType == 0x00100103) {
                // end-element chunk
                pos += 6 * 4;
                String name = resolveString(axml, strTab, nameIdx, poolFlags);
                String tag = "</" + name + ">";
                out.append(tag);

            } else {
                break;
            }
        }
        out.flush();
        } finally {
        out.close();
        }
    }

    private static int readLeInt(byte[] buf, int offset) {
        // For example, bytes 02 01 10 00 give 0x00100102, the start-element marker. The masks stop
        // negative bytes from sign-extending into the higher bits.
        int result = (buf[offset + 3] << 24) & 0xff000000
                | (buf[offset + 2] << 16) & 0x00ff0000
                | (buf[offset + 1] << 8) & 0x0000ff00
                | buf[offset] & 0x000000ff;
        return result;
    }
}
