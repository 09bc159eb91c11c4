/*
 * Runs the external model convertor, found through UinoConfig's modeConvertorUrl, on a small OBJ
 * box written to a temporary folder. The tests check the info, the refusal of a non-model file, a
 * gltf conversion and the tool's error message for an unknown format. The last test swaps in a
 * shell script for the tool. It changes the shared config bean and restores it in finally, so
 * later tests in the same cached context see the real tool path again.
 */
package com.dratevel.app.modelconvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dratevel.app.conf.UinoConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest
class ModelConvertTest {

    /** A 2 x 3 x 4 box of six quads. */
    private static final String BOX = "v 0 0 0\nv 2 0 0\nv 2 3 0\nv 0 3 0\nv 0 0 4\nv 2 0 4\nv 2 3 4\nv 0 3 4\n"
            + "f 1 2 3 4\nf 5 6 7 8\nf 1 2 6 5\nf 2 3 7 6\nf 3 4 8 7\nf 4 1 5 8\n";

    @TempDir
    Path dir;

    @Autowired
    private UinoConfig config;

    @Test
    void readsTheInfoOfAModel() throws IOException {
        Path box = Files.writeString(dir.resolve("box.obj"), BOX);

        ModelInfo info = ModelConvertProvider.getProvider().getModelInfo(box.toString());
        // Six quads split into two triangles each give 12 faces. solidMsg is the box's x,y,z
        // extents, "2,3,4".
        assertEquals(12, info.getFaces());
        assertEquals(8, info.getVertices());
        assertEquals("2,3,4", info.getSolidMsg());
    }

    @Test
    void refusesAFileThatIsNoModel() throws IOException {
        Path text = Files.writeString(dir.resolve("notes.txt"), "no model here\n");

        assertThrows(RuntimeException.class, () -> ModelConvertProvider.getProvider().getModelInfo(text.toString()));
    }

    @Test
    void convertsToGltfAndThrowsTheToolMessageForAnUnknownFormat() throws Exception {
        Path box = Files.writeString(dir.resolve("box.obj"), BOX);
        Path target = dir.resolve("out");

        // "0" is the success code. The output file is named after the input (box.gltf), and the
        // log path target/convertor.log comes back as convertLog.
        ModelConvertResult result = ModelConvertProvider.getProvider().convertModel(box.toString(), target.toString(), "gltf", "5000");
        assertEquals("0", result.getConvertCode());
        assertTrue(Files.exists(target.resolve("box.gltf")));
        assertEquals(target.resolve("convertor.log").toString(), result.getConvertLog());

        RuntimeException e = assertThrows(RuntimeException.class, () -> ModelConvertProvider.getProvider()
                .convertModel(box.toString(), target.toString(), "nosuch", "5000"));
        // An unknown format makes the call throw, and the exception message includes the tool's
        // own error text.
        assertTrue(e.getMessage().contains("unknown output format: nosuch"), e.getMessage());
    }

    @Test
    void aToolThatPrintsMoreThanAPipeHoldsDoesNotHang() throws IOException {
        // The script must sit at <url>/linux/convertor because the config URL is set below to the
        // folder two levels up.
        Path tool = dir.resolve("tool").resolve("linux").resolve("convertor");
        Files.createDirectories(tool.getParent());
        // The script writes about 140 KB to stdout and far more to stderr before the final "faces:
        // 1" line. That is more than a pipe buffer holds, so the call finishes only if the
        // provider drains both streams while it waits. PATH is set so that seq is found.
        Files.writeString(tool, "#!/bin/bash\nPATH=/usr/bin:/bin\n"
                + "seq -f 'progress line %g of a tool that reports every step it takes' 2000\n"
                + "seq -f 'warning %g' 20000 >&2\necho 'faces: 1'\n");
        assertTrue(tool.toFile().setExecutable(true));
        Path box = Files.writeString(dir.resolve("box.obj"), BOX);
        String convertorUrl = config.getModeConvertorUrl();
        // UinoConfig is the same bean the provider reads, so this change redirects the provider to
        // the script until the finally block restores it.
        config.setModeConvertorUrl(tool.getParent().getParent().toString());
        try {
            // The preemptive timeout runs the body on another thread and abandons it after 30 s. A
            // blocked tool then fails the test instead of hanging the build.
            assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
                // The face count is parsed from the script's final "faces: 1" line.
                assertEquals(1, ModelConvertProvider.getProvider().getModelInfo(box.toString()).getFaces());
                assertEquals("0", ModelConvertProvider.getProvider()
                        .convertModel(box.toString(), dir.resolve("out").toString(), "gltf", "5000").getConvertCode());
            });
        } finally {
            config.setModeConvertorUrl(convertorUrl);
        }
    }
}
