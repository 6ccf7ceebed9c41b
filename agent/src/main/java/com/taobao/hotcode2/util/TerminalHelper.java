/*
 * Runs an interactive console where a user reviews and edits the source-to-destination mappings
 * parsed from a project directory before they are returned. Parsed entries whose key contains
 * "webroot" become numbered webroot candidates. The other entries become mappings whose attribute
 * maps hold "dest", an optional "saveto" and a display "color". Each round reprints the numbered
 * list, reads one command line from the shared ConsoleReader and applies it to the ordered map. q
 * returns the map once a webroot is chosen, while the end of the input or the
 * hotcode.defaultWorkspace.force property returns it as it stands.
 */
package com.taobao.hotcode2.util;

import com.taobao.hotcode2.common.AutoParseUtil;
import com.taobao.hotcode2.remote.DirNameCompleter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jline.console.ConsoleReader;

public class TerminalHelper {

    /**
     * Created once when the class loads; out wraps the reader's output and is also the writer
     * TerminalColor prints through.
     */
    public static ConsoleReader reader;
    public static PrintWriter out;

    /** The package last given with p, for the workspace.xml written after the console. */
    public static String pkgPath;

    static {
        // If creating the reader fails, the exception is only printed and both fields stay null.
        try {
            reader = new ConsoleReader();
            out = new PrintWriter(reader.getOutput());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * projectBase feeds the parser and also prefixes relative destinations. pkgPath is the
     * starting package, shown each round and passed to g. The result is keyed by source path, plus
     * a "webroot" entry once one is chosen.
     */
    public static Map<String, Map<String, String>> interactiveHelper(
            String projectBase, String pkgPath)
            throws IOException {
        // Each sub-prompt below replaces this prompt while it reads and sets it back afterwards;
        // the directory-name completer stays attached to the reader for every read.
        reader.setPrompt("norbetro>");
        reader.addCompleter(new DirNameCompleter());
        Map<String, String> mappings = AutoParseUtil.parseMappings(projectBase,
                false);

        // Insertion order keeps display numbers stable between rounds. Re-putting an existing key
        // (m, s, or c with a known source) keeps its place, while d shifts every later number down
        // by one.
        Map<String, Map<String, String>> sortedMapping
                = new LinkedHashMap<String, Map<String, String>>
                (mappings.size());
        List<String> webroots = new ArrayList<String>();
        for (Map.Entry<String, String> mapping : mappings.entrySet()) {

            // Any key containing "webroot" is set aside as a candidate directory instead of being
            // listed as a mapping; only its value is kept.
            if (mapping.getKey().contains("webroot")) {
                webroots.add(mapping.getValue());
            } else {

                Map<String, String> attr = new HashMap<String, String>();
                attr.put("dest", mapping.getValue());
                sortedMapping.put(mapping.getKey(), attr);
            }
        }
        StringBuilder head = new StringBuilder();
        StringBuilder hint = new StringBuilder();
        String request = "* " +
                "w $number:\n" +
                "\t请指定唯一的webroot目录";
        head.append("请按照以下提示完成操作，以*开头的提示为必选，其余为可选")
                .append("\n-----------------------------------------------------------------------------");


        hint.append("c:\n  建立一个新的映射关系\n")
                .append("m $number:\n  修改映射关系\n")
                .append("d $number:\n  删除映射关系\n")
                .append("p $package:\n  指定package，hotcode会只对该package进行处理，加快启动速度:\n")
                .append("s $number: \n  " +
                        "指定saveto路径，对应的src文件会被映射到指定的路径下，" +
                        "适用于模板文件，脚本文件等\n")
                .append("g: \n  按照当前的配置展示workspace.xml，不写文件\n")
                .append("q: \n  完成修改，退出编辑过程,启动hotcode remote服务\n" +
                        "-----------------------------------------------------------------------------\n");

        TerminalColor.colorPrintln(head.toString(), "cyan");
        if (webroots.size() > 1) {
            TerminalColor.colorPrintln(request, "cyan");
        }
        TerminalColor.colorPrintln(hint.toString(), "cyan");
        // Boolean.valueOf is true only for "true" in any letter case, so any other value of the
        // property keeps the console interactive.
        Boolean disableInteraction
                = System.getProperty("hotcode.defaultWorkspace.force") == null
                ? false :
                Boolean.valueOf(System.getProperty("hotcode" +
                        ".defaultWorkspace" +
                        ".force"));

        while (true) {
            // Webroot candidates take numbers 0 to lastWebrootIndex and mappings are numbered after
            // them. For example, two candidates and three mappings are listed as 0–1 and 2–4.
            int index = 0;
            for (String webroot : webroots) {
                TerminalColor.colorPrintln(index + " webroot ---> " +
                        webroot, "cyan");
                index++;
            }
            //webroot的最大编号，没有webroot时为-1
            int lastWebrootIndex = index - 1;

            // Maps each display number to its mapping key. Slots 0 to lastWebrootIndex stay null,
            // which is why m, s and d refuse webroot numbers before they read keys.
            String[] keys = new String[100];
            for (Map.Entry<String, Map<String, String>> entry : sortedMapping
                    .entrySet()) {
                StringBuilder text = new StringBuilder();
                text.append(index).append(". ").append(entry.getKey())
                        .append(" ---> ")
                        .append(entry.getValue().get("dest"));
                if (entry.getValue().get("saveto") != null) {
                    text.append("  saveto: ")
                            .append(entry.getValue().get("saveto"));
                }
                // A templates source without a saveto gets a red warning printed on the same line.
                if (entry.getKey().contains("templates") && entry.getValue()
                        .get
                                ("saveto") == null) {
                    TerminalColor.colorPrint(text.toString(), entry.getValue()
                            .get(
                                    "color"));
                    TerminalColor.colorPrintln("   可能需要设置saveto", "red");
                } else {
                    TerminalColor.colorPrintln(text.toString(), entry.getValue
                            ().get(
                                    "color"));
                }
                keys[index] = entry.getKey();
                index++;
            }
            // A single candidate is picked without asking: it becomes the "webroot" mapping and
            // the list is cleared, so q is accepted. This round it still holds number 0, and from
            // the next round it is listed as an ordinary mapping. With several candidates and the
            // force property set, the loop breaks below before any is picked, so the result has no
            // "webroot" entry.
            if (lastWebrootIndex == 0) {
                Map<String, String> attr = new HashMap<String, String>();
                attr.put("dest", webroots.get(lastWebrootIndex));
                sortedMapping.put("webroot", attr);
                webroots.clear();
            }
            if (pkgPath != null) {
                TerminalColor.colorPrintln("package: " + pkgPath, "purple");
            }
            if (disableInteraction) {
                break;
            }
            String command = reader.readLine();

            // The end of the input ends the editing as the non-interactive mode does.
            if (command == null) {
                break;
            }
            if (command.length() == 0) {
                continue;
            }
            if (command.equals("help")) {
                TerminalColor.colorPrintln(head.toString(), "cyan");
                if (webroots.size() > 1) {
                    TerminalColor.colorPrintln(request, "cyan");
                }
                TerminalColor.colorPrintln(hint.toString(), "cyan");

                continue;
            }
            // Only the first character selects the command, so "quit" acts as q. Where a number is
            // needed, number reads it from the third character on.
            switch (command.charAt(0)) {
                case 'm':
                    // m 2
                    int num = number(command);
                    // index now counts every listed item, so valid mapping numbers run from
                    // lastWebrootIndex + 1 to index - 1. The -1 that number returns for bad input
                    // fails both checks.
                    if (num > -1 && num <= lastWebrootIndex) {
                        TerminalColor.colorPrintln
                                ("请直接指定webroot，再进行修改", "red");
                        break;
                    }
                    if (num < index && num >= 0) {
                        String src = keys[num];
                        System.out.println("src: " + src + "  请输入 dest: ");
                        reader.setPrompt("modify-dest>");
                        String newDest = reader.readLine();
                        if (newDest == null) {
                            reader.setPrompt("norbetro>");
                            break;
                        }
                        Map<String, String> attr = sortedMapping.get(src);
                        // A destination not starting with projectBase is taken as relative. With
                        // projectBase "/home/app" and input "target/classes", the stored dest is
                        // "/home/app/target/classes" where the separator is "/".
                        if (!newDest.startsWith(projectBase)) {
                            attr.put("dest", projectBase + File.separator +
                                    newDest);
                        } else {
                            attr.put("dest", newDest);
                        }
                        // The color only marks the entry in later listings: red for changed and
                        // green for created.
                        attr.put("color", "red");
                        sortedMapping.put(src, attr);
                        reader.setPrompt("norbetro>");
                    } else {
                        TerminalColor.colorPrintln("请在编号范围内进行选择", "red");
                    }
                    break;
                case 'c':
                    reader.setPrompt("create-src>");
                    // Both lines are read before the null check, so the end of input at either
                    // prompt drops the entry and restores the main prompt. A source that already
                    // exists has its attributes replaced in place.
                    String src = reader.readLine();
                    reader.setPrompt("create-dest>");
                    String dest = reader.readLine();
                    if (src == null || dest == null) {
                        reader.setPrompt("norbetro>");
                        break;
                    }
                    Map<String, String> attr = new HashMap<String, String>();

                    if (!dest.startsWith(projectBase)) {
                        attr.put("dest", projectBase +
                                File.separator + dest);
                    } else {
                        attr.put("dest", dest);
                    }
                    attr.put("color", "green");
                    sortedMapping.put(src, attr);
                    reader.setPrompt("norbetro>");

                    break;
                case 's':
                    num = number(command);
                    if (num > -1 && num <= lastWebrootIndex) {
                        TerminalColor.colorPrintln("请先选择webroot，再设置saveto",
                                "red");
                        break;
                    }

                    if (num >= 0 && num < index) {
                        reader.setPrompt("saveto>");
                        src = keys[num];
                        // If the input ends here, null is stored, which later listings and the
                        // templates check treat as unset.
                        String saveto = reader.readLine();
                        attr = sortedMapping.get(src);
                        attr.put("saveto", saveto);
                        attr.put("color", "red");
                        sortedMapping.put(src, attr);
                        reader.setPrompt("norbetro>");
                    } else {
                        TerminalColor.colorPrintln("请在编号范围内选择", "red");
                    }
                    break;
                case 'p':
                    // Sets both the parameter, which the listing and g use, and the static field
                    // read after the console. "p com.foo" gives "com.foo", and a bare "p" gives an
                    // empty string.
                    pkgPath = TerminalHelper.pkgPath = command.substring(Math.min(2, command.length()));
                    break;
                case 'g':
                    // Prints the text built from the current mappings, project base and package;
                    // nothing here writes it to a file.
                    StringBuilder remote = RemoteHelper.generateWorkspace
                            (sortedMapping,
                                    projectBase, pkgPath);
                    TerminalColor.colorPrintln(remote.toString(), "cyan");
                    break;
                case 'd':
                    num = number(command);
                    if (num > -1 && num <= lastWebrootIndex) {
                        TerminalColor.colorPrintln("请直接指定webroot", "red");
                        break;
                    }
                    if (num >= 0 && num < index) {
                        // keys still holds the removed name for the message, and later mappings
                        // are renumbered down by one in the next listing.
                        sortedMapping.remove(keys[num]);
                        TerminalColor.colorPrintln("删除映射" + keys[num], "red");
                    } else {
                        TerminalColor.colorPrintln("请在编号范围内选择", "red");
                    }
                    break;
                case 'q':
                    // Candidates remain only while several webroots are still unpicked, since a
                    // single candidate is picked automatically above.
                    if (webroots.size() > 0) {
                        TerminalColor.colorPrintln("请设置webroot", "red");
                        break;
                    }
                    return sortedMapping;
                case 'w':
                    num = number(command);
                    // Once a webroot is chosen, lastWebrootIndex is -1 and every number is
                    // refused. Otherwise a number that passes is a valid index into webroots.
                    if (num > lastWebrootIndex || num < 0) {
                        TerminalColor.colorPrintln("请在编号范围内选择webroot",
                                "red");
                        break;
                    }
                    TerminalColor.colorPrintln
                            ("webRoot被指定为：" + webroots.get(num),
                                    "red");
                    attr = new HashMap<String, String>();
                    attr.put("dest", webroots.get(num));
                    // Clearing the candidates makes lastWebrootIndex -1 in the next round, which lets q
                    // return.
                    sortedMapping.put("webroot", attr);
                    webroots.clear();
                    break;
                default:
                    TerminalColor.colorPrintln("无法识别的命令，" +
                            "如果需要帮助，请输入help", "red");
                    continue;
            }


        }


        // Reached through the non-interactive break or at the end of the input.
        return sortedMapping;
    }

    /**
     * The number after the command letter, e.g. 2 for "m 2"; -1, which no entry has, when there
     * is none.
     */
    private static int number(String command) {
        // substring throws when the command is shorter than two characters, and Integer.valueOf
        // throws on text such as "x" or " 2", since it does not trim. Both are RuntimeExceptions
        // and are caught here, while "m 12" gives 12.
        try {
            return Integer.valueOf(command.substring(2));
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
