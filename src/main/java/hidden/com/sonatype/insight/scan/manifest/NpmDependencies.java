/*
 * Reads the JSON of an npm lockfile into a graph of NpmDependency nodes, prunes edges that close
 * cycles and writes the graph as a CycloneDX BOM. The deserializer takes the flat packages map
 * when it is present and otherwise the nested dependencies tree, filling the top-level set.
 * filterCylicDependencies removes back edges in place, and the serializer walks from that same
 * set. Nodes compare by identity, so equal name and version at two paths stay two nodes but share
 * one BOM component.
 */
package hidden.com.sonatype.insight.scan.manifest;

import com.github.packageurl.MalformedPackageURLException;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hidden.com.sonatype.insight.scan.file.SbomUtils;
import hidden.com.sonatype.insight.scan.model.ItemContentType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.model.Component;

/**
 * The packages of an npm file: the top-level set, each package holding those it depends on.
 */
public class NpmDependencies {

    private static final String NODE_MODULES = "node_modules/";

    public String name;

    public String version;

    /**
     * Stays null when the file has no lockfileVersion key.
     */
    public Integer lockfileVersion;

    /**
     * Roots of the graph: packages installed directly under the root node_modules folder, or the
     * top level of the nested tree.
     */
    public Set<NpmDependency> dependencies = new LinkedHashSet<>();

    /**
     * Removes each edge that leads back to a package already on the path from the top-level set.
     */
    public static void filterCylicDependencies(NpmDependencies npmDependencies)
    {
        // walked is shared across all roots, so a node reached from several roots has its edges
        // filtered only on its first visit.
        Set<NpmDependency> walked = new HashSet<>();
        for (NpmDependency dependency : npmDependencies.dependencies) {
            filterCylicDependencies(dependency, new HashSet<>(), walked);
        }
    }

    private static void filterCylicDependencies(NpmDependency dependency, Set<NpmDependency> path, Set<NpmDependency> walked)
    {
        // A node seen before is skipped, so the walk ends even when nodes are shared or cycles
        // remain.
        if (!walked.add(dependency)) {
            return;
        }
        // path holds the nodes on the current recursion chain, and adding this node first also
        // drops any edge to itself. E.g. for a → b → a, visiting b with path {a, b} removes b's
        // edge to a.
        path.add(dependency);
        dependency.dependencies.removeIf(path::contains);
        for (NpmDependency child : dependency.dependencies) {
            filterCylicDependencies(child, path, walked);
        }
        // Removing it on the way out keeps siblings from seeing this node as an ancestor.
        path.remove(dependency);
    }

    private static String getString(JsonObject object, String key)
    {
        JsonElement element = object.get(key);
        // A missing key and JSON null both give null; a number such as 3 comes back as the text 3.
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    public static class NpmDependenciesDeserializer {

        public NpmDependencies deserialize(JsonElement json)
        {
            JsonObject object = json.getAsJsonObject();
            NpmDependencies npmDependencies = new NpmDependencies();
            npmDependencies.name = getString(object, "name");
            npmDependencies.version = getString(object, "version");
            if (object.has("lockfileVersion")) {
                npmDependencies.lockfileVersion = object.get("lockfileVersion").getAsInt();
            }
            // A lockfile that carries both keys is read from packages only.
            if (object.has("packages")) {
                readPackages(object.getAsJsonObject("packages"), npmDependencies.dependencies);
            }
            else if (object.has("dependencies")) {
                readDependencyTree(object.getAsJsonObject("dependencies"), npmDependencies.dependencies);
            }
            return npmDependencies;
        }

        private void readPackages(JsonObject packages, Set<NpmDependency> topLevel)
        {
            Map<String, NpmDependency> byPath = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : packages.entrySet()) {
                // Keys are install paths, and the name is the text after the last node_modules/:
                // node_modules/a/node_modules/c gives c, and node_modules/@s/x gives @s/x. Keys
                // without that text, such as the root key "", get no node.
                int index = entry.getKey().lastIndexOf(NODE_MODULES);
                if (index >= 0) {
                    NpmDependency dependency = new NpmDependency(entry.getKey().substring(index + NODE_MODULES.length()),
                            getString(entry.getValue().getAsJsonObject(), "version"));
                    byPath.put(entry.getKey(), dependency);
                    // Index 0 means the package sits in the root node_modules folder, so it
                    // becomes a root of the graph.
                    if (index == 0) {
                        topLevel.add(dependency);
                    }
                }
            }
            for (Map.Entry<String, JsonElement> entry : packages.entrySet()) {
                // Second pass: every node exists by now, so an edge can point to an entry that
                // comes later in the map.
                NpmDependency requiring = byPath.get(entry.getKey());
                JsonObject ranges = entry.getValue().getAsJsonObject().getAsJsonObject("dependencies");
                // Entries without a dependencies map are skipped, and so are non-root keys that
                // have no node, such as a workspace folder; the root entry "" still records
                // specifiers.
                if (ranges == null || (requiring == null && !entry.getKey().isEmpty())) {
                    continue;
                }
                for (Map.Entry<String, JsonElement> range : ranges.entrySet()) {
                    NpmDependency found = resolve(byPath, entry.getKey(), range.getKey());
                    if (found != null) {
                        // The range text is kept on the resolved node, e.g. ^1.0.0 on a, even for
                        // the root entry, where no edge is added.
                        found.specifiers.add(range.getValue().getAsString());
                        if (requiring != null) {
                            requiring.dependencies.add(found);
                        }
                    }
                }
            }
        }

        /**
         * Looks in the folder's own node_modules first, then in each folder up to the top, as Node
         * does.
         */
        private NpmDependency resolve(Map<String, NpmDependency> byPath, String folder, String name)
        {
            while (true) {
                NpmDependency found = byPath.get((folder.isEmpty() ? "" : folder + "/") + NODE_MODULES + name);
                if (found != null || folder.isEmpty()) {
                    return found;
                }
                int index = folder.lastIndexOf(NODE_MODULES);
                // Strips the last node_modules/<package> segment and its slash:
                // node_modules/a/node_modules/c becomes node_modules/a, which then becomes "". An
                // index of 0 or -1 both lead to the root, and the index > 0 test keeps index - 1
                // from going negative.
                folder = index > 0 ? folder.substring(0, index - 1) : "";
            }
        }

        private void readDependencyTree(JsonObject tree, Set<NpmDependency> dependencies)
        {
            // Each key becomes a new node whose edges are only its nested entries; the requires
            // map keeps the declared ranges without resolving them.
            for (Map.Entry<String, JsonElement> entry : tree.entrySet()) {
                JsonObject value = entry.getValue().getAsJsonObject();
                NpmDependency dependency = new NpmDependency(entry.getKey(), getString(value, "version"));
                if (value.has("requires")) {
                    for (Map.Entry<String, JsonElement> require : value.getAsJsonObject("requires").entrySet()) {
                        dependency.requires.put(require.getKey(), require.getValue().getAsString());
                    }
                }
                if (value.has("dependencies")) {
                    readDependencyTree(value.getAsJsonObject("dependencies"), dependency.dependencies);
                }
                dependencies.add(dependency);
            }
        }
    }

    public static class NpmDependenciesCyloneDxBomSerializer {

        public String serialize(NpmDependencies npmDependencies)
        {
            // Keyed by purl, so a package installed at several paths with the same name and
            // version gives one component, placed where it is first met.
            Map<String, Component> components = new LinkedHashMap<>();
            addComponents(npmDependencies.dependencies, components, new HashSet<>());
            try {
                return SbomUtils.createSbomXmlString(new ArrayList<>(components.values()));
            }
            catch (ParserConfigurationException | GeneratorException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Depth-first, with each parent before its children; walked holds nodes by identity, so
         * shared nodes and any remaining cycles are visited once.
         */
        private void addComponents(Set<NpmDependency> dependencies, Map<String, Component> components, Set<NpmDependency> walked)
        {
            for (NpmDependency dependency : dependencies) {
                if (!walked.add(dependency)) {
                    continue;
                }
                try {
                    String purl = SbomUtils.createPackageUrl(ItemContentType.NPM_FILE.format, dependency.packageId, dependency.version);
                    if (!components.containsKey(purl)) {
                        Component component = SbomUtils.createLibraryComponent(dependency.packageId, dependency.version);
                        component.setPurl(purl);
                        components.put(purl, component);
                    }
                }
                catch (MalformedPackageURLException e) {
                    // an entry without valid coordinates is left out of the BOM, its dependencies are not
                }
                addComponents(dependency.dependencies, components, walked);
            }
        }
    }
}
