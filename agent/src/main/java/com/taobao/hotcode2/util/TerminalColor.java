/*
 * Looks up an ANSI color escape by name and prints text through the console writer that
 * TerminalHelper owns. After colored text it switches back to cyan, so cyan stays the console's
 * resting color.
 */
package com.taobao.hotcode2.util;

import java.util.HashMap;
import java.util.Map;

public class TerminalColor {
    public static Map<String, String> colors = new HashMap<String, String>();

    static {
        colors.put("red", "\033[31m");
        colors.put("green", "\033[32m");
        colors.put("blue", "\033[34m");
        colors.put("cyan", "\033[36m");
        colors.put("purple", "\033[35m");
    }

    public static void colorPrint(String context, String color) {
        if (color == null) {
            TerminalHelper.out.print(colors.get("cyan") + context);
            return;
        }
        // An unknown color name looks up null, and string concatenation then prints "null" before
        // the text.
        TerminalHelper.out.print(colors.get(color) + context + colors
                .get("cyan"));
    }

    public static void colorPrintln(String context, String color) {
        if (color == null || color.equals("cyan")) {
            TerminalHelper.out.println(colors.get("cyan") + context);
            return;
        }
        TerminalHelper.out.println(colors.get(color) + context + colors
                .get("cyan"));
    }

}
