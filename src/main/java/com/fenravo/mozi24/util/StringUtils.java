package com.fenravo.mozi24.util;

import java.text.Collator;

/**
 * Natural ordering compares digit runs by numeric value, so "file2" sorts before "file10".
 */
public final class StringUtils {

    private StringUtils() { }

    /**
     * Compares two strings using a "natural order".
     *
     * @param s1 The first string to compare.
     * @param s2 The second string to compare.
     */
    public static int compareNatural(String s1, String s2) {
        return compareNatural(s1, s2, false, Collator.getInstance());
    }
    /**
     * Compares two strings using a "natural order".
     *
     * @param s1 The first string to compare.
     * @param s2 The second string to compare.
     * @param caseSensitive Whether the comparison should be case-sensitive.
     */
    public static int compareNatural(String s1, String s2, boolean caseSensitive) {
        return compareNatural(s1, s2, caseSensitive, Collator.getInstance());
    }
    /**
     * Compares two strings using a "natural order".
     *
     * @param s1 The first string to compare.
     * @param s2 The second string to compare.
     * @param caseSensitive Whether the comparison should be case-sensitive.
     * @param collator The collator to use to compare non numeric characters.
     */
    public static int compareNatural(String s1, String s2, boolean caseSensitive, Collator collator) {
        // A null sorts before any non-null string.
        if (s1 == null && s2 == null) {
            return 0;
        }
        if (s1 == null) {
            return -1;
        }
        if (s2 == null) {
            return 1;
        }

        int length1 = s1.length();
        int length2 = s2.length();
        int index1 = 0;
        int index2 = 0;

        // When one string runs out first while the other still has characters, the shorter one
        // sorts first, e.g. "ab" < "abc".
        while(index1 != length1 || index2 != length2) {
            if (index1 == length1) {
                return -1; // s1 < s2
            }
            if (index2 == length2) {
                return 1; // s1 > s2
            }
            char c1 = s1.charAt(index1);
            char c2 = s2.charAt(index2);
            boolean charIsDigit1 = Character.isDigit(c1);
            boolean charIsDigit2 = Character.isDigit(c2);

            // Leading zeros are skipped but counted, so "007" and "7" compare by value first.
            if (charIsDigit1 && charIsDigit2) {
                int numZeros1 = 0;
                while (c1 == '0') {
                    ++numZeros1;
                    ++index1;
                    if (index1 == length1) {
                        break;
                    }
                    c1 = s1.charAt(index1);
                }

                int numZeros2 = 0;
                while (c2 == '0') {
                    ++numZeros2;
                    ++index2;
                    if (index2 == length2) {
                        break;
                    }
                    c2 = s2.charAt(index2);
                }

                boolean reachedEnd1 = (index1 == length1 || !Character.isDigit(c1));
                boolean reachedEnd2 = (index2 == length2 || !Character.isDigit(c2));
                // Both runs held only zeros ("00" vs "0"). They count as equal, and the loop moves
                // on to the following character.
                if (reachedEnd1 && reachedEnd2) {
                    continue;
                }
                else if (reachedEnd1 && !reachedEnd2) {
                    return -1; // s1 < s2
                }
                else if (reachedEnd2) {
                    return 1; // s1 > s2
                }

                // numDiff keeps the first differing digit pair. It decides only when both runs
                // have the same number of significant digits. Example: "123" vs "129" gives '3' -
                // '9' = -6.
                int numDiff = 0;
                while (true) {
                    if (numDiff == 0) {
                        numDiff = c1 - c2;
                    }
                    ++index1;
                    ++index2;
                    // Example: "007" vs "07" gives equal digits, and 2 - 1 = 1, so s1 > s2.
                    if (index1 == length1 && index2 == length2) {
                        // Same number of digits in both numbers: if
                        // one number starts with more zeros than the other,
                        // it is "greater" than the other, otherwise use numDiff.

                        return (numDiff == 0 ? (numZeros1 - numZeros2) : numDiff);
                    }
                    if (index1 == length1) {
                        // s1 < s2 (different number of digits)
                        if (numDiff == 0) {
                            return -1;
                        }
                        else {
                            char nextCharInY = s2.charAt(index2);
                            if (! Character.isDigit(nextCharInY)) {
                            // No following digit in s2 to compensate for a smaller numDiff,
                            // so return that value:
                                return numDiff;
                            }
                            else {
                                return -1; // s1 < s2
                            }
                        }
                    }
                    if (index2 == length2) {
                        // s1 > s2 (different number of digits)
                        if (numDiff == 0) {
                            return 1;
                        }
                        else {
                            char nextCharInX = s1.charAt(index1);
                            if (! Character.isDigit(nextCharInX)) {
                            // No following digit in s1 to compensate for a "smaller" numDiff,
                            // so return that value:
                                return numDiff;
                            }
                            else {
                                return 1; // s1 > s2
                            }
                        }
                    }
                    c1 = s1.charAt(index1);
                    c2 = s2.charAt(index2);
                    boolean charIsDigit1_ = Character.isDigit(c1);
                    boolean charIsDigit2_ = Character.isDigit(c2);
                    // Both digit runs ended together, so they have the same length and numDiff
                    // alone decides.
                    if (! charIsDigit1_ && ! charIsDigit2_) {
                        // Same length numbers:
                        // (if numDiff != 0, use that one, else equal, keep checking)
                        break;
                    }
                    if (! charIsDigit1_) {
                        return -1; // s1 < s2
                    }
                    else if (! charIsDigit2_) {
                        return 1; // s1 > s2
                    }
                }

                if (numDiff != 0) {
                    return numDiff;
                }
            }
            else {
                // Whenever a collator is given, caseSensitive is ignored. The one- and
                // two-argument overloads always pass one, so the character branch below runs only
                // when null is passed explicitly.
                if (collator != null) {
                    // Collate the two strings for substrings that delimit numbers
                    // (if there are no numbers, the whole strings):

                    int orgIndex1 = index1;
                    // At least one character is taken even if it is a digit. When only one side is
                    // a digit, that single digit is collated against the other side's text run.
                    do {
                        ++index1;
                        if (index1 >= length1 || Character.isDigit(s1.charAt(index1))) {
                            break;
                        }
                    } while (true);

                    int orgIndex2 = index2;
                    do {
                        ++index2;
                        if (index2 >= length2 || Character.isDigit(s2.charAt(index2))) {
                            break;
                        }
                    } while (true);

                    String subStr1 = s1.substring(orgIndex1, index1);
                    String subStr2 = s2.substring(orgIndex2, index2);
                    int diff = collator.compare(subStr1, subStr2);
                    if (diff != 0) {
                        return diff;
                    }
                }
                else {
                    // Compare the two strings character by character,
                    // ignoring case unless caseSensitive is set:

                    do {
                        if (c1 != c2) {
                            if (caseSensitive) {
                                // Case-sensitive order follows UTF-16 code values, so 'Z' < 'a'.
                                return (c1 - c2);
                            }
                            else {
                                // Both upper- and lower-case forms are compared, so characters
                                // equal under either mapping match.
                                char u1 = Character.toUpperCase(c1);
                                char u2 = Character.toUpperCase(c2);
                                if (u1 != u2) {
                                    char l1 = Character.toLowerCase(u1);
                                    char l2 = Character.toLowerCase(u2);
                                    if (l1 != l2) {
                                        return (l1 - l2);
                                    }
                                }
                            }
                        }
                        ++index1;
                        ++index2;
                        if (index1 == length1 && index2 == length2) {
                            return 0;
                        }
                        if (index1 == length1) {
                            return -1; // s1 < s2
                        }
                        if (index2 == length2) {
                            return 1; // s1 > s2
                        }
                        c1 = s1.charAt(index1);
                        c2 = s2.charAt(index2);
                    } while (!Character.isDigit(c1) && !Character.isDigit(c2));
                }

            }
        }
        return 0;
    }
}
