/*
 * Configures an XStream instance that maps the XML of a project file onto the Project model, ready
 * to parse.
 */
package hidden.com.sonatype.insight.scan.file.nuget.model;

import com.thoughtworks.xstream.XStream;

/**
 * Maps the items of a .csproj file that name components.
 */
public class NugetFactory {

    public static XStream newCsProjInstance()
    {
        XStream xStream = new XStream();
        // Permits these five model classes to be created from the XML under XStream's type
        // permissions.
        xStream.allowTypes(new Class[] {Project.class, ItemGroup.class, PackageReference.class, Reference.class, COMReference.class});
        // Elements with no mapping, such as PropertyGroup, are skipped instead of raising an
        // error.
        xStream.ignoreUnknownElements();
        xStream.alias("Project", Project.class);
        // Implicit collections put repeated child elements straight into a list with no wrapper
        // element, e.g. each ItemGroup under Project.
        xStream.addImplicitCollection(Project.class, "itemGroups", "ItemGroup", ItemGroup.class);
        xStream.addImplicitCollection(ItemGroup.class, "packageReferences", "PackageReference", PackageReference.class);
        xStream.addImplicitCollection(ItemGroup.class, "references", "Reference", Reference.class);
        xStream.addImplicitCollection(ItemGroup.class, "comReferences", "COMReference", COMReference.class);
        xStream.aliasAttribute(PackageReference.class, "include", "Include");
        xStream.aliasAttribute(PackageReference.class, "version", "Version");
        xStream.aliasAttribute(PackageReference.class, "includeAssets", "IncludeAssets");
        xStream.aliasAttribute(PackageReference.class, "excludeAssets", "ExcludeAssets");
        xStream.aliasAttribute(Reference.class, "include", "Include");
        xStream.aliasAttribute(COMReference.class, "include", "Include");
        // VersionMajor and VersionMinor are child elements, not attributes, so they are mapped by
        // field alias rather than by attribute alias.
        xStream.aliasField("VersionMajor", COMReference.class, "versionMajor");
        xStream.aliasField("VersionMinor", COMReference.class, "versionMinor");
        return xStream;
    }
}
