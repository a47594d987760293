// Stand-in for the maker's unpublished common library (kr.soltadex.common): signs image paths with
// the CDN's URL authentication, type A. No CDN runs here: the URLs point at the host in cdn.domain,
// signed with cdn.key (application.yml).
package kr.soltadex.common.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.DigestUtils;

@Component
public class AliCDNUrlAuth {
    private final String domain;
    private final String key;

    public AliCDNUrlAuth(@Value("${cdn.domain}") String domain, @Value("${cdn.key}") String key) {
        String base = domain.contains("://") ? domain : "https://" + domain;
        this.domain = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        this.key = key;
    }

    /**
     * Returns {@code <scheme>://<host>/<path>?auth_key=<timestamp>-<rand>-0-<md5>}, where md5 is the
     * hex MD5 of {@code <path>-<timestamp>-<rand>-0-<key>}. A stored path is put on cdn.domain; a
     * full http(s) URL keeps its own host and has its path signed.
     */
    public String getAuthURLA(String url) {
        String base;
        String rest;
        int scheme = url.indexOf("://");
        if (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8)) {
            int pathStart = url.indexOf('/', scheme + 3);
            base = pathStart < 0 ? url : url.substring(0, pathStart);
            rest = pathStart < 0 ? "/" : url.substring(pathStart);
        } else {
            base = domain;
            rest = url.startsWith("/") ? url : "/" + url;
        }
        int q = rest.indexOf('?');
        String path = q < 0 ? rest : rest.substring(0, q);
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String rand = UUID.randomUUID().toString().replace("-", "");
        String uid = "0";
        String hash = DigestUtils.md5DigestAsHex(
                (path + "-" + timestamp + "-" + rand + "-" + uid + "-" + key).getBytes(StandardCharsets.UTF_8));
        return base + rest + (q < 0 ? "?" : "&") + "auth_key=" + timestamp + "-" + rand + "-" + uid + "-" + hash;
    }

    public String getAuthUrl(String url) {
        return getAuthURLA(url);
    }
}
