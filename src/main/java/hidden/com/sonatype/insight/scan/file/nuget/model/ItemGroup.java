/*
 * One ItemGroup element, whose package, assembly and COM reference items XStream gathers into
 * three lists; a list stays null when the group has no element of that kind.
 */
package hidden.com.sonatype.insight.scan.file.nuget.model;

import java.util.List;

public class ItemGroup {

    private List<PackageReference> packageReferences;

    private List<Reference> references;

    private List<COMReference> comReferences;

    public List<PackageReference> getPackageReferences()
    {
        return packageReferences;
    }

    public List<Reference> getReferences()
    {
        return references;
    }

    public List<COMReference> getComReferences()
    {
        return comReferences;
    }
}
