package hidden.com.sonatype.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static hidden.com.sonatype.insight.scan.file.FileVisitorTest.SAMPLE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PhpComposerProcessorTest {

    private final PhpComposerProcessor processor = new FileVisitor(new ScanSession(List.of("acme/*"))).phpComposerProcessor;

    @Test
    void keepsNameAndVersionOfIncludedPackages()
    {
        // Packages keep their file order and lose every other field, and no acme package survives
        // the exclusion.
        assertEquals("{\"packages\":[{\"name\":\"monolog/monolog\",\"version\":\"2.9.1\"},{\"name\":\"psr/log\",\"version\":\"3.0.0\"}]}",
                processor.process(new TFile(SAMPLE + "/php/composer.lock")));
    }

    @Test
    void fileWithoutPackagesGivesOutputWithoutThem(@TempDir Path dir) throws IOException
    {
        // A valid object without packages gives {}, while whitespace-only text gives null, which
        // the visitor then prints nothing for.
        assertEquals("{}", processor.process(new TFile(Files.writeString(dir.resolve("composer.lock"), "{\"content-hash\": \"abc\"}").toFile())));
        assertNull(processor.process(new TFile(Files.writeString(dir.resolve("empty.lock"), " \n").toFile())));
    }
}
