package hidden.com.sonatype.insight.scan.manifest;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One package of an npm file: the ranges it was asked for by, the ranges it requires and the
 * packages it depends on.
 */
public class NpmDependency {

    public final String packageId;

    public final String version;

    public final Set<String> specifiers = new LinkedHashSet<>();

    public final Map<String, String> requires = new LinkedHashMap<>();

    public final Set<NpmDependency> dependencies = new LinkedHashSet<>();

    public NpmDependency(String packageId, String version)
    {
        this.packageId = packageId;
        this.version = version;
    }
}
