/*
 * Build step run by Maven (exec-maven-plugin, generate-sources) with Java's source launcher:
 * puts the classes of the AAR dependencies on the class paths, jetifies the AARs still built on
 * the android.support libraries, and links the resources with Debian's aapt2.
 *
 * Arguments: the target folder and framework-res.apk. Writes:
 * - target/classes and target/test-classes: the AARs' classes (test-only AARs to test-classes);
 * - target/resources.ap_ and target/generated-sources/r: the resource table, the app's R and a
 *   small R for each library package (none for androidx.cardview, whose R.java the app holds:
 *   its ids are fixed with --stable-ids);
 * - target/test-classes/com/android/tools/test_config.properties for Robolectric.
 */

import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * APP_PACKAGE has three uses. It is the package written into every stable id, it is skipped when
 * library R classes are written, and it is the custom package handed to Robolectric.
 */
public class PrepareAndroid {

    private static final String APP_PACKAGE = "nl.evvono.rox";
    /**
     * This is the library package that gets no generated R. The project's own
     * androidx/cardview/R.java is read back below as the stable-id list, so the link keeps that
     * file's ids valid.
     */
    private static final String OWN_R_PACKAGE = "androidx.cardview";

    /**
     * args[0] is the target folder and args[1] is the framework-res.apk path. base, the target's
     * parent, is the project folder that src/main is read from.
     */
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        Path base = target.getParent();
        Path flat = target.resolve("flat");
        // The flat folder keeps the compiled .flata archives between runs, so a library archive
        // that already exists is not compiled again.
        Files.createDirectories(flat);

        // Library packages with the R.txt that names their resources.
        Map<String, Path> libraries = new TreeMap<>();
        // The link gets the archives in this list's order: libraries by sorted file name, with the
        // app appended after them.
        List<String> linkInputs = new ArrayList<>();
        // The aars/all folder must exist: the sort below works directly on the array that
        // listFiles returns.
        File[] aars = target.resolve("aars/all").toFile().listFiles();
        // Sorting makes the processing order the same on every file system. That order fixes the
        // link order, which class file is copied last, and which AAR wins putIfAbsent.
        java.util.Arrays.sort(aars);
        for (File aar : aars) {
            String name = aar.getName().replace(".aar", "");
            // An AAR found in aars/all but not in aars/main is test-only. It adds classes to
            // test-classes but no resources and no library R.
            boolean test = !Files.exists(target.resolve("aars/main").resolve(aar.getName()));
            Path unpacked = target.resolve("aar").resolve(name);
            // The unpacked folder acts as a cache. If it already exists, the jetify, unzip and
            // class copy are all skipped, and only the resource steps below run again.
            if (!Files.exists(unpacked)) {
                Path source = aar.toPath();
                // An AAR with no classes.jar counts as androidx, so it is used as it is. An AAR
                // whose classes.jar has no androidx/ entry is sent through the jetifier.
                if (!hasAndroidxClasses(source)) {
                    source = target.resolve("jetified").resolve(aar.getName());
                    Files.createDirectories(source.getParent());
                    // The jetified copy is written under target/jetified with the same file name,
                    // and source now points at it. Everything unpacked below therefore comes from
                    // the rewritten AAR.
                    Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                            false, false, true, false, false, null)
                            .transform2(Set.of(new FileMapping(aar, source.toFile())), true, false);
                }
                unzip(source, unpacked, entry -> true);
                Path classes = target.resolve(test ? "test-classes" : "classes");
                List<Path> jars = new ArrayList<>();
                // The AAR's jars are classes.jar plus every file in libs/. A classes.jar that does
                // not exist is skipped by the check below.
                jars.add(unpacked.resolve("classes.jar"));
                if (Files.isDirectory(unpacked.resolve("libs"))) {
                    try (var libs = Files.list(unpacked.resolve("libs"))) {
                        libs.forEach(jars::add);
                    }
                }
                for (Path jar : jars) {
                    if (Files.exists(jar)) {
                        // Only .class entries outside META-INF are copied. Because unzip replaces
                        // existing files, a class found in several jars keeps the copy from the
                        // jar processed last.
                        unzip(jar, classes, entry -> entry.endsWith(".class") && !entry.startsWith("META-INF"));
                    }
                }
            }
            Path res = unpacked.resolve("res");
            // Only main AARs whose res folder has at least one entry are compiled and linked. An
            // empty res folder is left out of the link.
            if (!test && Files.isDirectory(res) && hasEntries(res)) {
                Path compiled = flat.resolve(name + ".flata");
                if (!Files.exists(compiled)) {
                    run("aapt2", "compile", "--dir", res.toString(), "-o", compiled.toString());
                }
                // An archive reused from an earlier run is still added to the link inputs.
                linkInputs.add(compiled.toString());
            }
            Path rTxt = unpacked.resolve("R.txt");
            // putIfAbsent keeps the first R.txt per manifest package in sorted AAR order. A
            // manifest without a package attribute lands under the key "".
            if (!test && Files.exists(rTxt) && Files.size(rTxt) > 0) {
                libraries.putIfAbsent(manifestPackage(unpacked.resolve("AndroidManifest.xml")), rTxt);
            }
        }

        // The app's own resources go last, so that they win.
        Path appFlat = flat.resolve("app.flata");
        // The app's own resources are compiled again on every run, unlike the library archives.
        run("aapt2", "compile", "--dir", base.resolve("src/main/res").toString(), "-o", appFlat.toString());
        linkInputs.add(appFlat.toString());

        Path stableIds = target.resolve("stable-ids.txt");
        // Each field of the project's cardview R.java becomes a stable id, so aapt2 link assigns
        // those same ids and that file still matches the resource table.
        Files.writeString(stableIds, stableIds(base.resolve("src/main/java/androidx/cardview/R.java")));

        Path generated = target.resolve("generated-sources/r");
        Path symbols = target.resolve("R.txt");
        // --java writes the app's R into generated-sources/r. --output-text-symbols writes
        // target/R.txt with every final id, which the library R classes below copy.
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", target.resolve("resources.ap_").toString(),
                "-I", frameworkRes, "--manifest", base.resolve("src/main/AndroidManifest.xml").toString(),
                "--auto-add-overlay", "--java", generated.toString(), "--output-text-symbols", symbols.toString(),
                "--stable-ids", stableIds.toString()));
        // Each input needs its own -R flag in front of it.
        for (String input : linkInputs) {
            link.add("-R");
            link.add(input);
        }
        // run throws if aapt2 exits non-zero, which stops the build before any R or config file is
        // written.
        run(link.toArray(new String[0]));

        Map<String, String> values = new LinkedHashMap<>();
        for (String line : Files.readAllLines(symbols)) {
            // The limit of 4 keeps array values whole. For example, "int drawable ic_close
            // 0x7f080001" gives the key "drawable ic_close" and the value "0x7f080001", while a
            // styleable line keeps its whole "{ … }" list as parts[3].
            String[] parts = line.split(" ", 4);
            values.put(parts[1] + " " + parts[2], parts[3]);
        }
        for (Map.Entry<String, Path> library : libraries.entrySet()) {
            String pkg = library.getKey();
            // The app package's R comes from aapt2 --java, and the cardview R comes from the
            // project's sources, so neither is written here.
            if (!pkg.equals(APP_PACKAGE) && !pkg.equals(OWN_R_PACKAGE)) {
                writeLibraryR(generated, pkg, library.getValue(), values);
            }
        }

        // Robolectric reads this file from the test class path to find the merged manifest, the
        // linked resource apk and the app package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
                "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                        + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                        + "android_custom_package=" + APP_PACKAGE + "\n");
    }

    /**
     * This returns true as soon as one entry of the nested classes.jar starts with androidx/,
     * reading that jar as a stream without extracting it. It returns false only when no entry
     * matches.
     */
    private static boolean hasAndroidxClasses(Path aar) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            ZipEntry classes = zip.getEntry("classes.jar");
            if (classes == null) {
                // An AAR with nothing to jetify is treated as already androidx, so the caller
                // skips the jetifier.
                return true;
            }
            try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(classes))) {
                for (ZipEntry entry; (entry = jar.getNextEntry()) != null; ) {
                    if (entry.getName().startsWith("androidx/")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Copies the entries of a zip that pass the filter into the folder to, replacing files already
     * there. The filter is tested on the raw entry name.
     */
    private static void unzip(Path zip, Path to, java.util.function.Predicate<String> filter) throws IOException {
        try (InputStream in = Files.newInputStream(zip); ZipInputStream entries = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
                Path out = to.resolve(entry.getName()).normalize();
                // Directory entries are skipped, and so is any entry whose normalized path lands
                // outside to. Folders are created from each file's parent instead.
                if (entry.isDirectory() || !filter.test(entry.getName()) || !out.startsWith(to)) {
                    continue;
                }
                Files.createDirectories(out.getParent());
                // Files.copy reads only the current entry from the ZipInputStream, up to the start
                // of the next entry.
                Files.copy(entries, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * Only looks at the folder's direct children: a folder holding only empty subfolders still
     * counts as having entries.
     */
    private static boolean hasEntries(Path dir) throws IOException {
        try (var entries = Files.list(dir)) {
            return entries.findAny().isPresent();
        }
    }

    /**
     * Takes the first package="…" found anywhere in the manifest text, or "" when there is none.
     */
    private static String manifestPackage(Path manifest) throws IOException {
        Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * One line per resource of the project's androidx/cardview/R.java, with the id it holds.
     */
    private static String stableIds(Path rJava) throws IOException {
        // type holds the name of the nested class last seen, so each field line is paired with the
        // class above it.
        StringBuilder out = new StringBuilder();
        String type = null;
        for (String line : Files.readAllLines(rJava)) {
            Matcher clazz = Pattern.compile("class (\\w+) \\{").matcher(line);
            // The pattern matches only lowercase hex values. It skips int[] lines, because "int[]"
            // is not followed by a space.
            Matcher field = Pattern.compile("int (\\w+) = (0x[0-9a-f]+);").matcher(line);
            if (clazz.find()) {
                type = clazz.group(1);
            } else if (field.find()) {
                // Style fields turn '_' into '.'. For example, int Base_CardView = 0x7f0f0001
                // inside class style becomes nl.evvono.rox:style/Base.CardView = 0x7f0f0001.
                String name = type.equals("style") ? field.group(1).replace('_', '.') : field.group(1);
                out.append(APP_PACKAGE).append(':').append(type).append('/').append(name)
                        .append(" = ").append(field.group(2)).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * An R for a library package: the names of its own R.txt, the values of the app's.
     */
    private static void writeLibraryR(Path generated, String pkg, Path rTxt, Map<String, String> values) throws IOException {
        // The TreeMap writes the nested classes in type-name order. Fields keep the order of the
        // library's R.txt.
        Map<String, StringBuilder> types = new TreeMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] parts = line.split(" ", 4);
            // Names come from the library's R.txt and values from the app's final symbols, so each
            // library R agrees with the linked table.
            String value = values.get(parts[1] + " " + parts[2]);
            // Lines whose resource is not in the linked symbols, or that have fewer than four
            // parts, are dropped.
            if (parts.length < 4 || value == null) {
                continue;
            }
            // The declared type is kept. For example, "int[] styleable CardView { 0x0101013f,
            // 0x0101014f }" becomes a static int[] field whose braces form the array initializer.
            types.computeIfAbsent(parts[1], t -> new StringBuilder())
                    .append("        public static ").append(parts[0]).append(' ').append(parts[2])
                    .append(" = ").append(value).append(";\n");
        }
        StringBuilder out = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        for (Map.Entry<String, StringBuilder> type : types.entrySet()) {
            out.append("    public static final class ").append(type.getKey()).append(" {\n")
                    .append(type.getValue()).append("    }\n");
        }
        out.append("}\n");
        // The package's dots become folders under generated-sources/r, where the app's R is also
        // written.
        Path file = generated.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
    }

    private static void run(String... command) throws IOException, InterruptedException {
        // inheritIO sends aapt2's output to the build log. A non-zero exit throws with the full
        // command line.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IOException("Failed: " + String.join(" ", command));
        }
    }
}
