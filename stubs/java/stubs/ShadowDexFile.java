// Host stand-in: Robolectric shadow of dalvik.system.DexFile. The JVM has no dex file, so Sugar ORM's
// scan for its domain classes lists the .class files found in the class path's directories instead.
package stubs;

import dalvik.system.DexFile;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.ClassName;

@Implements(DexFile.class)
public class ShadowDexFile {

    @Implementation
    protected static Object openDexFile(String fileName, String outputName, int flags, ClassLoader loader,
            @ClassName("dalvik.system.DexPathList$Element[]") Object elements) {
        // Opens nothing and returns null, unlike Android, which loads the named dex file.
        return null;
    }

    @Implementation
    protected Enumeration<String> entries() throws IOException {
        Set<String> names = new TreeSet<>();
        Enumeration<URL> roots = ClassLoader.getSystemClassLoader().getResources("");
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            // Jar roots are skipped, so classes inside jars are never listed.
            if (!"file".equals(root.getProtocol())) {
                continue;
            }
            Path dir = Paths.get(root.getPath());
            try (Stream<Path> files = Files.walk(dir)) {
                names.addAll(files.map(p -> dir.relativize(p).toString())
                        .filter(p -> p.endsWith(".class"))
                        .map(p -> p.substring(0, p.length() - 6).replace('/', '.'))
                        .collect(Collectors.toList()));
            }
        }
        return Collections.enumeration(names);
    }
}
