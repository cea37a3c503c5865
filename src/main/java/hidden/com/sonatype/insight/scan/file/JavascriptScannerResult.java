/*
 * Each getter returns the raw value for one top-level key, or null when that key is absent.
 */
package hidden.com.sonatype.insight.scan.file;

import java.util.Map;

/**
 * The values of a package.json, as parsed from its JSON.
 */
public class JavascriptScannerResult {

    private final Map<String, Object> packageJson;

    public JavascriptScannerResult(Map<String, Object> packageJson)
    {
        this.packageJson = packageJson;
    }

    public Object getName()
    {
        return packageJson.get("name");
    }

    /**
     * Values are raw Gson output, where a number becomes a Double and an object becomes a map, so
     * callers must check the type.
     */
    public Object getVersion()
    {
        return packageJson.get("version");
    }

    public Object getDependencies()
    {
        return packageJson.get("dependencies");
    }
}
