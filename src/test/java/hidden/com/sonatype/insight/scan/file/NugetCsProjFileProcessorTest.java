/*
 * Checks the project-file processor's SBOM for the sample project with Acme.* excluded, and its
 * null result for empty or non-Project files.
 */
package hidden.com.sonatype.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static hidden.com.sonatype.insight.scan.file.FileVisitorTest.SAMPLE;
import static hidden.com.sonatype.insight.scan.file.FileVisitorTest.purls;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class NugetCsProjFileProcessorTest {

    private final NugetCsProjFileProcessor processor = new FileVisitor(new ScanSession(List.of("Acme.*"))).nugetCsProjFileProcessor;

    @Test
    void sbomListsValidReferencesWithNugetPurls()
    {
        String sbom = processor.process(new TFile(SAMPLE + "/net/app.csproj"));

        assertEquals(List.of("pkg:nuget/Newtonsoft.Json@13.0.1", "pkg:nuget/Serilog@3.1.1",
                "pkg:nuget/System.Data@4.0.0.0", "pkg:nuget/MSXML2@3.0"), purls(sbom));
    }

    @Test
    void emptyFileOrOtherRootGivesNull(@TempDir Path dir) throws IOException
    {
        // Empty text and a root element other than Project both give null instead of throwing.
        assertNull(processor.process(new TFile(Files.writeString(dir.resolve("empty.csproj"), "").toFile())));
        assertNull(processor.process(new TFile(Files.writeString(dir.resolve("other.csproj"), "<string>x</string>").toFile())));
    }
}
