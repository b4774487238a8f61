/*
 * Rewrites each class in a jar so that references to the old support-library widget and annotation
 * packages use the androidx packages, then writes the result back over the same jar. Entries are
 * read one by one into a new jar held in memory; class entries pass through an ASM ClassRemapper,
 * and other entries are copied unchanged.
 */
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

/**
 * Moves a pre-AndroidX library jar to the androidx names, in place: usage {@code java Jetify.java classes.jar}.
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Path jar = Path.of(args[0]);
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // Plain substring replacement on internal names, so a name holding either prefix
                // anywhere is rewritten and all other names come back unchanged.
                return name.replace("android/support/v7/widget/", "androidx/appcompat/widget/")
                        .replace("android/support/annotation/", "androidx/annotation/");
            }
        };
        // The new jar is kept in memory and written only after the input is closed, because it
        // overwrites the file being read.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (JarInputStream in = new JarInputStream(Files.newInputStream(jar));
             JarOutputStream jarOut = new JarOutputStream(out)) {
            for (JarEntry entry; (entry = in.getNextJarEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                if (entry.getName().endsWith(".class")) {
                    // Flag 0 recomputes no frames or stack sizes, since renaming alone leaves the
                    // existing ones valid.
                    ClassWriter writer = new ClassWriter(0);
                    new ClassReader(bytes).accept(new ClassRemapper(writer, remapper), 0);
                    bytes = writer.toByteArray();
                }
                jarOut.putNextEntry(new JarEntry(entry.getName()));
                jarOut.write(bytes);
            }
        }
        Files.write(jar, out.toByteArray());
    }
}
