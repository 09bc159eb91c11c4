/*
 * Checks ThingxConvertProvider.countProjectData against ThingxStub, started on a free port over a
 * temporary data folder and wired in through uino.thingx-url. The stub counts the scenes, models
 * and resources it finds as folders, but only for tokens listed in its tokens file. A second test
 * swaps the configured URL to a server that always answers with an error body, and restores it in
 * finally.
 */
package com.dratevel.app.thingx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dratevel.app.conf.UinoConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import thingx.ThingxStub;

@SpringBootTest
class ThingxTest {

    /**
     * Static so the static DynamicPropertySource method can create it. The test then writes its
     * folders and tokens file here.
     */
    private static Path data;

    @Autowired
    private UinoConfig config;

    @DynamicPropertySource
    static void thingxStandIn(DynamicPropertyRegistry registry) throws IOException {
        data = Files.createTempDirectory("thingx");
        int port = ThingxStub.start(0, data).getAddress().getPort();
        registry.add("uino.thingx-url", () -> "http://localhost:" + port);
    }

    @Test
    void countsTheDataOfAListedTokenAndNothingForAnother() throws IOException {
        // 2 scene folders, 3 model folders, and 3 resource folders spread over two subfolders
        // (texture 2, icon 1). The expected resource count of 3 therefore includes every
        // subfolder.
        for (String entry : new String[]{"scenes/a", "scenes/b", "models/m1", "models/m2", "models/m3",
                "resources/texture/t1", "resources/texture/t2", "resources/icon/i1"}) {
            Files.createDirectories(data.resolve(entry));
        }
        // Accepted tokens, one per line. "unlisted" is not among them.
        Files.writeString(data.resolve("tokens"), "other\ngood-token\n");

        ProjectData counted = ThingxConvertProvider.getProvider().countProjectData("good-token");
        assertEquals(2, counted.getSceneCount());
        assertEquals(3, counted.getModelCount());
        assertEquals(3, counted.getResourceCount());

        // A token that is not accepted gives zero counts rather than an exception.
        ProjectData refused = ThingxConvertProvider.getProvider().countProjectData("unlisted");
        assertEquals(0, refused.getSceneCount());
        assertEquals(0, refused.getModelCount());
        assertEquals(0, refused.getResourceCount());
    }

    @Test
    void anErrorBodyWithoutSuccessLeavesTheCountsAtZero() throws IOException {
        // Port 0 on the loopback address picks a free local port. Every path answers 401 with a
        // body that has code and message but no success field.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"code\":401,\"message\":\"token expired\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(401, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String thingxUrl = config.getThingxUrl();
        // Points the shared config bean at this server, so the provider's next call goes here.
        config.setThingxUrl("http://localhost:" + server.getAddress().getPort());
        try {
            // The error body must not throw. All three counts stay 0.
            ProjectData counted = ThingxConvertProvider.getProvider().countProjectData("good-token");
            assertEquals(0, counted.getSceneCount());
            assertEquals(0, counted.getModelCount());
            assertEquals(0, counted.getResourceCount());
        } finally {
            config.setThingxUrl(thingxUrl);
            server.stop(0);
        }
    }
}
