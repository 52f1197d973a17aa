import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Area E: lyrics files, the service's XML answers and the HTTP loader. */
public class LyricsTest {

    @Test
    public void lrcTimesAreHundredthsAndOffsetBelongsToOneFile() throws Exception {
        String first = "[ar:Исполнитель]\n[offset:500]\n[01:23.45]Первая строка\n[01:30][01:40.50]Припев\n";
        assertTrue(LrcReader.parseLrc(first.getBytes("UTF-8")));
        assertEquals("Исполнитель", LrcReader.tags[0]);
        assertArrayEquals(new long[] { 82950L, 89500L, 100000L }, LrcReader.times);
        assertEquals("Первая строка", LrcReader.lyrics[0]);
        assertEquals("Припев", LrcReader.lyrics[2]);

        // a file without [offset:] is not shifted by the last one's offset; [mm:ss] has no fraction
        assertTrue(LrcReader.parseLrc("[00:02.10]Два\n[00:01]Один\n".getBytes("UTF-8")));
        assertArrayEquals(new long[] { 1000L, 2100L }, LrcReader.times);
        assertEquals("Один", LrcReader.lyrics[0]);
    }

    @Test
    public void krcTextGivesWordTimesAndLineEnds() {
        String krc = "\uFEFF[ar:Певец]\r\n[1000,2000]<0,500,0>Раз <500,700,0>два\r\n[4000,1000]<0,1000,0>три\r\n";
        assertTrue(KrcData.parse(krc));
        assertEquals(2, KrcData.words.length);
        assertArrayEquals(new String[] { "Раз ", "два" }, KrcData.words[0]);
        assertArrayEquals(new int[] { 0, 500, 1200 }, KrcData.wordOffsets[0]);
        assertArrayEquals(new long[] { 1000L, 4000L, 5000L }, KrcData.lineStarts);
        assertFalse(KrcData.parse("[ti:no lines]\n"));
        assertNull(KrcData.words);
    }

    @Test
    public void xmlReaderGivesTagsAttributesAndText() throws Exception {
        XmlReader reader = new XmlReader();
        reader.setInput(new ByteArrayInputStream(("<?xml version=\"1.0\" encoding=\"utf-8\"?><!-- c --><r>"
                + "<errcode val=\"0\" desc='a &amp; b'/><returnCode>301001</returnCode></r>").getBytes("UTF-8")), null);
        assertEquals(0, reader.eventType);
        assertEquals(2, reader.next());
        assertEquals("r", reader.name);
        assertEquals(2, reader.next());
        assertEquals("errcode", reader.tagName);
        assertEquals(2, reader.attributeCount);
        assertEquals("desc", reader.getAttributeName(1));
        assertEquals("a & b", reader.getAttributeValue(1));
        assertEquals(3, reader.next());
        assertEquals(2, reader.next());
        assertEquals(4, reader.next());
        assertEquals("301001", reader.getText());
        assertEquals(3, reader.next());
        assertEquals(3, reader.next());
        assertEquals(1, reader.next());
    }

    @Test(expected = ParseException.class)
    public void brokenXmlIsAParseException() throws Exception {
        XmlReader reader = new XmlReader();
        reader.setInput(new ByteArrayInputStream("<errcode val=\"0".getBytes("UTF-8")), null);
        reader.next();
    }

    @Test
    public void updateAnswerGivesHostsAndPage() throws Exception {
        UpdateXmlParser parser = new UpdateXmlParser();
        parser.parse(new ByteArrayInputStream(("<root><errcode val=\"1\" desc=\"new\"/><update url=\"http://u/p\"/>"
                + "<IdUser val=\"42\"/><notify/><kgp ipaddr=\"img.host\"/><krc ipaddr=\"krc.host\"/></root>").getBytes("UTF-8")));
        assertEquals("1", parser.info.errCode);
        assertEquals("http://u/p", parser.info.url);
        assertEquals("42", parser.info.userId);
        assertEquals("img.host", parser.info.kgpIp);
        assertEquals("krc.host", parser.info.krcIp);
    }

    @Test
    public void loaderReadsAnswerAndReportsFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws java.io.IOException {
                byte[] body = ex.getRequestURI().getQuery().getBytes("UTF-8");
                ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
                OutputStream out = ex.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Downloader loader = new Downloader();
            loader.request(base + "/ok?k=1", 1);
            assertTrue(loader.success);
            assertEquals("k=1", new String(loader.data, "UTF-8"));
            loader.finish();
            assertNull(loader.data);
            loader.request(base + "/missing?k=0", 1);
            assertFalse(loader.success);
            assertNull(loader.openStream(base + "/missing?x=1", 1));
        } finally {
            server.stop(0);
        }
    }
}
