/*
 * Reads a Composer dependency JSON file with Gson into PhpComposerDependencies, removes packages
 * whose names the file visitor excludes, and serializes what remains back to JSON. Because Gson
 * ignores JSON fields that the class does not declare, the output carries only the fields
 * PhpComposerDependencies maps.
 */
package hidden.com.sonatype.insight.scan.file;

import com.google.gson.Gson;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import hidden.com.sonatype.insight.scan.manifest.PhpComposerDependencies;
import hidden.com.sonatype.insight.scan.manifest.PhpComposerPackage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import org.slf4j.Logger;

public class PhpComposerProcessor {
    private final Gson gson;

    private final Logger log;

    private FileVisitor fileVisitor;

    public PhpComposerProcessor(FileVisitor fileVisitor)
    {
        gson = new Gson();
        this.fileVisitor = fileVisitor;
        this.log = fileVisitor.log;
    }

    public String process(TFile resource)
    {
        log.debug("Processing composer file: {}", resource.getAbsolutePath());
        // The reader decodes UTF-8 and is closed by the try block; IOException is rethrown
        // unchecked, while malformed JSON raises Gson's own unchecked exception, which is not
        // caught here.
        try (Reader reader = new InputStreamReader(new TFileInputStream(resource), StandardCharsets.UTF_8)) {
            PhpComposerDependencies result = gson.fromJson(reader, PhpComposerDependencies.class);
            // An empty or whitespace-only file yields null.
            if (result == null) {
                return null;
            }

            filterSensitiveContent(result);

            return gson.toJson(result);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void filterSensitiveContent(PhpComposerDependencies result)
    {
        // A file with no packages list is returned unchanged; otherwise each excluded entry is
        // removed through the iterator, which changes the list in place before serialization.
        if (result.packages != null) {
            Iterator<PhpComposerPackage> it = result.packages.iterator();
            while (it.hasNext()) {
                PhpComposerPackage phpComposerPackage = it.next();
                if (!fileVisitor.includeResourceName(phpComposerPackage.name)) {
                    log.debug("Not including component '{}'.", phpComposerPackage.name);
                    it.remove();
                }
            }
        }
    }
}
