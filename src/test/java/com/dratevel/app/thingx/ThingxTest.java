package com.dratevel.app.thingx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import thingx.ThingxStub;

@SpringBootTest
class ThingxTest {

    private static Path data;

    @DynamicPropertySource
    static void thingxStandIn(DynamicPropertyRegistry registry) throws IOException {
        data = Files.createTempDirectory("thingx");
        int port = ThingxStub.start(0, data).getAddress().getPort();
        registry.add("uino.thingx-url", () -> "http://localhost:" + port);
    }

    @Test
    void countsTheDataOfAListedTokenAndNothingForAnother() throws IOException {
        for (String entry : new String[]{"scenes/a", "scenes/b", "models/m1", "models/m2", "models/m3",
                "resources/texture/t1", "resources/texture/t2", "resources/icon/i1"}) {
            Files.createDirectories(data.resolve(entry));
        }
        Files.writeString(data.resolve("tokens"), "other\ngood-token\n");

        ProjectData counted = ThingxConvertProvider.getProvider().countProjectData("good-token");
        assertEquals(2, counted.getSceneCount());
        assertEquals(3, counted.getModelCount());
        assertEquals(3, counted.getResourceCount());

        ProjectData refused = ThingxConvertProvider.getProvider().countProjectData("unlisted");
        assertEquals(0, refused.getSceneCount());
        assertEquals(0, refused.getModelCount());
        assertEquals(0, refused.getResourceCount());
    }
}
