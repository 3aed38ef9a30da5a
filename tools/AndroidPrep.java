/*
 * Prepares Android resources and classes for a plain JVM build in one run of main, which fills the
 * static state in a fixed order. First the framework resource names that aapt reports go into fw.
 * Pass 1 then unpacks the AARs, copies their classes, and gathers macros and each library's R.txt
 * symbols, so both are complete before any resource is rewritten. Pass 2 rewrites each library res
 * tree with filterValues and filterXml, which read fw and macros, record renamed styleable attrs
 * in compatAttrs and count changes in dropped. Only then are the compat values file, the aapt
 * link, the trimmed R classes and the Robolectric properties produced, and any failing external
 * command ends the JVM with that command's exit code.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;
import javax.xml.parsers.*;
import javax.xml.transform.*;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.*;

/**
 * Build step run by exec-maven-plugin (generate-sources), as
 * `java AndroidPrep.java BASEDIR TARGET PACKAGE FRAMEWORK_RES_APK [EXTRA_R_PACKAGES colon-separated]`.
 * - unpacks every AAR in TARGET/aar/all; classes.jar + libs/*.jar go to TARGET/classes (AARs also in TARGET/aar/main)
 *   or TARGET/test-classes (test-only AARs);
 * - copies each main AAR's res/ to TARGET/aar/res/NAME, dropping what Debian's aapt (v1, Android 10) cannot link
 *   against API 29 framework-res: android: attrs/resources newer than API 29, <macro> (inlined), <public>, <overlayable>;
 *   an android:X attr inside a declare-styleable becomes a local attr "android_X" so the R.styleable index field
 *   (Foo_android_X) that the library bytecode reads still exists;
 * - runs aapt package -> TARGET/generated-sources/r (R.java for the app and every AAR package) + TARGET/android/resources.ap_;
 * - writes TARGET/test-classes/com/android/tools/test_config.properties for Robolectric.
 */
public class AndroidPrep {
    static final Pattern ANDROID_REF = Pattern.compile("[@?]\\*?android:(?:([a-zA-Z\\-]+)/)?([A-Za-z0-9_.]+)");
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    /**
     * Entries are "type/name" without the package; every check of an android: name or reference
     * looks here, so it must be filled before pass 2.
     */
    static Set<String> fw = new HashSet<>();          // "attr/lStar", "style/Theme.Material", ...
    /**
     * Macro name to its trimmed text, taken from the values files of all main AARs; a name defined
     * twice keeps the last AAR's text in sorted order.
     */
    static Map<String, String> macros = new HashMap<>();
    /**
     * A sorted set, so each renamed attr is declared once and the generated file comes out in a
     * stable order.
     */
    static Set<String> compatAttrs = new TreeSet<>();
    /**
     * Counts every removed or replaced item or attribute, used only in the final summary line.
     */
    static int dropped = 0;

    public static void main(String[] a) throws Exception {
        Path base = Path.of(a[0]), target = Path.of(a[1]);
        String pkg = a[2];
        Path fwApk = Path.of(a[3]);
        long t0 = System.currentTimeMillis();
        Path aarMain = target.resolve("aar/main"), aarAll = target.resolve("aar/all");
        Path unpacked = target.resolve("aar/unpacked"), resOut = target.resolve("aar/res");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path rDir = target.resolve("generated-sources/r"), apk = target.resolve("android/resources.ap_");
        Files.createDirectories(classes);
        Files.createDirectories(testClasses);

        // framework resource names known to aapt's -I apk
        for (String line : run(List.of("aapt", "dump", "resources", fwApk.toString()), true).split("\n")) {
            line = line.trim();
            if (line.startsWith("spec resource ")) {
                // The fourth space-separated token of a "spec resource" line is taken, and its
                // leading "android:" and its last character are cut off to give the "type/name"
                // key.
                String n = line.split(" ")[3];
                fw.add(n.substring("android:".length(), n.length() - 1));
            }
        }

        // AARs present in aar/main are main dependencies; any other AAR in aar/all is test-only
        // and only its classes are copied, into test-classes.
        Set<String> mainNames = list(aarMain).stream().map(p -> p.getFileName().toString()).collect(Collectors.toSet());
        List<Path> aars = list(aarAll);
        LinkedHashSet<String> pkgs = new LinkedHashSet<>();
        // optional 5th arg: more R packages of the app itself (colon-separated), e.g. former library-module packages
        if (a.length > 4) for (String x : a[4].split(":")) if (!x.isBlank() && !x.equals(pkg)) pkgs.add(x.trim());
        // Extra packages from the optional fifth argument are trimmed and blank entries skipped;
        // appPkgs is a copy taken before library packages join pkgs, and those packages later keep
        // their full R.
        Set<String> appPkgs = new HashSet<>(pkgs);
        Map<String, Set<String>> libSymbols = new HashMap<>();
        List<Path> libRes = new ArrayList<>();
        // pass 1: unpack, classes, collect macros
        for (Path aar : aars) {
            String file = aar.getFileName().toString();
            // Drops the four-character ".aar" extension to name the unpack directory.
            String name = file.substring(0, file.length() - 4);
            Path dir = unpacked.resolve(name);
            // A directory left by an earlier run is reused without unzipping the AAR again.
            if (!Files.isDirectory(dir)) unzip(aar, dir);
            boolean main = mainNames.contains(file);
            Path dest = main ? classes : testClasses;
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs"))) jars.addAll(list(dir.resolve("libs")));
            // libs/ may hold other files, so only .jar entries are unpacked; a class present in
            // two jars ends up as whichever jar is unpacked last.
            for (Path j : jars) if (j.toString().endsWith(".jar")) unzipClasses(j, dest);
            // From here on only main AARs are handled: test-only AARs contribute no resources, R
            // package or macros.
            if (!main) continue;
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // The package is read with a regex over the manifest text rather than an XML
                // parse, taking the first package="..." occurrence.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                // An AAR declaring the app's own package gets no separate R package or symbol set,
                // though its res directory is still merged below.
                if (m.find() && !m.group(1).equals(pkg)) {
                    pkgs.add(m.group(1));
                    // the symbols that the library's own code reads from its R (R.txt); its R keeps only those
                    Path rTxt = dir.resolve("R.txt");
                    // The set is created even without R.txt; an empty set later makes trimR drop
                    // every field of that library's R.
                    Set<String> syms = libSymbols.computeIfAbsent(m.group(1), k -> new HashSet<>());
                    if (Files.exists(rTxt)) for (String l : Files.readAllLines(rTxt)) {
                        String[] f = l.split(" ");
                        // R.txt lines are split on spaces, and fields 1 and 2 (type and name) form
                        // the key, so "int attr lStar 0x7f010001" yields "attr lStar", the same
                        // "type name" form trimR looks up.
                        if (f.length > 2) syms.add(f[1] + " " + f[2]);
                    }
                }
            }
            Path res = dir.resolve("res");
            // An empty res directory is skipped, so aapt never gets an -S for it.
            if (Files.isDirectory(res) && list(res).size() > 0) {
                libRes.add(res);
                try (Stream<Path> s = Files.walk(res)) {
                    // Only XML files directly inside values* folders are searched for <macro>, and
                    // across all AARs, so a macro defined in one library can be inlined in another
                    // during pass 2.
                    for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values") && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                        Document d = parse(f);
                        NodeList ms = d.getElementsByTagName("macro");
                        for (int i = 0; i < ms.getLength(); i++) {
                            Element e = (Element) ms.item(i);
                            macros.put(e.getAttribute("name"), e.getTextContent().trim());
                        }
                    }
                }
            }
        }
        // pass 2: filter resources
        deleteTree(resOut);
        // resOut has just been deleted, so filtered trees of AARs no longer present cannot linger;
        // each tree is named after its unpack directory, the parent of res.
        List<Path> resDirs = new ArrayList<>();
        for (Path res : libRes) {
            Path out = resOut.resolve(res.getParent().getFileName());
            filterRes(res, out);
            resDirs.add(out);
        }
        // Declares every android_X name collected by filterValues as a local attr with a broad
        // format, so any value the library gives such an attr still links and aapt emits the
        // matching styleable index field; this must run after all filterRes calls.
        Path compat = resOut.resolve("zz-compat-attrs");
        Files.createDirectories(compat.resolve("values"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String c : compatAttrs) sb.append("  <attr name=\"").append(c).append("\" format=\"reference|string|color|dimension|boolean|integer|float|fraction\"/>\n");
        Files.writeString(compat.resolve("values/compat_attrs.xml"), sb.append("</resources>\n").toString());
        resDirs.add(compat);

        // aapt
        deleteTree(rDir);
        // rDir was cleared just before, so R.java files of packages that have been removed do not
        // survive.
        Files.createDirectories(rDir);
        Files.createDirectories(apk.getParent());
        // -m writes R.java under package directories, --auto-add-overlay lets later -S directories
        // add resources the first one lacks, and, with multiple -S, aapt prefers the leftmost
        // match, so the app's own res takes precedence over library trees.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", fwApk.toString(), "-J", rDir.toString(), "-F", apk.toString()));
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); }
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        // Each extra package receives its own R.java carrying every resource id, which the next
        // step cuts down.
        if (!pkgs.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", pkgs)); }
        run(cmd, false);
        // each R of aapt holds every resource: the libraries' R classes are cut to their symbols, all lose their docs
        for (String rp : pkgs) trimR(rDir.resolve(rp.replace('.', '/') + "/R.java"), appPkgs.contains(rp) ? null : libSymbols.get(rp));
        // Library packages are cut to their R.txt symbols, while extra app packages and the app
        // package itself keep every field and only lose their doc comments.
        trimR(rDir.resolve(pkg.replace('.', '/') + "/R.java"), null);

        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", base.resolve("src/main/AndroidManifest.xml").toString());
        p.setProperty("android_resource_apk", apk.toString());
        p.setProperty("android_custom_package", pkg);
        if (Files.isDirectory(assets)) p.setProperty("android_merged_assets", assets.toString());
        try (Writer w = Files.newBufferedWriter(cfg)) { p.store(w, "generated by tools/AndroidPrep.java"); }
        // The package count adds one for the app package, which is not kept in pkgs.
        System.out.printf("[AndroidPrep] %d AARs, %d res dirs, %d R packages, %d items dropped, %d compat attrs, %d ms%n",
                aars.size(), libRes.size(), pkgs.size() + 1, dropped, compatAttrs.size(), System.currentTimeMillis() - t0);
    }

    /**
     * Works line by line on aapt's R.java: comment blocks are dropped, the current inner class
     * name is tracked, and a field declaration whose "class field" key is missing from keep is
     * skipped through its closing ";" so multi-line int[] initializers go with it; a null keep
     * keeps all fields.
     */
    static void trimR(Path r, Set<String> keep) throws IOException {
        if (!Files.exists(r)) return;
        StringBuilder out = new StringBuilder();
        Pattern cls = Pattern.compile("public static final class (\\w+) \\{"), field = Pattern.compile("public static final int(?:\\[\\])? (\\w+)\\s*=");
        String type = "";
        boolean comment = false, skip = false;
        for (String l : Files.readAllLines(r)) {
            String t = l.trim();
            if (comment || t.startsWith("/*")) { comment = !t.endsWith("*/"); continue; }
            Matcher c = cls.matcher(t), f = field.matcher(t);
            // skip is decided only at a class line or a field start; other lines, such as array
            // initializer rows, follow the decision of their field, e.g. in class attr the key for
            // lStar is "attr lStar".
            if (c.find()) type = c.group(1);
            else if (f.lookingAt()) skip = keep != null && !keep.contains(type + " " + f.group(1));
            if (!skip) out.append(l).append('\n');
            // The line ending in ";" is itself dropped, then skip resets so the next line is
            // judged afresh.
            if (skip && t.endsWith(";")) skip = false;
        }
        Files.writeString(r, out);
    }

    // ---------------------------------------------------------------- resource filtering
    static void filterRes(Path res, Path out) throws Exception {
        // Mirrors the res tree into out: non-XML files are copied as is, XML is parsed and
        // filtered, and a file is rewritten only when the filter changed it, otherwise copied byte
        // for byte.
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path o = out.resolve(res.relativize(f).toString());
                Files.createDirectories(o.getParent());
                String dir = f.getParent().getFileName().toString();
                if (!f.toString().endsWith(".xml")) { Files.copy(f, o, StandardCopyOption.REPLACE_EXISTING); continue; }
                Document d = parse(f);
                // values* folders hold resource definitions and go to filterValues; layouts,
                // drawables and other XML only have their attributes filtered, recursively.
                boolean changed = dir.startsWith("values") ? filterValues(d) : filterXml(d.getDocumentElement());
                if (changed) write(d, o); else Files.copy(f, o, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * A reference counts as unknown when its "type/name" is missing from fw; with no type it is
     * treated as an attr, so "?android:attr/lStar" and "?android:lStar" both look up "attr/lStar".
     */
    static boolean unknownRef(String v) {
        if (v == null) return false;
        Matcher m = ANDROID_REF.matcher(v);
        while (m.find()) {
            String type = m.group(1) == null ? "attr" : m.group(1);
            if (v.charAt(m.start()) == '?' && m.group(1) == null) type = "attr";
            if (!fw.contains(type + "/" + m.group(2))) return true;
        }
        return false;
    }

    /** Value that keeps a resource defined when its real value points at a framework resource newer than API 29. */
    static String placeholder(String type) {
        switch (type) {
            case "color": return "#ff808080";
            case "dimen": return "0dp";
            case "bool": return "false";
            case "integer": return "0";
            case "fraction": return "0%";
            case "string": return "";
            default: return "@null";
        }
    }

    /** Replace every reference to an unknown framework resource in v by a placeholder of the referenced type. */
    static String replaceUnknownRefs(String v) {
        // Each unknown reference is swapped for the placeholder of its type, and known ones are
        // kept verbatim; e.g. "@android:color/foo" absent from fw becomes "#ff808080" and an
        // unknown attr becomes "@null"; quoteReplacement keeps the inserted text literal.
        Matcher m = ANDROID_REF.matcher(v);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String type = m.group(1) == null ? "attr" : m.group(1);
            boolean known = fw.contains(type + "/" + m.group(2));
            m.appendReplacement(sb, Matcher.quoteReplacement(known ? m.group() : placeholder(type)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String inlineMacros(String v) {
        // Runs up to five rounds so a macro whose text names another macro also resolves, with the
        // bound ending cyclic definitions; e.g. m_a = "@macro/m_b" and m_b = "?attr/x" turn
        // "@macro/m_a" into "?attr/x" after two rounds, and an undefined macro becomes "@null".
        for (int i = 0; i < 5 && v != null && v.contains("@macro/"); i++) {
            Matcher m = MACRO_REF.matcher(v);
            StringBuilder sb = new StringBuilder();
            while (m.find()) m.appendReplacement(sb, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), "@null")));
            m.appendTail(sb);
            v = sb.toString();
        }
        return v;
    }

    static boolean filterValues(Document d) {
        boolean changed = false;
        Element root = d.getDocumentElement();
        // children returns a copied list, so removing or replacing nodes inside the loop does not
        // disturb the iteration.
        for (Element e : children(root)) {
            String tag = e.getTagName();
            // These declaration tags are removed outright; macros were already collected in pass 1
            // and are inlined where used.
            if (Set.of("macro", "public", "public-group", "staging-public-group", "staging-public-group-final", "overlayable", "java-symbol").contains(tag)) {
                root.removeChild(e); changed = true; continue;
            }
            // Rewritten as <item type="id"> or <item type="font"> with the same name and text.
            if (tag.equals("id") || tag.equals("font")) { // aapt2 shorthand <id name="x"/>, <font name="x">@font/y</font>
                Element it = d.createElement("item");
                it.setAttribute("type", tag);
                it.setTextContent(e.getTextContent());
                it.setAttribute("name", e.getAttribute("name"));
                root.replaceChild(it, e); changed = true; continue;
            }
            if (tag.equals("declare-styleable")) {
                Set<String> seen = new HashSet<>();
                for (Element at : children(e)) {
                    String n = at.getAttribute("name");
                    // Within one styleable, the first attr of a given name is kept and later
                    // duplicates are removed.
                    if (!seen.add(n)) { e.removeChild(at); changed = true; continue; } // aapt2 tolerates duplicates
                    if (n.startsWith("android:") && at.hasAttribute("format")) { at.removeAttribute("format"); changed = true; } // aapt v1: "already defined"

                    // substring(8) strips "android:"; e.g. android:lStar missing from fw is
                    // renamed android_lStar and added to compatAttrs, so the Foo_android_lStar
                    // index field still exists.
                    if (n.startsWith("android:") && !fw.contains("attr/" + n.substring(8))) {
                        String c = "android_" + n.substring(8);
                        at.setAttribute("name", c);
                        compatAttrs.add(c);
                        changed = true;
                    }
                }
                continue;
            }
            if (tag.equals("style") || tag.equals("array") || tag.equals("string-array") || tag.equals("integer-array") || tag.equals("plurals")) {
                String parent = e.getAttribute("parent");
                // A parent pointing at an unknown framework style is cleared rather than removing
                // the whole resource.
                if (unknownRef(parent)) { e.setAttribute("parent", ""); dropped++; changed = true; }
                for (Element it : children(e)) {
                    String n = it.getAttribute("name");
                    String text = it.getTextContent();
                    String in = inlineMacros(text);
                    if (!in.equals(text)) { it.setTextContent(in); text = in; changed = true; }
                    // A child item is removed when its android: name is unknown or its text, after
                    // macro inlining, references an unknown framework resource; unlike simple
                    // values, it gets no placeholder.
                    if ((n.startsWith("android:") && !fw.contains("attr/" + n.substring(8))) || unknownRef(text)) {
                        e.removeChild(it); dropped++; changed = true;
                    }
                }
                continue;
            }
            // Example: <dimen name="w">50%</dimen> becomes <item type="dimen" format="fraction"
            // name="w">50%</item>.
            if (tag.equals("dimen") && e.getTextContent().trim().endsWith("%")) { // aapt v1: "Fraction types not allowed"
                Element it = d.createElement("item");
                it.setAttribute("type", "dimen");
                it.setAttribute("format", "fraction");
                it.setAttribute("name", e.getAttribute("name"));
                it.setTextContent(e.getTextContent().trim());
                root.replaceChild(it, e); changed = true; continue;
            }
            // simple value resources: color, dimen, string, bool, integer, item, attr ...
            if (children(e).isEmpty()) {
                // Only leaf elements are handled here, so an attr with enum or flag children is
                // left alone; a value referencing an unknown framework resource gets the
                // placeholder of its tag, or of the type attribute for an <item>.
                String text = e.getTextContent();
                String in = inlineMacros(text);
                if (!in.equals(text)) { e.setTextContent(in); text = in; changed = true; }
                if (unknownRef(text)) {
                    String type = tag.equals("item") ? e.getAttribute("type") : tag;
                    e.setTextContent(placeholder(type)); dropped++; changed = true;
                }
            }
        }
        return changed;
    }

    static boolean filterXml(Element e) {
        boolean changed = false;
        NamedNodeMap attrs = e.getAttributes();
        List<String> remove = new ArrayList<>();
        // Attributes to remove are collected first and removed after the loop, since removing them
        // inside it would shift the NamedNodeMap indices.
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr at = (Attr) attrs.item(i);
            String n = at.getName(), v = at.getValue();
            String in = inlineMacros(v);
            // "@id/x" becomes "@+id/x", so aapt creates the id instead of failing when the id is
            // only defined later.
            if (in.startsWith("@id/")) in = "@+id/" + in.substring(4); // aapt v1 rejects forward @id/ references
            if (!in.equals(v)) { at.setValue(in); v = in; changed = true; }
            // An unknown android: attribute name is removed entirely; otherwise a value with
            // unknown references has only those references replaced by placeholders.
            if (n.startsWith("android:") && !fw.contains("attr/" + n.substring(8))) remove.add(n);
            else if (unknownRef(v)) { at.setValue(replaceUnknownRefs(v)); dropped++; changed = true; }
        }
        for (String n : remove) { e.removeAttribute(n); dropped++; changed = true; }
        // Recurses into every child element, and any change below marks the whole file as changed.
        for (Element c : children(e)) changed |= filterXml(c);
        return changed;
    }

    // ---------------------------------------------------------------- helpers
    static List<Element> children(Element e) {
        // Copies only element children, skipping text and comment nodes, so callers can remove
        // nodes while looping.
        List<Element> l = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) if (n instanceof Element) l.add((Element) n);
        return l;
    }

    static Document parse(Path f) throws Exception {
        DocumentBuilderFactory f2 = DocumentBuilderFactory.newInstance();
        // Parsed without namespaces, so "android:foo" names stay plain prefixed strings, which the
        // startsWith("android:") checks rely on.
        f2.setNamespaceAware(false);
        return f2.newDocumentBuilder().parse(f.toFile());
    }

    static void write(Document d, Path o) throws Exception {
        // Writes the whole DOM back as UTF-8; it is called only for files the filters changed.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "utf-8");
        try (OutputStream os = Files.newOutputStream(o)) { t.transform(new DOMSource(d), new StreamResult(os)); }
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory gives an empty list rather than an error, e.g. when aar/main does
        // not exist.
        if (!Files.isDirectory(dir)) return new ArrayList<>();
        // Sorted so AAR processing order, macro overrides and -S order are the same on every run.
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    static void unzip(Path zip, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (ZipEntry en; (en = in.getNextEntry()) != null; ) {
                Path o = dest.resolve(en.getName()).normalize();
                // Entries whose normalized path falls outside dest are skipped.
                if (!o.startsWith(dest)) continue;
                if (en.isDirectory()) { Files.createDirectories(o); continue; }
                Files.createDirectories(o.getParent());
                Files.copy(in, o, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void unzipClasses(Path jar, Path dest) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry en; (en = in.getNextEntry()) != null; ) {
                String n = en.getName();
                // The jar manifest and signature files are left out, as are META-INF/versions
                // entries, so the merged class directory holds no per-jar signatures or version
                // overlays.
                if (en.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
                if (n.startsWith("META-INF/versions/")) continue;
                Path o = dest.resolve(n).normalize();
                // As in unzip, entries resolving outside dest are skipped; a file already present
                // is overwritten.
                if (!o.startsWith(dest)) continue;
                Files.createDirectories(o.getParent());
                Files.copy(in, o, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            // Reverse path order deletes children before their parent directories.
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }

    static String run(List<String> cmd, boolean capture) throws Exception {
        // stderr is merged into stdout, so the one read below drains both streams.
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        Process pr = pb.start();
        // All output is read before waitFor, so the child cannot block on a full pipe.
        String out = new String(pr.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int rc = pr.waitFor();
        // Captured output is printed only when the command fails, while uncaptured output is
        // always echoed.
        if (!capture || rc != 0) System.out.print(out);
        if (rc != 0) {
            System.err.println("[AndroidPrep] command failed (" + rc + "): " + String.join(" ", cmd));
            // A failing command stops the whole build step with the command's own exit code.
            System.exit(rc);
        }
        return out;
    }
}
