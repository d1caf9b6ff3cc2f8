// Stand-in for DITA-OT's ant launcher, not DITA-OT itself. It reads -f, -logfile, -Dname=value and
// target words, logs them to the log file, collects the map's topics, maps and images through their
// href and conref attributes (peer and external scope left out), leaves temp/<job>/.job.xml beside
// a copy of the inputs, and writes for the transtype: a page per topic and an index (html5 and
// custom), <map>.pdf or <map>.epub naming the topics, one PDF per topic with -Dsplitpdf=yes, or
// nothing more for dita. The output folder goes to the outputLocation file as "dir:<folder>".
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Ant {

    public static void main(String[] args) throws Exception {
        Map<String, String> props = new LinkedHashMap<>();
        List<String> targets = new ArrayList<>();
        StringBuilder log = new StringBuilder("DITA-OT stand-in\n");
        String logFile = null;
        for (int i = 0; i < args.length; i++) {
            log.append("arg: ").append(args[i]).append('\n');
            if (args[i].equals("-logfile")) {
                logFile = args[++i];
            } else if (args[i].equals("-f")) {
                log.append("Buildfile: ").append(args[++i]).append('\n');
            } else if (args[i].startsWith("-D") && args[i].contains("=")) {
                props.put(args[i].substring(2, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
            } else {
                targets.add(args[i]);
            }
        }
        log.append("targets: ").append(targets).append('\n');
        int exit = 0;
        try {
            run(props, log);
            log.append("BUILD SUCCESSFUL\n");
        } catch (Exception e) {
            log.append("BUILD FAILED\n").append(e).append('\n');
            exit = 1;
        }
        System.out.print(log);
        if (logFile != null) {
            Files.writeString(Paths.get(logFile), log);
        }
        System.exit(exit);
    }

    static void run(Map<String, String> props, StringBuilder log) throws Exception {
        Path basedir = Paths.get(props.getOrDefault("basedir", "."));
        Path map = Paths.get(props.get("args.input")).toAbsolutePath().normalize();
        String transtype = props.getOrDefault("transtype", "html5");
        Path outputDir = basedir.resolve(props.getOrDefault("output.dir", "out"));
        Map<Path, Set<Path>> links = new LinkedHashMap<>();
        Set<Path> resources = new LinkedHashSet<>();
        LinkedList<Path> queue = new LinkedList<>(List.of(map));
        while (!queue.isEmpty()) {
            Path doc = queue.poll();
            Set<Path> targets = new LinkedHashSet<>();
            links.put(doc, targets);
            NodeList elements = parse(doc).getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element e = (Element) elements.item(i);
                if (e.getAttribute("scope").equals("peer") || e.getAttribute("scope").equals("external")) {
                    continue;
                }
                for (String attribute : new String[] {"href", "conref"}) {
                    String value = e.getAttribute(attribute).replaceAll("#.*", "");
                    if (value.isEmpty() || value.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
                        continue;
                    }
                    Path target = doc.getParent().resolve(value).normalize();
                    if (!Files.exists(target)) {
                        log.append("missing: ").append(target).append('\n');
                    } else if (isDita(target)) {
                        targets.add(target);
                        if (!links.containsKey(target) && !queue.contains(target)) {
                            queue.add(target);
                        }
                    } else {
                        resources.add(target);
                    }
                }
            }
        }
        Path base = map.getParent();
        List<Path> all = new ArrayList<>(links.keySet());
        all.addAll(resources);
        for (Path file : all) {
            while (!file.startsWith(base)) {
                base = base.getParent();
            }
        }
        List<String> topics = new ArrayList<>();
        for (Path file : links.keySet()) {
            if (!file.toString().endsWith(".ditamap")) {
                topics.add(rel(base, file));
            }
        }
        Path job = Files.createTempDirectory(Files.createDirectories(basedir.resolve("temp")), "job");
        for (Path file : all) {
            copy(file, job.resolve(rel(base, file)));
        }
        Path mapDir = base.relativize(map.getParent());
        StringBuilder xml = new StringBuilder("<job>\n<property name=\"user.input.file\"><string>")
                .append(rel(base, map)).append("</string></property>\n<property name=\"uplevels\"><string>")
                .append("../".repeat(mapDir.toString().isEmpty() ? 0 : mapDir.getNameCount()))
                .append("</string></property>\n<files>\n");
        for (String topic : topics) {
            xml.append("<file path=\"").append(topic).append("\" format=\"dita\"/>\n");
        }
        Files.writeString(job.resolve(".job.xml"), xml.append("</files>\n</job>\n"));
        log.append("temp: ").append(job).append('\n');
        String name = map.getFileName().toString().replaceAll("\\.[^.]*$", "");
        Files.createDirectories(outputDir);
        if ("yes".equals(props.get("splitpdf"))) {
            for (String topic : topics) {
                write(outputDir.resolve(topic.replaceAll("\\.[^.]*$", "") + ".pdf"), "PDF of " + topic + "\n");
            }
        } else if (transtype.startsWith("pdf") || transtype.equals("epub")) {
            // The file holds only a line of text naming the topics, unlike DITA-OT, whose pdf and
            // epub transtypes produce real PDF and EPUB files.
            write(outputDir.resolve(name + "." + (transtype.equals("epub") ? "epub" : "pdf")),
                    transtype + " of " + rel(base, map) + "\n" + String.join("\n", topics) + "\n");
        } else if (!transtype.equals("dita")) {
            StringBuilder index = new StringBuilder("<html><body><h1>" + name + "</h1>\n");
            for (Map.Entry<Path, Set<Path>> entry : links.entrySet()) {
                if (!entry.getKey().toString().endsWith(".ditamap")) {
                    String page = page(rel(base, entry.getKey()));
                    index.append("<a href=\"").append(page).append("\">").append(page).append("</a>\n");
                    StringBuilder html = new StringBuilder("<html><body><h1>" + entry.getKey().getFileName() + "</h1>\n");
                    for (Path target : entry.getValue()) {
                        String link = page(rel(entry.getKey().getParent(), target));
                        html.append("<a href=\"").append(link).append("\">").append(link).append("</a>\n");
                    }
                    write(outputDir.resolve(page), html.append("</body></html>\n").toString());
                }
            }
            write(outputDir.resolve("index.html"), index.append("</body></html>\n").toString());
            for (Path resource : resources) {
                copy(resource, outputDir.resolve(rel(base, resource)));
            }
        }
        if (props.containsKey("outputLocation")) {
            Files.writeString(Paths.get(props.get("outputLocation")), "dir:" + outputDir.toAbsolutePath().normalize());
        }
        log.append("output: ").append(outputDir).append('\n');
    }

    static boolean isDita(Path file) {
        return file.toString().matches(".*\\.(dita|ditamap|xml)$");
    }

    static String page(String topic) {
        return topic.replaceAll("\\.[^./]*$", "") + ".html";
    }

    static String rel(Path base, Path file) {
        return base.relativize(file).toString().replace(File.separatorChar, '/');
    }

    static Document parse(Path file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without the external DTD, attribute defaults it supplies (such as class) are never
        // applied, whereas DITA-OT resolves the DITA DTDs through its catalog and depends on those
        // defaults.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder().parse(file.toFile());
    }

    static void copy(Path from, Path to) throws Exception {
        Files.createDirectories(to.getParent());
        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
    }

    static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }
}
