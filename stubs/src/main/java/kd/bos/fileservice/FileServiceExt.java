// Stand-in for the host platform (kd.bos): file server extras; stored URLs are not encrypted here, so a URL is its own real path.
package kd.bos.fileservice;

public class FileServiceExt {
    public String getRealPath(String url) {
        return url;
    }
}
