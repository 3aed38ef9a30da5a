import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.stream.*;

/**
 * Build step run by exec-maven-plugin (generate-sources) of build/app, as
 * `java BuildSources.java REPO_ROOT OUT_DIR`.
 * Links every source file of src/main/java and stubs/ into OUT_DIR (kept relative to its root), except those that
 * build/excluded.txt keeps out of the build: one repository path a line (a file, or a folder ending in /), # comments.
 */
public class BuildSources {
    public static void main(String[] a) throws IOException {
        Path root = Path.of(a[0]).toAbsolutePath().normalize(), out = Path.of(a[1]);
        List<String> excluded = Files.readAllLines(root.resolve("build/excluded.txt")).stream()
                .map(String::trim).filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(Collectors.toList());
        if (Files.exists(out)) try (Stream<Path> s = Files.walk(out)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
        int linked = 0, left = 0;
        for (String srcRoot : List.of("src/main/java", "stubs")) {
            Path dir = root.resolve(srcRoot);
            if (!Files.isDirectory(dir)) continue;
            try (Stream<Path> s = Files.walk(dir)) {
                for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    String rel = root.relativize(f).toString().replace('\\', '/');
                    if (!rel.endsWith(".java") && !rel.endsWith(".kt")) continue;
                    if (excluded.stream().anyMatch(x -> x.endsWith("/") ? rel.startsWith(x) : rel.equals(x))) { left++; continue; }
                    Path o = out.resolve(dir.relativize(f).toString());
                    Files.createDirectories(o.getParent());
                    Files.createSymbolicLink(o, f);
                    linked++;
                }
            }
        }
        System.out.printf("[BuildSources] %d files in the build, %d kept out by build/excluded.txt%n", linked, left);
    }
}
