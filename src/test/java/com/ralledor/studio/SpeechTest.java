package com.ralledor.studio;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric's class loader, like the other tests': a JVM loads the library into one loader only.
@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    @Test
    public void openGivesZeroForAFileThatIsNotAModel() throws Exception {
        File junk = File.createTempFile("not-a-model", ".bin");
        try {
            Files.write(junk.toPath(), "<html>404 Not Found</html>".getBytes(StandardCharsets.UTF_8));
            assertEquals(0, Speech.open(junk.getPath()));
        } finally {
            junk.delete();
        }
    }
}
