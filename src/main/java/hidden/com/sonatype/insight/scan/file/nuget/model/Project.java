/*
 * The root Project element; XStream gathers its ItemGroup children in document order, and the list
 * is null when there are none.
 */
package hidden.com.sonatype.insight.scan.file.nuget.model;

import java.util.List;

public class Project {

    private List<ItemGroup> itemGroups;

    public List<ItemGroup> getItemGroups()
    {
        return itemGroups;
    }
}
