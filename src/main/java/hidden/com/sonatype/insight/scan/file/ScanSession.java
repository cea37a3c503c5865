package hidden.com.sonatype.insight.scan.file;

import java.util.List;

/**
 * The settings of one scan: the patterns of component names that it leaves out.
 */
public class ScanSession {

    final List<String> excludePatterns;

    public ScanSession(List<String> excludePatterns)
    {
        this.excludePatterns = excludePatterns;
    }
}
