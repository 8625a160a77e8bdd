/*
 * EXAMPLE: does the part of the Android build host (Gradle with the Android Gradle plugin), which can't run here.
 * It reads the configuration and hands the start a folder of compiled classes to transform.
 *
 *   java -cp <jar> examples/Transform.java <config.yaml> <classes dir> <output dir> [android.jar]
 *
 * android.jar is looked up as the host would, in <sdk>/platforms/<compileSdk>/android.jar
 * (or through ANDROID_JAR_PATH); the project root is the current folder.
 */

import com.telsavex.transformer.util.config.Configuration;
import com.telsavex.transformer.util.transforms.FolderTransformInitializer;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Transform {
    public static void main(String[] args) {
        Configuration config = Configuration.Companion.fromYaml(new File(args[0]));
        File classes = new File(args[1]).getAbsoluteFile();
        // The classes folder goes on the runtime classpath too, followed by android.jar when one
        // is given.
        List<File> runtimeClasspath = new ArrayList<>(List.of(classes));
        // The argument names android.jar itself. Its parent, such as platforms/android-16, gives
        // compileSdk by name, and that folder's grandparent is taken as the SDK folder.
        File platform = args.length > 3 ? new File(args[3]).getAbsoluteFile().getParentFile() : null;
        if (platform != null) runtimeClasspath.add(new File(platform, "android.jar"));
        new FolderTransformInitializer(
                config,
                new File("").getAbsoluteFile(),
                runtimeClasspath,
                platform == null ? null : platform.getParentFile().getParentFile(),
                platform == null ? "" : platform.getName(),
                null
        ).transform(classes, new File(args[2]));
    }
}
