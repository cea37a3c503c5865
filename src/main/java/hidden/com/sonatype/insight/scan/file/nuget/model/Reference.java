package hidden.com.sonatype.insight.scan.file.nuget.model;

import org.apache.commons.lang3.StringUtils;

/**
 * An assembly reference, named and versioned by its Include, such as
 * "System.Data, Version=4.0.0.0, Culture=neutral".
 */
public class Reference {

    private String include;

    public String getName()
    {
        return include == null ? null : StringUtils.substringBefore(include, ",").trim();
    }

    public String getVersion()
    {
        if (include != null) {
            for (String part : include.split(",")) {
                if (part.trim().startsWith("Version=")) {
                    return StringUtils.substringAfter(part, "=").trim();
                }
            }
        }
        return null;
    }
}
