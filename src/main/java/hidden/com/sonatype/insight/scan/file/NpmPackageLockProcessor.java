/*
 * Turns an npm lock file into a CycloneDX BOM string and a module scan request describing a
 * dependency graph. process reads the file through NpmManifestFileReader, removes cyclic entries
 * and excluded package names, serializes the result, and then derives the graph. Each top-level
 * dependency that matches package.json becomes a direct node. Its children are added recursively
 * from its requires map, resolved up the chain of ancestors, or otherwise from its nested
 * dependencies. A chain list carries the current path, so a package that repeats on its own path
 * is cut off with a childless copy. Nodes whose package URL cannot be built are skipped along with
 * their subtrees.
 */
package hidden.com.sonatype.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;

import de.schlichtherle.truezip.file.TFile;

import hidden.com.sonatype.insight.scan.manifest.NpmDependencies;
import hidden.com.sonatype.insight.scan.manifest.NpmDependency;
import hidden.com.sonatype.insight.scan.model.ItemContentType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class NpmPackageLockProcessor {

    private final FileVisitor fileVisitor;

    private final NpmManifestFileReader npmManifestFileReader;

    private final Logger log;

    private final NpmDependencies.NpmDependenciesCyloneDxBomSerializer serializer;

    public NpmPackageLockProcessor(FileVisitor fileVisitor, NpmManifestFileReader npmManifestFileReader)
    {
        this.fileVisitor = fileVisitor;
        // The logger is shared with the file visitor, so messages land in the same log as the rest
        // of the scan.
        this.log = fileVisitor.log;
        this.npmManifestFileReader = npmManifestFileReader;
        this.serializer = new NpmDependencies.NpmDependenciesCyloneDxBomSerializer();
    }

    public ManifestProcessResult process(TFile resource)
    {
        log.debug("Processing npm file: {}", resource.getAbsolutePath());

        ManifestProcessResult result = new ManifestProcessResult();

        NpmDependencies npmDependencies = npmManifestFileReader.read(resource);

        // A null read, a missing set or an empty set returns the result with neither content nor
        // moduleScanRequest assigned.
        if (npmDependencies != null && npmDependencies.dependencies != null && !npmDependencies.dependencies.isEmpty()) {

            // Both filters change npmDependencies in place before serialization, so the BOM and
            // the graph are built from the same reduced set.
            NpmDependencies.filterCylicDependencies(npmDependencies);
            filterSensitiveContent(npmDependencies.dependencies);

            result.content = serializer.serialize(npmDependencies);
            result.moduleScanRequest = deriveDependencyGraph(npmDependencies, resource);
        }

        return result;
    }

    private ModuleScanRequest deriveDependencyGraph(NpmDependencies npmDependencies, TFile resource)
    {
        ModuleScanRequest scanRequest = new ModuleScanRequest(fileVisitor.getScanSession());
        scanRequest.setBasedir(resource.getParentFile());

        JavascriptScannerResult packageJsonContents = new JavascriptPackageJsonProcessor().readPackageJsonGivenSibling(
                resource);
        Map<String, String> directDependencies = NpmManifestFileReader.getDirectDependencies(packageJsonContents);
        // Without a project name and version, or without declared direct dependencies in
        // package.json, no graph is built; returning null leaves the result with BOM content only.
        if (StringUtils.isAnyBlank(npmDependencies.name, npmDependencies.version) || directDependencies.isEmpty()) {
            return null;
        }

        String purl = getPurl(npmDependencies.name, npmDependencies.version);

        scanRequest.setModule(purl, ItemContentType.NPM_FILE.format, resource);

        addDependencies(scanRequest, directDependencies, npmDependencies);

        return scanRequest;
    }

    private void addDependencies(
            ModuleScanRequest scanRequest,
            Map<String, String> directDependencies,
            NpmDependencies npmDependencies)
    {
        // Direct dependencies are selected with the same matching rule the reader uses for
        // filtering; they are collected into a plain set, so the order in which they are added is
        // not fixed.
        Set<NpmDependency> npmDirectDependencies = npmDependencies.dependencies.stream()
                .filter(npmDependency -> directDependencies.entrySet()
                        .stream()
                        .anyMatch((directDependency) -> NpmManifestFileReader.npmDependencyMatchesDirectDependency(
                                npmDependency,
                                directDependency)))
                .collect(Collectors.toSet());

        // The root holds every top-level dependency, so getTransitiveDependency can fall back to
        // the top level after searching the nested ones.
        NpmDependency root = new NpmDependency(npmDependencies.name, npmDependencies.version);
        root.dependencies.addAll(npmDependencies.dependencies);
        for (NpmDependency dependency : npmDirectDependencies) {
            String id = getPurl(dependency.packageId, dependency.version);
            // If a package URL cannot be built, the direct dependency and its whole subtree are
            // left out.
            if (id == null) {
                continue;
            }

            // The chain starts as [root, dependency] and grows by one per level; it is both the
            // ancestor path used for resolution and the path checked for repeats.
            List<NpmDependency> dependencyChain = new ArrayList<>();
            dependencyChain.add(root);
            dependencyChain.add(dependency);

            List<String> childIds = addChildDependencies(scanRequest, dependencyChain);

            scanRequest.addDependency(id, true, childIds);
        }
    }

    /**
     * Expands the last element of the chain, records each child as a non-direct node, and returns
     * the child URLs for the caller to attach to its own node.
     */
    private List<String> addChildDependencies(ModuleScanRequest scanRequest, List<NpmDependency> dependencyChain)
    {
        NpmDependency dependency = dependencyChain.get(dependencyChain.size() - 1);

        List<String> childIds = new ArrayList<>();

        // A package that lists requires (name to range) has each one resolved against the
        // ancestors; a package without requires uses its nested dependencies entries directly.
        if (!dependency.requires.isEmpty()) {
            for (Map.Entry<String, String> dep : dependency.requires.entrySet()) {
                NpmDependency transitive =
                        getTransitiveDependency(dependencyChain, new NpmDependency(dep.getKey(), dep.getValue()));
                // A requirement that no ancestor's dependencies satisfy is skipped silently.
                if (transitive != null) {
                    // If the same id and version is already on the path, a copy holding only id,
                    // version and specifiers is used, so a → b → a records a second a node without
                    // walking into it again.
                    if (containsDependency(dependencyChain, transitive)) {
                        transitive = copyWithoutChildren(transitive);
                    }
                    // Each child gets its own copy of the chain, so siblings never see one
                    // another's entries.
                    List<NpmDependency> childDependencyChain = new ArrayList<>(dependencyChain);
                    childDependencyChain.add(transitive);
                    addChildDependencyToModuleScanRequest(scanRequest, childDependencyChain, childIds, transitive);
                }
            }
        }
        else {
            dependency.dependencies.forEach(d -> {
                NpmDependency transitive = d;
                if (containsDependency(dependencyChain, d)) {
                    transitive = copyWithoutChildren(transitive);
                }
                List<NpmDependency> childDependencyChain = new ArrayList<>(dependencyChain);
                childDependencyChain.add(transitive);
                addChildDependencyToModuleScanRequest(scanRequest, childDependencyChain, childIds, transitive);
            });
        }

        return childIds;
    }

    private boolean containsDependency(List<NpmDependency> dependencies, NpmDependency dependency)
    {
        // Matches on both id and version, so two versions of one package on a path do not count as
        // a repeat.
        return dependencies.stream()
                .anyMatch(n -> n.packageId.equals(dependency.packageId) && n.version.equals(dependency.version));
    }

    private NpmDependency copyWithoutChildren(NpmDependency npmDependency)
    {
        NpmDependency copy = new NpmDependency(npmDependency.packageId, npmDependency.version);
        copy.specifiers.addAll(npmDependency.specifiers);
        return copy;
    }

    private void addChildDependencyToModuleScanRequest(ModuleScanRequest scanRequest,
                                                       List<NpmDependency> dependencyChain,
                                                       List<String> siblingIds,
                                                       NpmDependency dependency)
    {
        String id = getPurl(dependency.packageId, dependency.version);
        if (id != null) {
            // The id is added to the parent's list before recursion; the node is then registered
            // as non-direct with its own children.
            siblingIds.add(id);
            List<String> childIds = addChildDependencies(scanRequest, dependencyChain);

            scanRequest.addDependency(id, false, childIds);
        }
    }

    /**
     * Searching from the end means the nearest nested copy wins over a top-level one; for chain
     * [root, a, b] requiring c@^2, b's dependencies are checked first, then a's, then root's.
     */
    private NpmDependency getTransitiveDependency(List<NpmDependency> dependencyChain, NpmDependency requiredDep)
    {
        NpmDependency dependency = null;
        // Check the end of the chain first
        for (int i = dependencyChain.size() - 1; i >= 0; --i) {
            dependency = dependencyChain.get(i).dependencies.stream()
                    .filter((d) -> NpmManifestFileReader.matchesDependency(d, requiredDep))
                    .findFirst()
                    .orElse(null);
            if (dependency != null) {
                break;
            }
        }
        return dependency;
    }

    /**
     * Returns null on malformed coordinates after a debug log; every caller treats null as a
     * signal to skip that node.
     */
    private String getPurl(String packageId, String version)
    {
        try {
            return SbomUtils.createPackageUrl(ItemContentType.NPM_FILE.format, packageId, version);
        }
        catch (MalformedPackageURLException e) {
            log.debug("Invalid coordinates found in the npm file", e);
        }
        return null;
    }

    /**
     * Removes packages whose name the visitor excludes at every nesting level; removing one also
     * drops its nested subtree, and only kept packages are searched further. Removal goes through
     * the iterator so the set can change during the loop.
     */
    private void filterSensitiveContent(Set<NpmDependency> npmDependencies)
    {
        Iterator<NpmDependency> iterator = npmDependencies.iterator();
        while (iterator.hasNext()) {
            NpmDependency npmDependency = iterator.next();
            if (!fileVisitor.includeResourceName(npmDependency.packageId)) {
                log.debug("Not including npm dependency '{}'", npmDependency.packageId);
                iterator.remove();
            }
            else if (!npmDependency.dependencies.isEmpty()) {
                filterSensitiveContent(npmDependency.dependencies);
            }
        }
    }
}
