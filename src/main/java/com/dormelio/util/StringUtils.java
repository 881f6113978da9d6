package com.dormelio.util;

import java.lang.reflect.Array;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Miscellaneous utilities for manipulating strings.
 */
public abstract class StringUtils {

    /**
     * Canonical comparator for ordering Strings based on Collator.
     */
    public static final Comparator LOCAL_COMPARATOR = new LocalComparator();

    /**
     * Canonical comparator for ordering Strings based on Collator, ignoring
     * case.
     */
    public static final Comparator LOCAL_INSENSITIVE_COMPARATOR = new LocalInsensitiveComparator();

    /**
     * LOCAL_COMPARATOR implementation
     */
    private static class LocalComparator implements Comparator {

        /**
         * The collator is taken at construction, so a later change of the default locale does not
         * affect this instance.
         */
        private Collator collator;

        public LocalComparator() {
            collator = Collator.getInstance();
        }

        public LocalComparator(Locale lc) {
            collator = Collator.getInstance(lc);
        }

        public int compare(Object o1, Object o2) {
            // Identical references, two nulls included, compare equal. Otherwise null sorts before
            // any non-null value.
            if (o1 == o2) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            }

            // Any object is ordered by its toString() form, so non-String elements are accepted.
            String s1 = o1.toString();
            String s2 = o2.toString();

            return collator.compare(s1, s2);
        }
    }

    /**
     * LOCAL_INSENSITIVE_COMPARATOR implementation
     */
    public static class LocalInsensitiveComparator implements Comparator {

        private Locale locale;
        private Collator collator;

        public LocalInsensitiveComparator() {
            this(Locale.getDefault());
        }

        public LocalInsensitiveComparator(Locale lc) {
            locale = lc;
            collator = Collator.getInstance(lc);
        }

        public int compare(Object o1, Object o2) {
            // Same null ordering as LocalComparator: null comes before everything, and two nulls
            // are equal.
            if (o1 == o2) {
                return 0;
            } else if (o1 == null) {
                return -1;
            } else if (o2 == null) {
                return 1;
            }

            // Both strings are folded to lower and then upper case in the comparator's own locale,
            // so case variants are identical before the collator sees them.
            String s1 = o1.toString().toLowerCase(locale).toUpperCase(locale);
            String s2 = o2.toString().toLowerCase(locale).toUpperCase(locale);

            return collator.compare(s1, s2);
        }
    }

    /**
     * Returns a string value for the specified (possibly null) object, handling
     * correctly any arrays passed in.
     * 
     * @param obj
     *            the object or array to get a string value for
     * @return the requested String representation
     */
    public static String getStringValue(Object obj) {
        // Arrays, nested ones included, are rendered element by element. Anything else, null
        // included, goes through String.valueOf, so null becomes "null".
        if (obj != null && obj.getClass().isArray()) {
            StringBuffer result = new StringBuffer(4096);
            int len = Array.getLength(obj);
            // The header is the runtime class name and the length, e.g. int[]{1,2} gives
            // "[I#2[1,2]".
            result.append(obj.getClass().getName() + "#" + len);
            result.append('[');

            for (int idx = 0; idx < len; idx++) {
                if (idx > 0) {
                    result.append(',');
                }

                // Recursion handles arrays of arrays, each with its own header.
                result.append(getStringValue(Array.get(obj, idx)));
            }

            result.append(']');
            return result.toString();
        } else {
            return String.valueOf(obj);
        }
    }

    /**
     * Check whether string <code>s</code> contains string <code>pattern</code>,
     * ignoring case.
     * 
     * @param s
     *            the string to search
     * @param pattern
     *            the substring to search for
     * @return true if <code>s</code> contains <code>pattern</code>
     */
    public static boolean containsIgnoreCase(String s, String pattern) {
        // Both sides are folded lower then upper in the default locale so case variants match.
        // Null arguments throw NullPointerException, and an empty pattern always matches.
        return s.toLowerCase().toUpperCase()
                .indexOf(pattern.toLowerCase().toUpperCase()) >= 0;
    }

    /** Character value mapping table for bytesToHex() */
    private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Dump binary contents of a byte array as a nice hex string.
     * 
     * @param data
     *            the data to be dumped
     * @param offset
     *            starting offset into the data to dump
     * @param length
     *            number of bytes to dump
     * @param base
     *            base value for line headers in hex dump
     * @return a string containing a formatted hex dump of the given data
     *         segment. The format is the result of
     *         <code>(length + 31) / 32</code> lines, each having an initial
     *         displacement, then up to 32 bytes separated with a blank every
     *         four. Each section of 16 bytes is separated from the next by an
     *         extra blank.
     */
    public static String dumpBytes(byte[] data, int offset, int length,
            long base) {
        // Two hex digits per byte plus 19 per line (8-digit header, up to ten blanks, one
        // newline), capped at 256. This is only an initial capacity; the buffer grows as needed.
        StringBuffer result = new StringBuffer(Math.min(length * 2 + (length
                + 31)
                / 32 * 19, 256));
        // A negative offset is treated as 0, and length is cut back so the dump never reads past
        // the end of data.
        if (offset < 0) {
            offset = 0;
        }

        if (offset + length > data.length) {
            length = data.length - offset;
        }

        for (int ix = offset; ix < offset + length; ix += 32) {
            if (ix > 0) {
                result.append('\n');
            }

            // The header is base plus the absolute index into data, not the distance from offset.
            // Base 0x1000 at index 32 gives "00001020".
            result.append(padLeft(Long.toHexString(base + ix), 8, '0'));

            for (int bx = 0; bx < 32 && ix + bx < offset + length; bx++) {
                // One blank goes before every group of four bytes and a second before bytes 0 and
                // 16 of the line, e.g. "00000000  00010203 04050607 08090a0b 0c0d0e0f  10111213
                // ...".
                if (bx % 4 == 0) {
                    result.append(' ');
                }

                if (bx % 16 == 0) {
                    result.append(' ');
                }

                // Masking removes sign extension, so a negative byte prints as two digits, e.g. -1
                // as "ff". Digits here are lower case, unlike bytesToHex.
                int val = data[ix + bx] & 0xff;
                // The leading zero keeps every byte at two characters.
                if (val < 16) {
                    result.append('0');
                }

                result.append(Integer.toHexString(val));
            }
        }

        return result.toString();
    }

    /**
     * Convert a byte array to a hex-encoded string constant. It always yields
     * the two-character hex representation of each byte.
     * 
     * @param bytes
     *            the byte array to encode
     * @return a String constant in hex form of the input array, 2 characters
     *         for each byte in the input, or the empty string for null input.
     */
    public static String bytesToHex(byte[] bytes) {
        // Null yields the empty string rather than an exception.
        if (bytes == null) {
            return "";
        } else {
            char[] hex = new char[bytes.length * 2];
    
            for (int i = 0; i < bytes.length; i++) {
                // The shift binds tighter than the mask, so this is (b >> 4) & 0xf, and the mask
                // drops sign extension. Byte -1 gives index 15 twice, "FF".
                hex[i * 2] = HEX_CHARS[bytes[i] >> 4 & 0xf];
                hex[i * 2 + 1] = HEX_CHARS[bytes[i] & 0xf];
            }
    
            return new String(hex);
        }
    }

    /**
     * Extract byte data from a hex-encoded string constant. Characters that
     * are not hex digits are treated as zero.
     * 
     * @param s
     *            string to decode
     * @return a byte array decoded from the input data
     */
    public static byte[] bytesFromHex(String s) {
        // An odd-length string loses its last character. A null string throws
        // NullPointerException.
        byte[] result = new byte[s.length() / 2];

        byte value = 0;
        for (int i = 0; i + 1 < s.length(); i += 2) {
            value = 0;

            // Any character that is not a hex digit leaves the nibble at zero, so "zz" decodes to
            // 0 without error.
            switch (s.charAt(i)) {
                case '0':
                    break;
                case '1':
                    value = 1;
                    break;
                case '2':
                    value = 2;
                    break;
                case '3':
                    value = 3;
                    break;
                case '4':
                    value = 4;
                    break;
                case '5':
                    value = 5;
                    break;
                case '6':
                    value = 6;
                    break;
                case '7':
                    value = 7;
                    break;
                case '8':
                    value = 8;
                    break;
                case '9':
                    value = 9;
                    break;
                case 'A':
                case 'a':
                    value = 10;
                    break;
                case 'B':
                case 'b':
                    value = 11;
                    break;
                case 'C':
                case 'c':
                    value = 12;
                    break;
                case 'D':
                case 'd':
                    value = 13;
                    break;
                case 'E':
                case 'e':
                    value = 14;
                    break;
                case 'F':
                case 'f':
                    value = 15;
                    break;
            }

            // Compound assignment narrows back to byte, so high nibbles 8 to F go negative, but
            // the low nibble added below still gives the right bit pattern. For "ff", 15 << 4 is
            // -16, plus 15 is -1, stored as 0xFF.
            value <<= 4;

            switch (s.charAt(i + 1)) {
                case '0':
                    break;
                case '1':
                    value++;
                    break;
                case '2':
                    value += 2;
                    break;
                case '3':
                    value += 3;
                    break;
                case '4':
                    value += 4;
                    break;
                case '5':
                    value += 5;
                    break;
                case '6':
                    value += 6;
                    break;
                case '7':
                    value += 7;
                    break;
                case '8':
                    value += 8;
                    break;
                case '9':
                    value += 9;
                    break;
                case 'A':
                case 'a':
                    value += 10;
                    break;
                case 'B':
                case 'b':
                    value += 11;
                    break;
                case 'C':
                case 'c':
                    value += 12;
                    break;
                case 'D':
                case 'd':
                    value += 13;
                    break;
                case 'E':
                case 'e':
                    value += 14;
                    break;
                case 'F':
                case 'f':
                    value += 15;
                    break;
            }

            result[i / 2] = value;
        }

        return result;
    }

    /**
     * Left pad a string with a given pad char if its length is less than a
     * given width value.
     * 
     * @param s
     *            the String to pad
     * @param w
     *            the minimum width for the string
     * @param c
     *            the pad character to prepend
     * @return the string, left padded if shorter than <i>w</i> characters
     */
    public static String padLeft(String s, int w, char c) {
        // Strings already at or beyond w are returned unchanged and never truncated. padLeft("1a",
        // 8, '0') gives "0000001a".
        if (s.length() >= w) {
            return s;
        } else {
            StringBuffer result = new StringBuffer(Math.max(s.length(), w));
    
            // Pad characters are added until they and s together fill exactly w.
            while (result.length() + s.length() < w) {
                result.append(c);
            }
    
            result.append(s);
            return result.toString();
        }
    }

    /**
     * Escape special characters in a string.
     * 
     * @param s
     *            string to escape
     * @param toEscape
     *            characters to escape
     * @param escapeChar
     *            escape character to embed
     * @return the escaped string
     * @see String#indexOf
     * @see #unescape(String)
     */
    public static String escape(String s, String toEscape, char escapeChar) {
        // Null and empty input are returned as given.
        if (s == null) {
            return null;
        } else if (s.length() < 1) {
            return s;
        }
    
        if (toEscape == null) {
            toEscape = "";
        }
    
        // The escape character is always added to the set, so existing escape characters are
        // doubled and unescape can tell a literal one from an escape. With ", " and backslash, "a,
        // b" becomes "a\,\ b".
        String pattern = toEscape;
        if (pattern.indexOf(escapeChar) < 0) {
            pattern = toEscape + escapeChar;
        }
    
        // In the worst case every character is escaped, doubling the length.
        StringBuffer result = new StringBuffer(s.length() * 2);
        int pos = 0;
    
        while (pos < s.length()) {
            // search() matches any single character of pattern, not pattern as a substring.
            int idx = search(s, pos, pattern);
    
            if (idx < 0) {
                result.append(s.substring(pos));
                break;
            } else {
                if (idx > pos) {
                    result.append(s.substring(pos, idx));
                }
    
                result.append(escapeChar);
                result.append(s.charAt(idx));
                // Continue after the escaped character, which is copied once behind its prefix.
                pos = idx + 1;
            }
        }
    
        return result.toString();
    }

    /**
     * Escape special characters in a string, using the backslash escape
     * character.
     * 
     * @param s
     *            string to escape
     * @param toEscape
     *            characters to escape
     * @return the escaped string
     * @see String#indexOf
     * @see #unescape(String)
     */
    public static String escape(String s, String toEscape) {
        return escape(s, toEscape, '\\');
    }

    /**
     * Unescape special characters in a string.
     * 
     * @param s
     *            string to unescape
     * @param escapeChar
     *            character to recognize as escape
     * @return the unescaped string
     * @see #escape(String,String,char)
     */
    public static String unescape(String s, char escapeChar) {
        // Null and empty input are returned as given.
        if (s == null) {
            return null;
        } else if (s.length() < 1) {
            return s;
        }
    
        StringBuffer result = new StringBuffer(s.length());
        int pos = 0;
    
        while (pos < s.length()) {
            // Each escape character is dropped and the character after it kept literally, so a
            // doubled escape character yields one. A trailing escape character with nothing after
            // it is dropped.
            int idx = s.indexOf(escapeChar, pos);
            if (idx < 0) {
                result.append(s.substring(pos));
                break;
            } else {
                if (idx > pos) {
                    result.append(s.substring(pos, idx));
                }
    
                if (idx + 1 < s.length()) {
                    result.append(s.charAt(idx + 1));
                }
    
                // Skip past the escaped character so an escaped escape character is not taken as a
                // new escape.
                pos = idx + 2;
            }
        }
    
        return result.toString();
    }

    /**
     * Unescape special characters in a string, using the backslash escape
     * character.
     * 
     * @param s
     *            string to unescape
     * @return the unescaped string
     * @see #escape(String,String)
     */
    public static String unescape(String s) {
        return unescape(s, '\\');
    }

    /**
     * Search for next unescaped instance of a given substring.
     * 
     * @param s
     *            the string to search
     * @param pattern
     *            the search substring
     * @param fromIndex
     *            starting position for the search
     * @param escapeChar
     *            current escape character
     * @return the index of the found substring at or after <i>fromIndex </i> or
     *         -1 if none found
     * @see String#indexOf
     */
    public static int indexOfEscaped(String s, String pattern, int fromIndex,
            char escapeChar) {
        // A negative start is treated as 0.
        if (fromIndex < 0) {
            fromIndex = 0;
        }
    
        int pos = fromIndex;
    
        while (pos < s.length()) {
            int idx = s.indexOf(pattern, pos);
            if (idx < 0) {
                return -1;
            } else if (idx == fromIndex) {
                // A match right at fromIndex is accepted without looking at escape characters
                // before it. The count below also stops at fromIndex.
                return fromIndex;
            } else {
                // an even run of escape characters before it escapes only itself
                int nEscapes = 0;
                // With backslash, in "a\,b,c" the first comma has one escape before it and is
                // skipped, and the second has none, so 4 is returned. "a\\,b" gives 3.
                while (idx - nEscapes > fromIndex && s.charAt(idx - nEscapes - 1) == escapeChar) {
                    nEscapes++;
                }
                if (nEscapes % 2 == 0) {
                    return idx;
                }
            }
    
            // Retry from the next position, which also finds overlapping occurrences.
            pos = idx + 1;
        }
    
        return -1;
    }

    /**
     * Search for next unescaped instance of a given substring, using the given
     * escape character.
     * 
     * @param s
     *            the string to search
     * @param pattern
     *            the search substring
     * @param escapeChar
     *            current escape character
     * @return the index of the found substring or -1 if none found
     * @see String#indexOf
     */
    public static int indexOfEscaped(String s, String pattern, char escapeChar) {
        return indexOfEscaped(s, pattern, 0, escapeChar);
    }

    /**
     * Search for next unescaped instance of a given substring, using the backslash
     * escape character.
     * 
     * @param s
     *            the string to search
     * @param pattern
     *            the search substring
     * @param fromIndex
     *            starting position for the search
     * @return the index of the found substring at or after <i>fromIndex </i> or
     *         -1 if none found
     * @see String#indexOf
     */
    public static int indexOfEscaped(String s, String pattern, int fromIndex) {
        return indexOfEscaped(s, pattern, fromIndex, '\\');
    }

    /**
     * Search for next unescaped instance of a given substring, using the backslash
     * escape character.
     * 
     * @param s
     *            the string to search
     * @param pattern
     *            the search substring
     * @return the index of the found substring or -1 if none found
     * @see String#indexOf
     */
    public static int indexOfEscaped(String s, String pattern) {
        return indexOfEscaped(s, pattern, 0, '\\');
    }

    /**
     * Remove trailing characters matching a given pattern from a string.
     * 
     * @param s
     *            string to trim
     * @param trim
     *            set of characters to trim
     * @return the trimmed string
     */
    public static String rtrim(String s, String trim) {
        // trim is a set of characters, not a substring, and must not be null. A string made only
        // of trim characters yields "".
        if (s == null) {
            return null;
        } else {
            for (int ix = s.length() - 1; ix >= 0; ix--) {
                char c = s.charAt(ix);
    
                if (trim.indexOf(c) < 0) {
                    return s.substring(0, ix + 1);
                }
            }
    
            return "";
        }
    }

    /**
     * Remove trailing spaces and tabs from a string.
     * 
     * @param s
     *            string to trim
     * @return the trimmed string
     */
    public static String rtrim(String s) {
        return rtrim(s, " \t");
    }

    /**
     * Remove leading characters matching a given pattern from a string.
     * 
     * @param s
     *            string to trim
     * @param trim
     *            set of characters to trim
     * @return the trimmed string
     */
    public static String ltrim(String s, String trim) {
        // Same rules as rtrim, working from the front.
        if (s == null) {
            return null;
        } else {
            for (int ix = 0; ix < s.length(); ix++) {
                char c = s.charAt(ix);
    
                if (trim.indexOf(c) < 0) {
                    return s.substring(ix);
                }
            }
    
            return "";
        }
    }

    /**
     * Remove leading spaces and tabs from a string.
     * 
     * @param s
     *            string to trim
     * @return the trimmed string
     */
    public static String ltrim(String s) {
        return ltrim(s, " \t");
    }

    /**
     * Find a substring, and return the portion of the given string <b>before </b>
     * the found substring. This is essentially the string <code>s</code> up to,
     * but not including, the portion matching <code>pattern</code>.
     * 
     * @param s
     *            the string to search for the substring in
     * @param pattern
     *            the substring to search for
     * @return <code>s</code> up to but not including any substring matching
     *         <code>pattern</code>, or if no match, the empty string.
     */
    public static String before(String s, String pattern) {
        // No match gives "", unlike after(), which gives the whole string. An empty pattern
        // matches at 0, so the result is "".
        int pos = s.indexOf(pattern);

        if (pos >= 0) {
            return s.substring(0, pos);
        } else {
            return "";
        }
    }

    /**
     * Find the last occurence of a substring, and return the portion of the given
     * string <b>before </b> the found substring. This is essentially the string
     * <code>s</code> up to, but not including, the portion matching
     * <code>pattern</code>.
     * 
     * @param s
     *            the string to search for the substring in
     * @param pattern
     *            the substring to search for
     * @return <code>s</code> up to but not including the last substring matching
     *         <code>pattern</code>, or if no match, the empty string.
     */
    public static String beforeLast(String s, String pattern) {
        // lastIndexOf of an empty pattern is s.length(), so an empty pattern returns all of s.
        int pos = s.lastIndexOf(pattern);

        if (pos >= 0) {
            return s.substring(0, pos);
        } else {
            return "";
        }
    }

    /**
     * Find a substring, and return the portion of the given string <b>after </b>
     * the found substring. This is essentially the portion of the string after the
     * next occurance of <code>pattern</code>.
     * 
     * @param s
     *            the string to search for the substring in
     * @param pattern
     *            the substring to search for
     * @return <code>s</code> after any substring matching
     *         <code>pattern</code>, or if no match, the whole string.
     */
    public static String after(String s, String pattern) {
        // No match returns s itself, and an empty pattern also returns all of s.
        int pos = s.indexOf(pattern);

        if (pos >= 0) {
            return s.substring(pos + pattern.length());
        } else {
            return s;
        }
    }

    /**
     * Find the last occurence of a substring, and return the portion of the given
     * string <b>after </b> the found substring. This is essentially the string
     * after the portion matching <code>pattern</code>.
     * 
     * @param s
     *            the string to search for the substring in
     * @param pattern
     *            the substring to search for
     * @return <code>s</code> after the last substring matching
     *         <code>pattern</code>, or if no match, the whole string.
     */
    public static String afterLast(String s, String pattern) {
        // An empty pattern matches at the end, so the result is "".
        int pos = s.lastIndexOf(pattern);

        if (pos >= 0) {
            return s.substring(pos + pattern.length());
        } else {
            return s;
        }
    }

    /**
     * Find the index of any character in a given set of characters in a string.
     * 
     * @param s
     *            String to search
     * @param set
     *            characters to match
     * @return index of the first occurrence of any character in <i>set </i> in the
     *         input string, or -1 if not found.
     */
    public static int search(String s, String set) {
        return search(s, 0, set);
    }

    /**
     * Find the index of any character in a given set of characters in a string.
     * 
     * @param s
     *            String to search
     * @param startPos
     *            starting position for the search
     * @param set
     *            characters to match
     * @return index of the first occurrence of any character in <i>set </i> in the
     *         input string, or -1 if not found.
     */
    public static int search(String s, int startPos, String set) {
        // A null s or set means no match. startPos must not be negative; it is not clamped here.
        if (s == null) {
            return -1;
        } else if (set == null) {
            return -1;
        }

        // A startPos at or past the end finds nothing.
        for (int idx = startPos; idx < s.length(); idx++) {
            char c = s.charAt(idx);

            if (set.indexOf(c) >= 0) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Return the position of the first character not matching an item in a set.
     * 
     * @param s
     *            String to search
     * @param set
     *            the set of characters to match
     * @return the index of the first occurence of a character in <i>s</i> that is
     *         NOT a member of <i>set</i>, or -1 if all characters are in the set.
     */
    public static int verify(String s, String set) {
        return verify(s, 0, set);
    }

    /**
     * Return the position of the first character in (or starting at a specified
     * position) not matching an item in a set.
     * 
     * @param s
     *            String to search
     * @param startPos
     *            starting position for the search
     * @param set
     *            the set of characters to match
     * @return the index of the first occurence of a character in <i>s</i> that is
     *         NOT a member of <i>set</i>, or -1 if all characters are in the set.
     */
    public static int verify(String s, int startPos, String set) {
        // A negative start is rejected here, unlike search().
        if (startPos < 0) {
            throw new IllegalArgumentException("Invalid start position: "
                    + startPos);
        } else if (s == null) {
            return -1;
        } else if (set == null) {
            return 0;
        }

        for (int idx = startPos; idx < s.length(); idx++) {
            char c = s.charAt(idx);

            // An empty set makes the character at startPos the answer.
            if (set.indexOf(c) < 0) {
                return idx;
            }
        }

        return -1;
    }

    /**
     * Format a timestamp in <b>hh:mm:ss.mmm </b> or <b>mm:ss.mmm </b> string
     * format. Note that the minutes value is zero filled if any hours value is
     * present.
     * 
     * @param time
     *            the time value to format in milliseconds
     * @return the time value in a string
     */
    public static String formatTimeStamp(long time) {
        return formatTimeStamp(time, true);
    }

    /**
     * Format a timestamp in <b>hh:mm:ss.mmm </b> or <b>mm:ss.mmm </b> string
     * format. Note that the minutes value is zero filled if any hours value is
     * present.
     * 
     * @param time
     *            the time value to format in milliseconds
     * @param showMillis
     *            true if the generated string should include the milliseconds
     *            portion of the timestamp
     * @return the time value in a string
     */
    public static String formatTimeStamp(long time, boolean showMillis) {
        // Negative times are returned as a plain number without formatting.
        if (time < 0) {
            return Long.toString(time);
        }

        StringBuffer result = new StringBuffer(12);
        // 3723004 ms gives 1 h, 2 min, 3 s, 4 ms, formatted "1:02:03.004".
        int msec = (int) (time % 1000);
        int sec = (int) (time / 1000 % 60);
        int min = (int) (time / 60000 % 60);
        // Hours are not wrapped into days; 90000000 ms prints "25:00:00.000".
        int hrs = (int) (time / 3600000);

        // Round to nearest second (half to even) if no milliseconds being displayed
        if (!showMillis) {
            // Exactly 500 ms rounds toward an even second: 1500 ms gives "0:02", and 2500 ms also
            // "0:02". Carries ripple upward, so 59999 ms gives "1:00".
            if (msec > 500 || msec == 500 && sec % 2 == 1) {
                if (++sec == 60) {
                    sec = 0;
                    if (++min == 60) {
                        min = 0;
                        hrs++;
                    }
                }
            }

            msec = 0;
        }

        // Minutes are zero-filled only when an hours part precedes them; otherwise 5 s prints
        // "0:05".
        if (hrs > 0) {
            result.append(hrs);
            result.append(":");

            if (min < 10) {
                result.append("0");
            }
        }

        result.append(min);
        result.append(":");

        if (sec < 10) {
            result.append("0");
        }

        result.append(sec);

        if (showMillis) {
            result.append(".");

            // Milliseconds always take three digits.
            if (msec < 100) {
                result.append("0");
            }

            if (msec < 10) {
                result.append("0");
            }

            result.append(msec);
        }

        return result.toString();
    }

    /**
     * Decode a colon-separated timestamp with an optional decimal fraction of
     * seconds.
     * 
     * @param s
     *            the input string to be decoded
     * @return the decoded timestamp value in milliseconds
     * @exception RuntimeException
     *                if the source string was not a valid timestamp syntax
     */
    public static long parseTimeStamp(String s) {
        // Up to four colon-separated integer terms are accepted, read from the right as seconds,
        // minutes, hours and days, with an optional fraction after the last. An empty string
        // parses to 0.
        boolean hasDecimal = false;
        // Starting as if a delimiter had just been seen makes a leading ':' an error.
        boolean wasDelimiter = true;
        int decimalPlaces = -1;

        // Delimiters are returned as tokens so the loop can check their placement.
        StringTokenizer parser = new StringTokenizer(s.trim(), ":.", true);
        Stack stack = new Stack();
        stack.ensureCapacity(parser.countTokens());

        while (parser.hasMoreTokens()) {
            String token = parser.nextToken();

            if (token.equals(".")) {
                if (hasDecimal) {
                    throw new RuntimeException(
                            "Invalid timestamp format -- multiple decimals: "
                                    + s);
                }

                hasDecimal = true;
                wasDelimiter = true;
            } else if (token.equals(":")) {
                // A fraction must be the last term, so no ':' may follow '.'.
                if (hasDecimal) {
                    throw new RuntimeException(
                            "Invalid timestamp format -- separator following decimal: "
                                    + s);
                } else if (wasDelimiter) {
                    throw new RuntimeException(
                            "Invalid timestamp format -- repeated delimiters without intervening value: "
                                    + s);
                }

                wasDelimiter = true;
            } else {
                wasDelimiter = false;
                if (hasDecimal) {
                    // The digit count of the fraction sets its scale.
                    decimalPlaces = token.length();
                }

                try {
                    stack.push(new Integer(Integer.parseInt(token)));
                } catch (NumberFormatException nfx) {
                    throw new RuntimeException(
                            "Invalid timestamp format -- invalid numeric term: "
                                    + s, nfx);
                }
            }
        }

        // Stack now contains the numeric values. If a decimal fraction was
        // provided, then the last value in the stack is that fraction with
        // decimalPlaces digits, so we need to adjust it to the correct number
        // of milliseconds.
        long result = 0;
        if (hasDecimal) {
            result = ((Integer) stack.pop()).intValue();

            // A '.' with no digits after it leaves decimalPlaces at -1 and ends here, e.g. "3.".
            if (decimalPlaces < 0) {
                throw new RuntimeException(
                        "Invalid timestamp format -- invalid number of decimal places ("
                                + decimalPlaces + "): " + s);
            }

            // The fraction is scaled to milliseconds, keeping one extra digit for rounding. ".5"
            // gives 500, and ".12345" is cut to 1234 and then rounded to 123.
            while (decimalPlaces < 3) {
                result *= 10;
                decimalPlaces++;
            }
            while (decimalPlaces > 4) {
                result /= 10;
                decimalPlaces--;
            }

            // When throwing away digits, round up or down appropriately
            if (decimalPlaces == 4) {
                // Half rounds up on the fourth digit, so ".1235" gives 124.
                result = (result + 5) / 10;
            }
        }

        // Number of the term in the stack
        int pos = 0;
        int multiplier = 1;

        while (!stack.empty()) {
            // Terms are popped right to left, and the multiplier grows to 1000, 60000, 3600000 and
            // then 86400000. "1:02:03.5" gives 500 + 3000 + 120000 + 3600000 = 3723500.
            switch (pos) {
                case 0:
                    multiplier *= 1000; // Seconds
                    break;
                case 1:
                    multiplier *= 60; // Minutes
                    break;
                case 2:
                    multiplier *= 60; // Hours
                    break;
                case 3:
                    multiplier *= 24; // Days
                    break;
                default:
                    // A fifth integer term is rejected.
                    throw new RuntimeException(
                            "Invalid timestamp format -- too many terms: " + s);
            }

            result += ((Integer) stack.pop()).longValue() * multiplier;
            pos++;
        }

        return result;
    }

    public static String fromCamelCase(String str) {

        // Strings containing any space are taken as already split and returned unchanged.
        if (str == null || !(str instanceof String)) {
            return null;
        }

        if (str.indexOf(" ") != -1) {
            return str;
        }

        char[] chars = str.toCharArray();
        StringBuffer buf = new StringBuffer();

        // Every upper-case letter after the first character starts a new word. "fooBarBaz" gives
        // "Foo Bar Baz", and "anURL" gives "An U R L".
        for (int i = 0; i < chars.length; i++) {
            if (Character.isUpperCase(chars[i]) && i != 0) {
                buf.append(" ");
            }

            buf.append(chars[i]);
        }

        // The first character is always upper-cased.
        if (buf.length() > 0) {
            buf.replace(0, 1, String.valueOf(buf.charAt(0)).toUpperCase());
        }

        return buf.toString();
    }

    public static String toCamelCase(String str) {

        if (str == null || !(str instanceof String)) {
            return null;
        }

        // The empty string is returned as is.
        if (str.length() < 1) {
            return str;
        }

        // The string is split on single spaces, and each word is lowered and its first letter
        // raised. "hello big WORLD" gives "HelloBigWorld".
        String[] words = str.split(" ");
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < words.length; i++) {
            String temp = words[i].toLowerCase();
            // Repeated or leading spaces yield empty words
            if (temp.length() < 1) {
                continue;
            }
            buf.append(temp.substring(0, 1).toUpperCase()
                    + temp.substring(1, temp.length()));
        }

        return buf.toString();
    }

    public static boolean isEqualIgnoreCase(String s1, String s2) {
        // Null on either side, even on both, counts as not equal.
        if (s1 == null || s2 == null) {
            return false;
        } else if (s1.equalsIgnoreCase(s2)) {
            return true;
        }

        return false;
    }

    public static boolean isEqual(String s1, String s2) {
        // Case-sensitive equality with the same null rule, so two nulls are not equal.
        if (isEqualIgnoreCase(s1, s2)) {
            return s1.equals(s2);
        }

        return false;
    }

    public static String htmlEscape(String text) {
        // Null is returned as null.
        if (text == null) {
            return null;
        }

        StringBuilder b = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '<':
                    b.append("&lt;");
                    break;
                case '>':
                    b.append("&gt;");
                    break;
                case '"':
                    b.append("&quot;");
                    break;
                case '&':
                    b.append("&amp;");
                    break;
                // Newlines become <br/> so line breaks show in HTML. Every other character apart
                // from the four above is copied unchanged.
                case '\n':
                    b.append("<br/>");
                    break;
                default:
                    b.append(ch);
            }
        }
        return b.toString();
    }

    // Test harness
    public static void main(String[] args) {
        // Round trip: commas and blanks are escaped in each part and the parts are joined by a
        // bare comma. indexOfEscaped then finds only the joining comma, and unescape restores each
        // part.
        String s1 = "one, two, three";
        String s2 = "four, five, six";
        String s3 = escape(s1, ", ") + "," + escape(s2, ", ");

        System.err.println("escape: '" + s1 + "' + '" + s2 + "' => '" + s3
                + "'");

        int pos = 0;

        while (pos < s3.length()) {
            int idx = indexOfEscaped(s3, ",", pos);
            System.err.println("indexOfEscaped from " + pos + ": " + idx
                    + (idx >= 0 ? " " + s3.charAt(idx) : ""));

            if (idx < 0) {
                System.err.println("unescape: @" + pos + " '"
                        + unescape(s3.substring(pos)) + "'");
                break;
            } else {
                String s = s3.substring(pos, idx);
                System.err.println("unescape: @" + pos + " '" + unescape(s)
                        + "'");
            }

            // Resume after the separator just found.
            pos = idx + 1;
        }
    }
}
