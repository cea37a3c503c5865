/*
 * Reads an npm lock file into an NpmDependencies model. When the file has a lockfile version other
 * than 1, it keeps only the top-level dependencies that match the direct dependencies declared in
 * the sibling package.json. read loads the text through readContent and deserializes it. For such
 * lockfiles it then passes the set to createNpmDependenciesFilteredByPackageJson, which also takes
 * the project name and version from package.json when both are present. The static matching
 * helpers are also called by NpmPackageLockProcessor, which uses them to pick direct dependencies
 * and to resolve transitive ones.
 */
package hidden.com.sonatype.insight.scan.file;

import com.google.gson.JsonParser;
import com.vdurmont.semver4j.Requirement;
import com.vdurmont.semver4j.Semver;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import hidden.com.sonatype.insight.scan.manifest.NpmDependencies;
import hidden.com.sonatype.insight.scan.manifest.NpmDependency;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

interface NpmManifestFileReader {

    Logger log = LoggerFactory.getLogger(NpmManifestFileReader.class);

    /**
     * Reads the whole file as UTF-8 and rethrows IOException unchecked, so read and its callers
     * need not declare it.
     */
    default String readContent(TFile resource)
    {
        try (InputStream inputStream = new TFileInputStream(resource)) {
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    default NpmDependencies read(TFile resource)
    {
        String content = readContent(resource);
        // An empty or whitespace-only file returns null without parsing;
        // NpmPackageLockProcessor.process treats null as having nothing to report.
        if (StringUtils.isBlank(content)) {
            return null;
        }

        NpmDependencies npmDependencies = new NpmDependencies.NpmDependenciesDeserializer().deserialize(JsonParser.parseString(content));

        // A file with no lockfileVersion, or with version 1, is returned exactly as deserialized;
        // only other versions are filtered against package.json.
        if (npmDependencies.lockfileVersion != null && npmDependencies.lockfileVersion != 1) {
            NpmDependencies filteredNpmDependencies = createNpmDependenciesFilteredByPackageJson(resource, npmDependencies.dependencies);

            // createNpmDependenciesFilteredByPackageJson sets name and version together or not at
            // all, so the lock file's own values are used only when package.json did not supply
            // both.
            if (filteredNpmDependencies.name == null) {
                filteredNpmDependencies.name = npmDependencies.name;
            }
            if (filteredNpmDependencies.version == null) {
                filteredNpmDependencies.version = npmDependencies.version;
            }

            npmDependencies = filteredNpmDependencies;
        }
        return npmDependencies;
    }

    default NpmDependencies createNpmDependenciesFilteredByPackageJson(TFile resource, Set<NpmDependency> dependencies)
    {
        NpmDependencies npmDependencies = new NpmDependencies();
        // The copy is a new LinkedHashSet, so removeIf below leaves the caller's set alone and
        // keeps the original order.
        npmDependencies.dependencies = new LinkedHashSet<>(dependencies);

        JavascriptScannerResult packageJson = new JavascriptPackageJsonProcessor().readPackageJsonGivenSibling(resource);
        // Without a readable sibling package.json the copy stays unfiltered and name and version
        // stay null, which read then fills from the lock file.
        if (packageJson != null) {

            if (packageJson.getName() != null && packageJson.getVersion() != null) {
                npmDependencies.name = packageJson.getName().toString();
                npmDependencies.version = packageJson.getVersion().toString();
            }

            Map<String, String> directDependencies = getDirectDependencies(packageJson);
            // An empty direct-dependency map skips filtering, so every dependency is kept rather
            // than all of them being removed.
            if (!directDependencies.isEmpty()) {

                // A dependency survives only if it matches at least one declared entry; for
                // example, {"lodash": "^4.17.0"} keeps lodash 4.17.21 and drops every entry that
                // matches no declared name and range.
                npmDependencies.dependencies.removeIf((npmDependency) -> directDependencies.entrySet()
                        .stream()
                        .noneMatch((directDependency) -> npmDependencyMatchesDirectDependency(npmDependency, directDependency)));
            }
        }

        return npmDependencies;
    }

    /**
     * Returns the declared dependencies only when they are a Map, and otherwise an empty map, so
     * callers can iterate without null checks; the cast assumes String keys and values.
     */
    static Map<String, String> getDirectDependencies(JavascriptScannerResult packageJson) {
        if (packageJson != null && packageJson.getDependencies() != null  && packageJson.getDependencies() instanceof Map) {
            return (Map<String, String>) packageJson.getDependencies();
        }
        return Collections.emptyMap();
    }

    /**
     * If no specifiers were recorded, the locked version is checked against the declared range;
     * otherwise the package name must be equal and the declared range string, such as "^1.2.0",
     * must be among the specifiers exactly.
     */
    static boolean npmDependencyMatchesDirectDependency(NpmDependency npmDependency, Map.Entry<String, String> directDependency) {

        if (npmDependency.specifiers.isEmpty()) {
            return matchesDependency(npmDependency, new NpmDependency(directDependency.getKey(), directDependency.getValue()));
        }
        else {
            return npmDependency.packageId.equals(directDependency.getKey())
                    && npmDependency.specifiers.contains(directDependency.getValue());
        }
    }

    static boolean matchesDependency(NpmDependency dependency, NpmDependency requiredDep) {
        // Any blank id or version, or a different package id, means no match before semver parsing
        // is tried.
        if (StringUtils.isAnyBlank(dependency.packageId, dependency.version, requiredDep.packageId, requiredDep.version)) {
            return false;
        }
        if (!dependency.packageId.equals(requiredDep.packageId)) {
            return false;
        }
        Semver semNPM = null;
        Requirement requirement = null;
        try {
            semNPM = new Semver(dependency.version, Semver.SemverType.NPM);
            requirement = Requirement.buildNPM(requiredDep.version);
        }
        catch (Exception e) {
            // The Semver is built before the Requirement, so a null semNPM here means the version
            // failed to parse and a non-null one means the range failed.
            if (semNPM == null) {
                log.debug("Unable to create semantic version for {}:{}", dependency.packageId, dependency.version, e);
            } else {
                log.debug("Unable to create semantic version requirement {} for {}:{}", requiredDep.version, dependency.packageId, dependency.version, e);
            }
        }
        // When both parse, the range decides, so 1.4.2 satisfies "^1.2.0" and 2.0.0 does not; a
        // parse or evaluation failure falls through to plain string equality.
        if (semNPM != null && requirement != null) {
            try {
                return semNPM.satisfies(requirement);
            }
            catch (Exception e) {
                log.debug("Unable to check semantic version requirement {} for {}:{}", requiredDep.version, dependency.packageId, dependency.version, e);
            }
        }

        // exact match
        return dependency.version.equals(requiredDep.version);
    }

    static String removeQuotes(String input) {
        return input.replaceAll("['\"]", "");
    }
}
