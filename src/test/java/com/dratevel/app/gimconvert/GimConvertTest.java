/*
 * Exercises GimConvertProvider against GimConvertorStub. The stub is started on a free port in a
 * temporary folder before the Spring context is built, and uino.gim-convertor-url points at it.
 * Each test builds a small GIM zip with gim(), runs convertTjs or converModelsByType, then opens
 * the resulting archives. checkTjs verifies the fixed structure, and the tests inspect the
 * returned placements.
 */
package com.dratevel.app.gimconvert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import gimconvert.GimConvertorStub;

@SpringBootTest
class GimConvertTest {

    /**
     * This CLSID is 34 characters. The tests expect it cut to its first 30,
     * "0123456789abcdefghij0123456789".
     */
    private static final String LONG_CLSID = "0123456789abcdefghij0123456789-cut";

    /**
     * Static because the DynamicPropertySource method is static and runs before any test instance
     * exists. The first test reads the exported result/<taskId>.zip from this folder.
     */
    private static Path serviceFolder;

    @TempDir
    Path dir;

    @DynamicPropertySource
    static void gimConvertorStandIn(DynamicPropertyRegistry registry) throws IOException {
        serviceFolder = Files.createTempDirectory("gimconvertor");
        // Port 0 lets the system pick a free port, and the real one is read back from the server
        // address.
        int port = GimConvertorStub.start(0, serviceFolder).getAddress().getPort();
        registry.add("uino.gim-convertor-url", () -> "http://localhost:" + port);
    }

    /**
     * Builds one glTF node whose extras hold the mod flag, id, name, transform strings and
     * userData.CLSID. The transform strings are what the converter must turn into number arrays.
     */
    private static String node(String name, String mod, String id, String clsid) {
        return "{\"name\":\"" + name + "\",\"extras\":{\"mod\":\"" + mod + "\",\"id\":\"" + id + "\",\"name\":\"N-" + id
                + "\",\"rotation\":\"0 0 0.7071 0.7071\",\"position\":\"1 2 3\",\"scale\":\"2 2 2\","
                + "\"userData\":{\"CLSID\":\"" + clsid + "\"}}}";
    }

    /** A GIM zip: folders model, model, ... each holding an index.gltf with the nodes that follow. */
    private File gim(String... modelsAndNodes) throws IOException {
        File gim = dir.resolve("site.gim").toFile();
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(gim.toPath()))) {
            // Arguments come in pairs: an even index is a model folder and the next one its
            // comma-joined node JSON. An odd count would run past the end of the array.
            for (int i = 0; i < modelsAndNodes.length; i += 2) {
                out.putNextEntry(new ZipEntry(modelsAndNodes[i] + "/index.gltf"));
                out.write(("{\"nodes\":[" + modelsAndNodes[i + 1] + "]}").getBytes(StandardCharsets.UTF_8));
            }
        }
        return gim;
    }

    private static JSONObject json(File zip, String entry) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            ZipEntry found = file.getEntry(entry);
            // Checked before reading so that a missing entry fails with the entry name instead of
            // a NullPointerException.
            assertTrue(found != null, entry + " in " + zip);
            return JSONUtil.parseObj(new String(file.getInputStream(found).readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** scene.json, index.json, tree.json and each model's index.json of a .tjs archive. */
    private static JSONArray checkTjs(File tjs, String... modelIds) throws IOException {
        assertEquals("5.0.7", json(tjs, "index.json").getStr("version"));
        // tree.json has one child per model, as do scene.json's models list and the
        // CustomModel/<id>/index.json entries.
        assertEquals(modelIds.length, json(tjs, "tree.json").getJSONArray("children").size());
        for (String id : modelIds) {
            assertEquals("[\"index.gltf\"]", json(tjs, "CustomModel/" + id + "/index.json").getJSONArray("gltfFiles").toString());
        }
        JSONObject scene = json(tjs, "scene.json");
        assertEquals(modelIds.length, scene.getJSONArray("models").size());
        return scene.getJSONObject("outdoors").getJSONArray("placements");
    }

    @Test
    void convertsAGimFileToTjsAndTheExportToTjsAgain() throws IOException {
        File gim = gim("hall", node("n1", "true", "h-1", "建筑") + "," + node("n2", "true", "h-2", "x"),
                "pump", node("n3", "true", "p-1", LONG_CLSID));

        // With option "0" only h-1 and p-1 may be placed, the first marked node of each model. The
        // loop below would fail on h-2, whose CLSID "x" matches neither expectation.
        GimConvertResult result = GimConvertProvider.getProvider().convertTjs(gim, "0", "L1", null);
        assertEquals("campus.tjs", result.getFile().getName());
        JSONArray placements = checkTjs(result.getFile(), "hall", "pump");
        assertEquals(2, placements.size());
        for (Object o : placements) {
            JSONObject placement = (JSONObject) o;
            // The space-separated strings from the node extras must come out as JSON number
            // arrays.
            assertEquals("[0,0,0.7071,0.7071]", placement.getJSONArray("rotation").toString());
            assertEquals("[1,2,3]", placement.getJSONArray("position").toString());
            assertEquals("[2,2,2]", placement.getJSONArray("scale").toString());
            String clsid = placement.getJSONObject("properties").getStr("CLSID");
            // "建筑" gains the suffix "结构", and the long CLSID is cut to 30 characters.
            assertEquals(placement.getStr("id").equals("h-1") ? "建筑结构" : LONG_CLSID.substring(0, 30), clsid);
        }

        // GimConvertorStub writes each export to result/<taskId>.zip under its folder. Here that
        // file is fed back through creatTjs.
        File exported = serviceFolder.resolve("result").resolve(result.getTaskId() + ".zip").toFile();
        File tjs = GimConvertProvider.getTestProvider().creatTjs(result.getProjectId(), exported.getPath(), "0");
        // The test provider names its output campus-<taskId>.tjs, unlike convertTjs, which gives
        // campus.tjs.
        assertEquals("campus-" + result.getTaskId() + ".tjs", tjs.getName());
        assertEquals(2, checkTjs(tjs, "hall", "pump").size());

        RuntimeException e = assertThrows(RuntimeException.class,
                () -> GimConvertProvider.getTestProvider().creatTjs(result.getProjectId(), dir.resolve("none.zip").toString(), "0"));
        assertEquals("文件不存在", e.getMessage());

        // A text file with a .zip name must make both creatTjs and unZip throw.
        File broken = Files.writeString(dir.resolve("broken.zip"), "not a zip").toFile();
        assertThrows(RuntimeException.class,
                () -> GimConvertProvider.getTestProvider().creatTjs(result.getProjectId(), broken.getPath(), "0"));
        assertThrows(RuntimeException.class,
                () -> GimConvertProvider.getProvider().unZip(broken, dir.resolve("unzipped").toString(), result.getTaskId()));
    }

    @Test
    void optionOnePlacesEveryMarkedNodeOfTheFirstModel() throws IOException {
        // hall holds n1 (marked), n2 (mod false), n3 (marked) and "bare", which has no extras.
        // Only n1 and n3 may be placed, and in that order.
        File gim = gim("hall", node("n1", "true", "h-1", "楼层") + "," + node("n2", "false", "h-2", "x")
                + "," + node("n3", "true", "h-3", "房间") + ",{\"name\":\"bare\"}");

        JSONArray placements = checkTjs(GimConvertProvider.getProvider().convertTjs(gim, "1", null, null).getFile(), "hall");
        assertEquals(2, placements.size());
        assertEquals("n1", placements.getJSONObject(0).getStr("node"));
        assertEquals("楼层结构", placements.getJSONObject(0).getJSONObject("properties").getStr("CLSID"));
        assertEquals("n3", placements.getJSONObject(1).getStr("node"));
        assertEquals("房间结构", placements.getJSONObject(1).getJSONObject("properties").getStr("CLSID"));
    }

    @Test
    void convertsModelsByTypeIntoTheProjectFolder() throws IOException {
        File gim = gim("hall", node("n1", "true", "h-1", "x"));

        // Each pass uploads the same GIM again, so each type gets its own task and project.
        for (String type : new String[]{"gltf", "fbx"}) {
            GimConvertResult result = GimConvertProvider.getProvider().converModelsByType(gim, "0", null, null, type);
            // The output lands next to the GIM file in a folder named after projectId. Its
            // CustomModel.zip holds <taskId>/hall/index.gltf.
            File zip = dir.resolve(result.getProjectId()).resolve("CustomModel.zip").toFile();
            try (ZipFile file = new ZipFile(zip)) {
                assertTrue(file.getEntry(result.getTaskId() + "/hall/index.gltf") != null, type);
            }
        }
    }

    @Test
    void aFileThatIsNoGimThrowsTheServiceMessage() throws IOException {
        File bad = Files.writeString(dir.resolve("bad.gim"), "not a zip").toFile();

        RuntimeException e = assertThrows(RuntimeException.class,
                () -> GimConvertProvider.getProvider().convertTjs(bad, "0", null, null));
        // The service sets the task message to "not a GIM file: bad.gim (...)", and the provider
        // throws it as the exception message.
        assertTrue(e.getMessage().startsWith("not a GIM file: bad.gim"), e.getMessage());
    }
}
