/*
 * A COM reference read by XStream; its version joins the major and minor parts, e.g. 3 and 0 give
 * 3.0, and is null if either part is missing.
 */
package hidden.com.sonatype.insight.scan.file.nuget.model;

public class COMReference {

    private String include;

    private String versionMajor;

    private String versionMinor;

    public String getInclude()
    {
        return include;
    }

    public String getVersion()
    {
        return versionMajor == null || versionMinor == null ? null : versionMajor + "." + versionMinor;
    }
}
