/*
 * One PackageReference item whose Include, Version, IncludeAssets and ExcludeAssets attributes
 * XStream fills; a missing attribute makes its getter return null.
 */
package hidden.com.sonatype.insight.scan.file.nuget.model;

public class PackageReference {

    private String include;

    private String version;

    private String includeAssets;

    private String excludeAssets;

    public String getInclude()
    {
        return include;
    }

    public String getVersion()
    {
        return version;
    }

    public String getIncludeAssets()
    {
        return includeAssets;
    }

    public String getExcludeAssets()
    {
        return excludeAssets;
    }
}
