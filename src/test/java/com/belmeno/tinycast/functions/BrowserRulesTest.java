/*
 * Checks the text-based helpers: MediaUtils resolves segment links against a playlist URL,
 * normalizes URLs and labels resolutions, and RegexHelper pulls a group, a poster or a video list
 * out of page text. Failures come back as marker strings such as "error" or "notfound" instead of
 * exceptions, and the tests pin those markers.
 */
package com.belmeno.tinycast.functions;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BrowserRulesTest {
    @Test
    public void relativeLinksResolveAgainstThePlaylistAndErrorsAreReportedAsText() {
        assertEquals("http://h:8080/a/b/c.ts", MediaUtils.resolveUrl("http://h:8080/a/b/list.m3u8", "c.ts"));
        assertEquals("http://h/a/c.ts", MediaUtils.resolveUrl("http://h/a/b/list.m3u8", "../c.ts"));
        assertEquals("http://h/c.ts", MediaUtils.resolveUrl("http://h/a/list.m3u8", "/c.ts"));
        // A protocol-relative link takes the playlist's scheme, here https; the absolute link on
        // the next line is kept exactly as given.
        assertEquals("https://cdn/c.ts", MediaUtils.resolveUrl("https://h/a/list.m3u8", "//cdn/c.ts"));
        assertEquals("http://other/c.ts", MediaUtils.resolveUrl("https://h/list.m3u8", "http://other/c.ts"));
        assertEquals("error", MediaUtils.resolveUrl("not a url", "c.ts"));
        // An empty relative part also gives "error", not the playlist URL.
        assertEquals("error", MediaUtils.resolveUrl("http://h/list.m3u8", ""));
    }

    @Test
    public void normalizingDropsTheFragmentAndKeepsPortAndQuery() {
        assertEquals("http://h:81/v.mp4?a=1", MediaUtils.normalizeUrl("http://h:81/v.mp4?a=1#t=5"));
        assertEquals("no url", MediaUtils.normalizeUrl("no url"));
        // A WIDTHxHEIGHT value becomes its height followed by p, so 1280x720 gives 720p; text of
        // any other form comes back unchanged.
        assertEquals("720p", MediaUtils.getResolutionLabel("1280x720"));
        assertEquals("Auto", MediaUtils.getResolutionLabel("Auto"));
    }

    @Test
    public void theRegexHelperAnswersNotFoundAndErrorAsText() {
        RegexHelper regex = new RegexHelper();
        // The third argument carries Pattern flags as decimal text. The first group is returned,
        // and the optional quotes around the value stay outside it.
        assertEquals("1280x720", regex.find("#EXT-X-STREAM-INF:RESOLUTION=1280x720,", "RESOLUTION=\"?(.*?)\"?,", "0"));
        assertEquals("notfound", regex.find("#EXT-X-STREAM-INF:BANDWIDTH=1,", "RESOLUTION=\"?(.*?)\"?,", "0"));
        assertEquals("error", regex.find(null, "x(.*)", null));
        assertEquals("error", regex.find("text", "(unclosed", null));
        assertEquals("ABC", regex.find("id=abc", "id=(.*)", String.valueOf(java.util.regex.Pattern.CASE_INSENSITIVE)).toUpperCase());
    }

    @Test
    public void embedPagesGiveTheirPosterAndVideoList() {
        // The video data sits two layers deep: JSON inside an HTML attribute written with &quot;
        // entities, holding a metadata string whose own quotes and slashes are escaped a second
        // time.
        String page = "<div data-options=\"{&quot;flashvars&quot;:{&quot;metadata&quot;:&quot;{\\&quot;poster\\&quot;:\\&quot;https:\\/\\/i.example\\/p.jpg\\&quot;,\\&quot;videos\\&quot;:[{\\&quot;name\\&quot;:\\&quot;sd\\&quot;,\\&quot;url\\&quot;:\\&quot;https:\\/\\/v.example\\/v?type=1&amp;id=2\\&quot;}]}&quot;}}\"></div>";
        RegexHelper regex = new RegexHelper();
        assertEquals("https://i.example/p.jpg", regex.extractPoster(page));
        // Both layers are undone, so &amp; becomes & and \/ becomes /.
        assertEquals("[{\"name\":\"sd\",\"url\":\"https://v.example/v?type=1&id=2\"}]", regex.extractVideoJson(page));
        // A page without the data gives an empty poster but "notfound" for the list.
        assertEquals("", regex.extractPoster("<html></html>"));
        assertEquals("notfound", regex.extractVideoJson("<html></html>"));
    }
}
