package hidden.com.sonatype.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import hidden.com.sonatype.insight.scan.manifest.NpmDependency;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static hidden.com.sonatype.insight.scan.file.FileVisitorTest.SAMPLE;
import static hidden.com.sonatype.insight.scan.file.FileVisitorTest.purls;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NpmPackageLockProcessorTest {

    private final NpmPackageLockProcessor processor = new FileVisitor(new ScanSession(List.of("@acme/*"))).npmPackageLockProcessor;

    @Test
    void lockfile3GivesBomAndGraphOfPackageJsonDependencies()
    {
        // Lockfile version 3 sample, so the flat packages map is what gets read.
        ManifestProcessResult result = processor.process(new TFile(SAMPLE + "/web/package-lock.json"));

        // The BOM lists components in depth-first, first-seen order and keeps both installed
        // versions of c as separate purls.
        assertEquals(List.of("pkg:npm/a@1.2.0", "pkg:npm/b@1.1.0", "pkg:npm/c@1.5.0", "pkg:npm/c@2.0.1"), purls(result.content));
        assertEquals("pkg:npm/web@1.0.0", result.moduleScanRequest.moduleId);
        Map<String, ModuleScanRequest.Dependency> graph = result.moduleScanRequest.dependencies;
        assertEquals(Set.of("pkg:npm/a@1.2.0", "pkg:npm/b@1.1.0", "pkg:npm/c@1.5.0", "pkg:npm/c@2.0.1"), graph.keySet());
        assertTrue(graph.get("pkg:npm/a@1.2.0").direct);
        assertTrue(graph.get("pkg:npm/c@2.0.1").direct);
        assertFalse(graph.get("pkg:npm/b@1.1.0").direct);
        assertEquals(Set.of("pkg:npm/b@1.1.0", "pkg:npm/c@1.5.0"), graph.get("pkg:npm/a@1.2.0").childIds);
        // the cycle a, b, a ends at b
        assertEquals(Set.of(), graph.get("pkg:npm/b@1.1.0").childIds);
    }

    @Test
    void lockfile1GivesBomAndGraphOfTheNestedTree()
    {
        ManifestProcessResult result = processor.process(new TFile(SAMPLE + "/old/package-lock.json"));

        assertEquals(List.of("pkg:npm/x@1.0.2", "pkg:npm/y@2.3.0", "pkg:npm/y@3.0.0"), purls(result.content));
        assertEquals("pkg:npm/old@0.1.0", result.moduleScanRequest.moduleId);
        Map<String, ModuleScanRequest.Dependency> graph = result.moduleScanRequest.dependencies;
        assertEquals(Set.of("pkg:npm/x@1.0.2", "pkg:npm/y@2.3.0"), graph.keySet());
        assertTrue(graph.get("pkg:npm/x@1.0.2").direct);
        assertEquals(Set.of("pkg:npm/y@2.3.0"), graph.get("pkg:npm/x@1.0.2").childIds);
        assertFalse(graph.get("pkg:npm/y@2.3.0").direct);
    }

    @Test
    void matchesDependencyByRangeElseByEqualText()
    {
        NpmDependency dependency = new NpmDependency("a", "1.2.0");
        // A version matches a semver range it satisfies, so 1.2.0 matches ^1.0.0 but not ^2.0.0;
        // text that is not a range, like github:x/a, matches only identical text.
        assertTrue(NpmManifestFileReader.matchesDependency(dependency, new NpmDependency("a", "^1.0.0")));
        assertFalse(NpmManifestFileReader.matchesDependency(dependency, new NpmDependency("a", "^2.0.0")));
        assertFalse(NpmManifestFileReader.matchesDependency(dependency, new NpmDependency("a", "github:x/a")));
        assertTrue(NpmManifestFileReader.matchesDependency(new NpmDependency("a", "github:x/a"), new NpmDependency("a", "github:x/a")));
    }

    @Test
    void narrowingMatchesSpecifierTextElseRange()
    {
        // With recorded specifiers, a direct entry matches only a specifier with the same text, so
        // ^1.2.0 fails even though 1.2.0 satisfies it; without specifiers the version is tested
        // against the range.
        NpmDependency withSpecifier = new NpmDependency("a", "1.2.0");
        withSpecifier.specifiers.add("^1.0.0");
        assertTrue(NpmManifestFileReader.npmDependencyMatchesDirectDependency(withSpecifier, Map.entry("a", "^1.0.0")));
        assertFalse(NpmManifestFileReader.npmDependencyMatchesDirectDependency(withSpecifier, Map.entry("a", "^1.2.0")));
        assertTrue(NpmManifestFileReader.npmDependencyMatchesDirectDependency(new NpmDependency("a", "1.2.0"), Map.entry("a", "^1.2.0")));
    }

    @Test
    void blankFileGivesNoContent(@TempDir Path dir) throws IOException
    {
        // A whitespace-only lockfile gives neither a BOM nor a graph, rather than an exception.
        ManifestProcessResult result = processor.process(new TFile(Files.writeString(dir.resolve("package-lock.json"), " \n").toFile()));

        assertNull(result.content);
        assertNull(result.moduleScanRequest);
    }
}
