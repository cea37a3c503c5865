/*
 * Reads a whole TrueZIP file as UTF-8 text lines and rethrows any read failure as an
 * UncheckedIOException, so callers need no checked exception.
 */
package hidden.com.sonatype.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class FileUtils {

    public static List<String> readLines(TFile file)
    {
        // The stream is closed on success and on failure, and the returned lines carry no line
        // terminators.
        try (InputStream inputStream = new TFileInputStream(file)) {
            return IOUtils.readLines(inputStream, StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
