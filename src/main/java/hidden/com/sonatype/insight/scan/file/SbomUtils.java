/*
 * Builds CycloneDX library components, canonical package URLs and a CycloneDX 1.4 XML document
 * from a list of components.
 */
package hidden.com.sonatype.insight.scan.file;

import com.github.packageurl.MalformedPackageURLException;
import com.github.packageurl.PackageURLBuilder;

import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.cyclonedx.Version;
import org.cyclonedx.exception.GeneratorException;
import org.cyclonedx.generators.BomGeneratorFactory;
import org.cyclonedx.model.Bom;
import org.cyclonedx.model.Component;

public class SbomUtils {

    /**
     * Only type, name and version are set here; the npm serializer adds the purl afterwards.
     */
    public static Component createLibraryComponent(String name, String version)
    {
        Component component = new Component();
        component.setType(Component.Type.LIBRARY);
        component.setName(name);
        component.setVersion(version);
        return component;
    }

    public static String createNugetPackageUrl(String name, String version) throws MalformedPackageURLException
    {
        return createPackageUrl("nuget", name, version);
    }

    public static String createPackageUrl(String type, String name, String version) throws MalformedPackageURLException
    {
        return PackageURLBuilder.aPackageURL()
                .withType(type)
                .withName(name)
                .withVersion(version)
                .build()
                .canonicalize();
    }

    public static String createSbomXmlString(List<Component> components)
            throws ParserConfigurationException, GeneratorException
    {
        Bom bom = new Bom();
        bom.setComponents(components);
        // Components appear in the XML in list order, so the caller fixes the order of the purls.
        return BomGeneratorFactory.createXml(Version.VERSION_14, bom).toXmlString();
    }
}
