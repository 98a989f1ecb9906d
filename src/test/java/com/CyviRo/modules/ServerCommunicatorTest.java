/*
 * Checks that a failed download keeps the local file and that saving merges new results into it.
 */
package com.CyviRo.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerCommunicatorTest {

    @TempDir
    Path dir;

    @Test
    void unreachableServerKeepsLocalDataAndSaveMergesIntoIt() throws Exception {
        int closedPort;
        // The port is bound and then released, so nothing listens on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Path json = Files.writeString(dir.resolve("mod_environments.json"), "{\"jei\": \"optional\"}");
        ServerCommunicator.downloadModEnvironmentsFromServer("http://127.0.0.1:" + closedPort, json.toString());
        // The file must be byte-for-byte unchanged after the failed download.
        assertEquals("{\"jei\": \"optional\"}", Files.readString(json));

        // saveModEnvironment writes to this static runner path.
        CyviRoRunner.jsonFilePath = json.toString();
        ServerCommunicator.addModEnvironment("create", "required");
        ServerCommunicator.saveModEnvironment();
        JsonObject saved = JsonParser.parseString(Files.readString(json)).getAsJsonObject();
        // The existing key is kept and the new one added.
        assertEquals("optional", saved.get("jei").getAsString());
        assertEquals("required", saved.get("create").getAsString());
    }
}
