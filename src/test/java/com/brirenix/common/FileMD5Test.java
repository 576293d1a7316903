/*
 * Checks that FileMD5 hashes a file's bytes to lowercase hex and returns null for a path that does
 * not exist.
 */
package com.brirenix.common;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class FileMD5Test {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void hashesFileContentAsLowerCaseHex() throws Exception {
        File file = folder.newFile("abc.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("abc".getBytes("UTF-8"));
        out.close();
        // The expected value is the standard MD5 test vector for the ASCII bytes abc.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", FileMD5.getFileMD5String(file.getPath()));
        assertNull(FileMD5.getFileMD5String(new File(folder.getRoot(), "missing").getPath()));
    }
}
