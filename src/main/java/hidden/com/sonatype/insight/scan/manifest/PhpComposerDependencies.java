/*
 * Top level of a composer.lock as read here: only its package list.
 */
package hidden.com.sonatype.insight.scan.manifest;

import java.util.List;

public class PhpComposerDependencies {

    public List<PhpComposerPackage> packages;
}
