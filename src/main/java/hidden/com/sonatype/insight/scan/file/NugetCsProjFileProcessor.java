/*
 * Parses a .csproj XML file into a CycloneDX XML BOM of NuGet library components. process joins
 * the file's lines and unmarshals them through the XStream instance from NugetFactory. For each
 * ItemGroup it then collects PackageReference, Reference and COMReference entries. Each candidate
 * must pass a validity check and the file visitor's name filter in addComponentsIfValid before it
 * becomes a component with a NuGet package URL. An empty file, an unexpected root element or any
 * exception during parsing or generation makes process return null.
 */
package hidden.com.sonatype.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.thoughtworks.xstream.XStream;

import de.schlichtherle.truezip.file.TFile;

import hidden.com.sonatype.insight.scan.file.nuget.model.COMReference;
import hidden.com.sonatype.insight.scan.file.nuget.model.ItemGroup;
import hidden.com.sonatype.insight.scan.file.nuget.model.NugetFactory;
import hidden.com.sonatype.insight.scan.file.nuget.model.PackageReference;
import hidden.com.sonatype.insight.scan.file.nuget.model.Project;
import hidden.com.sonatype.insight.scan.file.nuget.model.Reference;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.model.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NugetCsProjFileProcessor {

    private final Logger log = LoggerFactory.getLogger(NugetCsProjFileProcessor.class);

    private final FileVisitor fileVisitor;

    public NugetCsProjFileProcessor(FileVisitor fileVisitor)
    {
        this.fileVisitor = fileVisitor;
    }

    /**
     * @param csProjFile - the .csproj file to deduce the contents
     * @return a string in Cyclone dx sbom format
     */
    public String process(TFile csProjFile)
    {
        log.debug("Processing .csproj file: {}", csProjFile.getAbsolutePath());
        List<String> fileContents = FileUtils.readLines(csProjFile);
        if (fileContents.isEmpty()) {
            return null;
        }

        XStream xStream = NugetFactory.newCsProjInstance();
        try {
            // Lines are joined with no separator, so line breaks disappear and text split across
            // lines runs together.
            Object unmarshalledProject = xStream.fromXML(String.join("", fileContents));
            // A document whose root does not map to Project is not treated as a project file and
            // yields null.
            if (!(unmarshalledProject instanceof Project)) {
                return null;
            }

            Project project = (Project) unmarshalledProject;
            List<Component> components = new ArrayList<>();
            List<ItemGroup> itemGroups = project.getItemGroups();
            if (itemGroups != null) {
                // Within each group, components are added in the order package references, then
                // references, then COM references.
                for (ItemGroup itemGroup : itemGroups) {
                    processPackageReferences(components, itemGroup);
                    processReferences(components, itemGroup);
                    processComReferences(components, itemGroup);
                }
            }

            try {
                return SbomUtils.createSbomXmlString(components);
            }
            catch (ParserConfigurationException | GeneratorException e) {
                // Generation errors are wrapped here and then caught by the outer handler, so they
                // too end in a debug log and a null return.
                throw new RuntimeException(e);
            }
        }
        catch (Exception e) {
            log.debug("Skipping unsupported .csproj file {}", csProjFile.getAbsolutePath());
            return null;
        }
    }

    private void processReferences(List<Component> components, ItemGroup itemGroup)
    {
        List<Reference> references = itemGroup.getReferences();
        if (references != null) {
            for (Reference ref : references) {
                String name = ref.getName();
                String version = ref.getVersion();
                // Plain references need only a non-blank name and version; the floating-version
                // and asset checks apply only to package references.
                addComponentsIfValid(components, name, version, isValidReference(name, version));
            }
        }
    }

    private void processComReferences(List<Component> components, ItemGroup itemGroup)
    {
        List<COMReference> comReferences = itemGroup.getComReferences();
        if (comReferences != null) {
            for (COMReference ref : comReferences) {
                String include = ref.getInclude();
                String version = ref.getVersion();
                addComponentsIfValid(components, include, version, isValidReference(include, version));
            }
        }
    }

    private void processPackageReferences(List<Component> components, ItemGroup itemGroup)
    {
        List<PackageReference> packageReferences = itemGroup.getPackageReferences();
        if (packageReferences != null) {
            for (PackageReference ref : packageReferences) {
                String include = ref.getInclude();
                String version = ref.getVersion();
                addComponentsIfValid(components, include, version, isValidPackageReference(ref));
            }
        }
    }

    private void addComponentsIfValid(List<Component> components,
                                      String include,
                                      String version,
                                      Supplier<Boolean> checkValidReference)
    {
        // The validity check runs first and && short-circuits, so the name filter is consulted
        // only for valid entries; both kinds of rejection produce the same debug message.
        if (checkValidReference.get() && isNotSensitiveContent(include)) {
            Component component = getComponent(include, version);
            // A null component comes from a malformed package URL, which getComponent has already
            // logged.
            if (component != null) {
                components.add(component);
            }
        }
        else {
            log.debug("Excluding nuget dependency {}:{}", include, version);
        }
    }

    private Supplier<Boolean> isValidReference(String name, String version)
    {
        return () -> StringUtils.isNoneBlank(name, version);
    }

    /**
     * Rejects a package reference with a blank include or version, a version containing '*' such
     * as "6.*", IncludeAssets exactly "none", or ExcludeAssets exactly "all". The comparisons are
     * case-sensitive and whole-string, so "None" or "all;build" still pass.
     */
    private Supplier<Boolean> isValidPackageReference(PackageReference packageReference)
    {
        return () -> {
            if (StringUtils.isAnyBlank(packageReference.getInclude(), packageReference.getVersion())) {
                return false;
            }

            if (isFloatingVersion(packageReference.getVersion())) {
                return false;
            }

            if ("none".equals(packageReference.getIncludeAssets()) || "all".equals(packageReference.getExcludeAssets())) {
                return false;
            }

            return true;
        };
    }

    private boolean isNotSensitiveContent(String componentName)
    {
        return fileVisitor.includeResourceName(componentName);
    }

    private boolean isFloatingVersion(String version)
    {
        return version.contains("*");
    }

    private Component getComponent(String name, String version)
    {
        // The URL is built from the component's own name and version; malformed coordinates log at
        // debug and return null, and the component is discarded.
        Component component = SbomUtils.createLibraryComponent(name, version);

        try {
            String packageUrl = SbomUtils.createNugetPackageUrl(component.getName(), component.getVersion());
            component.setPurl(packageUrl);
            return component;
        }
        catch (MalformedPackageURLException e) {
            log.debug("Invalid coordinates found in the .csproj file", e);
        }
        return null;
    }
}
