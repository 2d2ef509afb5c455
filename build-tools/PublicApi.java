// Run as a single-file source program: java -cp <asm jar> PublicApi.java android-all.jar outDir
// Robolectric's android-all jar holds the whole framework, hidden members included, where the SDK's
// android.jar that apps compile against shows only the public API. A hidden member can clash with an
// app's own (ContextWrapper.getUser() returns UserHandle; the app's Application has getUser() returning
// its user model), so javac is given copies of those classes without the hidden member, ahead of
// android-all on the class path. Tests still run on the untouched android-all.
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Rewrites only the classes named in HIDDEN. Each is read from the jar given as the first
 * argument, passed through ASM with the listed methods dropped, and written under the folder given
 * as the second argument.
 */
public class PublicApi {
    // class -> hidden members (name + descriptor) that javac must not see
    static final Map<String, Set<String>> HIDDEN = Map.of(
            "android/content/Context", Set.of("getUser()Landroid/os/UserHandle;"),
            "android/content/ContextWrapper", Set.of("getUser()Landroid/os/UserHandle;"));

    public static void main(String[] args) throws Exception {
        try (ZipFile jar = new ZipFile(args[0])) {
            for (Map.Entry<String, Set<String>> e : HIDDEN.entrySet()) {
                byte[] in;
                try (InputStream s = jar.getInputStream(jar.getEntry(e.getKey() + ".class"))) { in = s.readAllBytes(); }
                // With flag 0 no frames or stack sizes are recomputed. The kept methods pass
                // through unchanged, so the values they already record stay valid.
                ClassWriter w = new ClassWriter(0);
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9, w) {
                    @Override
                    public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] ex) {
                        // Returning null drops the method from the output. The match key is the
                        // name followed by the descriptor, e.g. getUser with
                        // ()Landroid/os/UserHandle;, so an overload with another descriptor is
                        // kept.
                        return e.getValue().contains(name + desc) ? null : super.visitMethod(access, name, desc, sig, ex);
                    }
                }, 0);
                // The path follows the internal name, e.g. outDir/android/content/Context.class,
                // which is the package layout javac expects on a class path.
                Path out = Path.of(args[1], e.getKey() + ".class");
                Files.createDirectories(out.getParent());
                Files.write(out, w.toByteArray());
            }
        }
    }
}
