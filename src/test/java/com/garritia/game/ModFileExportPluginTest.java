/*
 * Checks ModFileExport.writeRvmod end to end. The file name is trimmed and made safe, and it gets
 * an .rvmod suffix unless it already ends in one in any letter case. The content is written as
 * UTF-8 to an rvmods folder under the app's external files, and the answer reports the name,
 * absolute path and byte count. Empty content, and an ordinary file sitting where the folder
 * should be, are both rejected.
 */
package com.garritia.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ModFileExportPluginTest {
    private GameApp app;

    @After
    public void close() {
        app.close();
    }

    @Test
    public void writeRvmodWritesTheSanitisedFileUnderExternalFiles() throws Exception {
        app = GameApp.launch();

        // '  ../my:mod ' comes back as '_my_mod.rvmod'; 'mod é' counts 6 bytes because é takes two
        // in UTF-8.
        JSONObject saved = app.resolved("ModFileExport", "writeRvmod", "{fileName: '  ../my:mod ', content: 'mod é'}");
        File expected = new File(new File(app.activity.getExternalFilesDir(null), "rvmods"), "_my_mod.rvmod");
        assertTrue(saved.getBoolean("saved"));
        assertEquals("_my_mod.rvmod", saved.getString("fileName"));
        assertEquals(expected.getAbsolutePath(), saved.getString("path"));
        assertEquals(6, saved.getInt("bytes"));
        assertEquals("mod é", new String(Files.readAllBytes(expected.toPath()), StandardCharsets.UTF_8));

        // A name that already ends in .rvmod keeps it; a missing name falls back to the default.
        assertEquals("Level.RVMOD", app.resolved("ModFileExport", "writeRvmod", "{fileName: 'Level.RVMOD', content: 'x'}").getString("fileName"));
        assertEquals("mod_export.rvmod", app.resolved("ModFileExport", "writeRvmod", "{content: 'x'}").getString("fileName"));
    }

    @Test
    public void writeRvmodRejectsEmptyContentAndAFileInPlaceOfTheFolder() throws Exception {
        app = GameApp.launch();

        assertEquals("content is required", app.rejected("ModFileExport", "writeRvmod", "{fileName: 'a', content: ''}"));
        File folder = new File(app.activity.getExternalFilesDir(null), "rvmods");
        // The parent of rvmods may not exist yet, so it is either created or must already be a
        // directory.
        assertTrue(folder.getParentFile().mkdirs() || folder.getParentFile().isDirectory());
        assertTrue(folder.createNewFile());
        assertEquals("rvmod export path is not a directory", app.rejected("ModFileExport", "writeRvmod", "{content: 'x'}"));
        // The rejection leaves the blocking file as it is; no folder is made in its place.
        assertFalse(folder.isDirectory());
    }
}
