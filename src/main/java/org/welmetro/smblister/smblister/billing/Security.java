// Stand-in: this class does NOT decode anything. deobfuscateString returns its first argument
// unchanged, and no key is stored here or anywhere else.
package org.welmetro.smblister.smblister.billing;

/**
 * Stand-in for string de-obfuscation; it does not decode.
 */
public class Security {

    /**
     * Stand-in that does not decode.
     *
     * @param obfuscated the obfuscated text
     * @param salt unused
     * @return obfuscated, unchanged
     */
    public static String deobfuscateString(String obfuscated, String salt) {
        return obfuscated;
    }
}
