package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSafetyTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void resolveUpdatePathKeepsServerPathsInsideTheGameFolder() throws Exception {
        File root = tmp.newFolder("game");
        assertEquals(new File(root.getCanonicalFile(), "data/a.img"), FileSafety.resolveUpdatePath(root, "data/a.img"));
        for (String bad : new String[] {"", "/etc/passwd", "a/../../x", "a//b", "a\\b", "c:x", "a\u0000b", "./a"}) {
            assertThrows(bad, SecurityException.class, () -> FileSafety.resolveUpdatePath(root, bad));
        }
    }

    @Test
    public void replaceFileSafelyReplacesWithinOneFolderOnly() throws Exception {
        File dir = tmp.newFolder("d");
        File target = new File(dir, "a.img");
        File source = new File(dir, ".a.img.part");
        Files.write(target.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        Files.write(source.toPath(), "new".getBytes(StandardCharsets.UTF_8));
        assertTrue(FileSafety.replaceFileSafely(source, target));
        assertEquals("new", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
        assertFalse(source.exists());
        assertFalse(new File(dir, ".a.img.kestrel-backup").exists());

        File elsewhere = new File(tmp.newFolder("e"), "b.part");
        Files.write(elsewhere.toPath(), "x".getBytes(StandardCharsets.UTF_8));
        assertFalse(FileSafety.replaceFileSafely(elsewhere, target));
        assertEquals("new", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }
}
