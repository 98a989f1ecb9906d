/*
 * Runs listing, copying and clearing on a temporary folder in the order the runner uses them.
 */
package com.CyviRo.modules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileManagerTest {

    @TempDir
    Path dir;

    @Test
    void listsCopiesAndClearsAsTheRunnerUsesThem() throws Exception {
        Path mods = Files.createDirectories(dir.resolve("mods"));
        // The names cover an uppercase suffix, a disabled jar and a non-jar file.
        for (String name : new String[]{"b.jar", "a.jar", "C.JAR", "x.jar.disabled", "readme.txt"}) {
            Files.writeString(mods.resolve(name), name);
        }
        // A folder named like a jar must not be listed.
        Files.createDirectories(mods.resolve("sub.jar"));
        // The case-sensitive name sort puts the uppercase "C.JAR" first.
        assertEquals(List.of(mods.resolve("C.JAR").toString(), mods.resolve("a.jar").toString(), mods.resolve("b.jar").toString()),
            FileManager.processModsFolder(mods.toString()));

        Path required = Files.createDirectories(dir.resolve("required"));
        Path unknown = Files.createDirectories(dir.resolve("unknown"));
        String jar = mods.resolve("a.jar").toString();
        // "other" is not a known result, so the copy goes to the unknown folder and "o" and "u"
        // are never used.
        assertTrue(FileManager.copyModToFolder(jar, "other", required.toString(), "o", "u", unknown.toString()));
        assertTrue(Files.exists(unknown.resolve("a.jar")));
        assertTrue(Files.exists(mods.resolve("a.jar")));

        Path missing = dir.resolve("missing");
        // The existing folder is emptied and the missing one created.
        FileManager.clearClassificationFolders(new String[]{unknown.toString(), missing.toString()});
        assertEquals(0, unknown.toFile().list().length);
        assertTrue(Files.isDirectory(missing));
    }
}
