/*
 * Runs main on the sample tree with one exclude pattern for each ecosystem and checks the printed
 * output.
 */
package hidden.com.sonatype.insight.scan.file;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileVisitorTest {

    /**
     * The path is relative, so the tests must run with the project folder as the working
     * directory.
     */
    static final String SAMPLE = "src/test/resources/sample";

    static List<String> purls(String bom)
    {
        // The lazy .*? stops at the first closing tag, so each purl's text comes out separately,
        // in document order.
        Matcher matcher = Pattern.compile("<purl>(.*?)</purl>").matcher(bom);
        return matcher.results().map(result -> result.group(1)).collect(Collectors.toList());
    }

    @Test
    void mainPrintsEachManifestWithoutExcludedNames()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main prints to System.out, so the output is captured here, and the original stream is
        // restored in finally even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            FileVisitor.main(new String[] {SAMPLE, "@acme/*", "Acme.*", "acme/*"});
        }
        finally {
            System.setOut(out);
        }
        String output = printed.toString();
        for (String expected : List.of("pkg:npm/a@1.2.0", "module pkg:npm/web@1.0.0", "pkg:npm/x@1.0.2",
                "pkg:nuget/Newtonsoft.Json@13.0.1", "\"name\":\"psr/log\"")) {
            assertTrue(output.contains(expected), expected);
        }
        // No text containing "secret", in any letter case, may reach the output.
        assertFalse(output.toLowerCase().contains("secret"), output);
    }
}
