/*
 * Collects a module's identity and its dependency graph, keyed by dependency id in insertion
 * order, and prints them through toString. Repeated addDependency calls for one id merge into a
 * single entry.
 */
package hidden.com.sonatype.insight.scan.file;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A module and its dependency graph, kept by id.
 */
public class ModuleScanRequest {

    final ScanSession scanSession;

    File basedir;

    String moduleId;

    String format;

    File file;

    final Map<String, Dependency> dependencies = new LinkedHashMap<>();

    public ModuleScanRequest(ScanSession scanSession)
    {
        this.scanSession = scanSession;
    }

    public void setBasedir(File basedir)
    {
        this.basedir = basedir;
    }

    public void setModule(String id, String format, File file)
    {
        this.moduleId = id;
        this.format = format;
        this.file = file;
    }

    public void addDependency(String id, boolean direct, List<String> childIds)
    {
        Dependency dependency = dependencies.computeIfAbsent(id, Dependency::new);
        // OR-ing keeps an id direct once any call marks it so, whatever order the calls come in.
        dependency.direct |= direct;
        // The set drops repeats and keeps first-seen order: adding [b, c] and then [c, d] gives
        // [b, c, d].
        dependency.childIds.addAll(childIds);
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder("module ").append(moduleId);
        for (Dependency dependency : dependencies.values()) {
            builder.append('\n').append(dependency.id)
                    .append(dependency.direct ? " direct " : " transitive ")
                    .append(dependency.childIds);
        }
        return builder.toString();
    }

    static class Dependency {

        final String id;

        boolean direct;

        final Set<String> childIds = new LinkedHashSet<>();

        Dependency(String id)
        {
            this.id = id;
        }
    }
}
