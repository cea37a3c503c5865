/*
 * Finds the package.json in the same folder as a given file and wraps its parsed top-level object,
 * or returns null when there is no such regular file.
 */
package hidden.com.sonatype.insight.scan.file;

import com.google.gson.Gson;

import de.schlichtherle.truezip.file.TFile;

import java.util.Map;

public class JavascriptPackageJsonProcessor {

    public JavascriptScannerResult readPackageJsonGivenSibling(TFile sibling)
    {
        TFile packageJson = new TFile(sibling.getParentFile(), "package.json");
        if (!packageJson.isFile()) {
            return null;
        }
        // Gson yields null for blank text, so an empty package.json also gives null.
        Map<String, Object> values = new Gson().fromJson(String.join("\n", FileUtils.readLines(packageJson)), Map.class);
        return values == null ? null : new JavascriptScannerResult(values);
    }
}
