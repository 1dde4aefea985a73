// Stand-in for the Bukkit server API: chat colours as section-sign codes.
package org.bukkit;

public enum ChatColor {
    RED('c'), GREEN('a'), GOLD('6'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00A7" + code; }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        return text.replaceAll("\\Q" + altColorChar + "\\E([0-9a-fk-orA-FK-OR])", "\u00A7$1");
    }
}
