/*
 * Output of one manifest: printable text and a module graph, either possibly null.
 */
package hidden.com.sonatype.insight.scan.file;

public class ManifestProcessResult {

    String content;

    ModuleScanRequest moduleScanRequest;
}
