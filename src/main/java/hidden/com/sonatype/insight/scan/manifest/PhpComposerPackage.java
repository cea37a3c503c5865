/*
 * One locked Composer package, kept as only its name and version.
 */
package hidden.com.sonatype.insight.scan.manifest;

public class PhpComposerPackage {

    public String name;

    public String version;
}
