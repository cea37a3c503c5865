/*
 * Walks a file tree depth-first and sends each file, by its name, to one of three manifest
 * processors, printing what they return. main takes the root path as its first argument and every
 * later argument as an exclude pattern held in one shared ScanSession. Each processor is built
 * with this visitor, so all of them see the same session.
 */
package hidden.com.sonatype.insight.scan.file;

import de.schlichtherle.truezip.file.TFile;

import java.util.Arrays;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks a folder and hands each manifest it finds to its processor, printing the results.
 */
public class FileVisitor {

    final Logger log = LoggerFactory.getLogger(FileVisitor.class);

    private final ScanSession scanSession;

    final NpmPackageLockProcessor npmPackageLockProcessor = new NpmPackageLockProcessor(this, new NpmManifestFileReader() { });

    final NugetCsProjFileProcessor nugetCsProjFileProcessor = new NugetCsProjFileProcessor(this);

    final PhpComposerProcessor phpComposerProcessor = new PhpComposerProcessor(this);

    public FileVisitor(ScanSession scanSession)
    {
        this.scanSession = scanSession;
    }

    public static void main(String[] args)
    {
        if (args.length == 0) {
            System.err.println("Usage: FileVisitor <path> [exclude-pattern ...]");
            System.exit(1);
        }
        // With only a path argument the sublist is empty and nothing is excluded; an empty
        // argument array never gets here because of the exit above.
        new FileVisitor(new ScanSession(Arrays.asList(args).subList(1, args.length))).visit(new TFile(args[0]));
    }

    public ScanSession getScanSession()
    {
        return scanSession;
    }

    public boolean includeResourceName(String name)
    {
        return scanSession.excludePatterns.stream().noneMatch(pattern -> FilenameUtils.wildcardMatch(name, pattern));
    }

    public void visit(TFile file)
    {
        if (file.isDirectory()) {
            for (TFile child : file.listFiles()) {
                visit(child);
            }
            return;
        }
        String name = file.getName();
        if (name.equals("package-lock.json") || name.equals("npm-shrinkwrap.json")) {
            ManifestProcessResult result = npmPackageLockProcessor.process(file);
            print(file, result.content, result.moduleScanRequest);
        }
        else if (name.endsWith(".csproj")) {
            print(file, nugetCsProjFileProcessor.process(file), null);
        }
        else if (name.equals("composer.lock")) {
            print(file, phpComposerProcessor.process(file), null);
        }
    }

    private void print(TFile file, String content, ModuleScanRequest moduleScanRequest)
    {
        // Content and module request are printed independently, so null content prints neither the
        // path nor any text.
        if (content != null) {
            System.out.println(file.getPath());
            System.out.println(content);
        }
        if (moduleScanRequest != null) {
            System.out.println(moduleScanRequest);
        }
    }
}
