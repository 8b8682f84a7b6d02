/*
 * Drives an HttpRequestOutputStream and HttpResponseInputStreams that share one Connection
 * listener, feeding them fixed HTTP text or raw bytes and checking the nt records NetRecords
 * collects. It also checks the codes ErrorCodeHelper gives to exceptions. Connection queues each
 * state handed to onStateReady and gives them back oldest first from getPreviousState, so each
 * response is paired with the request sent before it. Each exchange writes its request before
 * reading the response, which is the order that queue needs.
 */
package com.baidu.xray.agent.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.baidu.xray.agent.cache.ErrorCodeHelper;
import com.baidu.xray.agent.socket.TransactionState;
import com.baidu.xray.agent.socket.TransactionStateListener;
import com.baidu.xray.agent.socket.parser.StreamBufferNull;
import com.baidu.xray.agent.socket.stream.HttpRequestOutputStream;
import com.baidu.xray.agent.socket.stream.HttpResponseInputStream;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLHandshakeException;

/**
 * The HTTP stream parsers between a request stream and a response stream of one connection, fed
 * with fixed bytes; and the error-code mapping.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamParserTest {

    /** The socket side, as DelegatingSocketImpl: fresh states out, written requests queued. */
    static class Connection implements TransactionStateListener {
        /**
         * First in, first out: the state queued first is returned first, which is how several
         * exchanges on one connection keep their own trace ids.
         */
        private final Queue<TransactionState> queue = new LinkedList<TransactionState>();

        @Override
        public void onStateReady(TransactionState state) {
            queue.add(state);
        }

        @Override
        public TransactionState getCurrentState() {
            // A new state on every call, so no two exchanges share one; the scheme set here starts
            // the recorded URL and the TCP time shows up as 3 at field 11.
            TransactionState state = new TransactionState();
            state.setScheme("http://");
            state.setPort(8080);
            state.setTcpTime(3);
            return state;
        }

        @Override
        public TransactionState getPreviousState() {
            // Gives null once the queue is empty, as LinkedList.poll does.
            return queue.poll();
        }

        @Override
        public long getThreadId() {
            return Thread.currentThread().getId();
        }
    }

    private final Connection connection = new Connection();
    /**
     * Every byte the request stream passes on lands here; the TLS case counts them.
     */
    private final ByteArrayOutputStream wire = new ByteArrayOutputStream();
    private final HttpRequestOutputStream out = new HttpRequestOutputStream(connection, wire);

    @Before
    public void setUp() {
        NetRecords.setUp();
    }

    private static String request(String method, String traceId) {
        // The DNS header carries a label, a start time 5 ms in the past and a value; the chunked
        // case expects the label test at field 9 and 4 at field 10.
        return method + " /a/b?x=1 HTTP/1.1\r\nHost: 127.0.0.1:8080\r\nXRAY-TRACEID: " + traceId
                + "\r\nXRAY-REQ-FUNC-ST-DNS: test;" + (System.currentTimeMillis() - 5) + ";4\r\n\r\n";
    }

    /** Writes the request, then reads `length` bytes of the responses (all when -1) at once. */
    private void exchange(String request, HttpResponseInputStream in, int length) throws Exception {
        // ISO-8859-1 gives one byte per character, so String.length() equals the byte counts the
        // records are checked against.
        out.write(request.getBytes("ISO-8859-1"));
        // Lets a few milliseconds pass between the write and the read.
        Thread.sleep(3);
        byte[] buffer = new byte[4096];
        if (length >= 0) {
            // With a length, a single read must return exactly that many bytes;
            // ByteArrayInputStream hands over all that are asked for while enough remain.
            assertEquals(length, in.read(buffer, 0, length));
        } else {
            // With -1, reads until end of stream, which is what ends a response that has neither a
            // length nor chunks.
            while (in.read(buffer, 0, buffer.length) != -1) {
                Thread.sleep(1);
            }
        }
    }

    private static HttpResponseInputStream responses(Connection connection, String... responses) throws Exception {
        // All responses go into one stream, one after another, as they would arrive on a
        // kept-alive connection.
        StringBuilder all = new StringBuilder();
        for (String response : responses) {
            all.append(response);
        }
        return new HttpResponseInputStream(connection, new ByteArrayInputStream(all.toString().getBytes("ISO-8859-1")));
    }

    @Test
    public void chunkedResponseGivesOneRecordAtItsLastChunk() throws Exception {
        String req = request("GET", "trace-1");
        String resp = "HTTP/1.1 200 OK\r\nContent-Type: text/plain; charset=utf-8\r\nTransfer-Encoding: chunked\r\n\r\n"
                + "5\r\nhello\r\n7;ext=1\r\n, world\r\n0\r\nX-Trailer: 1\r\n\r\n";
        // the connection stays open: only the chunk framing can end the response
        exchange(req, responses(connection, resp), resp.length());

        List<JSONArray> nt = NetRecords.of("nt");
        assertEquals(1, nt.size());
        JSONArray r = nt.get(0);
        assertEquals("trace-1", r.getString(0));
        assertEquals("http://127.0.0.1:8080/a/b?x=1", r.getString(2));
        // GET is expected as 1 here; HEAD is expected as 4 in the next case.
        assertEquals(1, r.getInt(3));
        assertEquals(200, r.getInt(5));
        assertEquals(req.length(), r.getInt(6));
        // The size counts the chunk framing, the extension and the trailer, not just the 12
        // payload bytes.
        assertEquals(resp.length(), r.getInt(7));
        assertEquals("test", r.getString(9));
        assertEquals(4, r.getInt(10));
        assertEquals(3, r.getInt(11));
        assertTrue(r.getInt(13) > 0);
        // 0 on the first exchange of a connection; the next case sees 1 on each later one.
        assertEquals(0, r.getInt(14));
    }

    @Test
    public void headAnd204And304EndAtTheirHeadsAndKeepAliveKeepsEachTraceId() throws Exception {
        // HEAD announces a length but sends no body; 204 and 304 have none; the last response
        // runs to the end of the stream
        String head = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n";
        String noContent = "HTTP/1.1 204 No Content\r\n\r\n";
        String notModified = "HTTP/1.1 304 Not Modified\r\nETag: \"e\"\r\n\r\n";
        String untilClose = "HTTP/1.1 100 Continue\r\n\r\nHTTP/1.1 200 OK\r\nConnection: close\r\n\r\nbody";
        HttpResponseInputStream in = responses(connection, head, noContent, notModified, untilClose);
        // Reading exactly head.length() bytes ends the HEAD exchange at its head, though
        // Content-Length says 5.
        exchange(request("HEAD", "t-head"), in, head.length());
        exchange(request("GET", "t-204"), in, noContent.length());
        exchange(request("GET", "t-304"), in, notModified.length());
        // The interim 100 Continue and the final 200 make one record, whose size covers both heads
        // and the body.
        exchange(request("GET", "t-close"), in, -1);

        List<JSONArray> nt = NetRecords.of("nt");
        assertEquals(4, nt.size());
        String[] traceIds = {"t-head", "t-204", "t-304", "t-close"};
        int[] methods = {4, 1, 1, 1};
        int[] codes = {200, 204, 304, 200};
        int[] bytes = {head.length(), noContent.length(), notModified.length(), untilClose.length()};
        for (int i = 0; i < 4; i++) {
            JSONArray r = nt.get(i);
            assertEquals(traceIds[i], r.getString(0));
            assertEquals(methods[i], r.getInt(3));
            assertEquals(codes[i], r.getInt(5));
            assertEquals(bytes[i], r.getInt(7));
            // Only the first exchange gives 0; the three that reuse the connection give 1.
            assertEquals(i == 0 ? 0 : 1, r.getInt(14));
            assertEquals("http://127.0.0.1:8080/a/b?x=1", r.getString(2));
        }
    }

    @Test
    public void tlsBytesSwitchParsingOffAndPassThrough() throws Exception {
        // Bytes that do not begin with HTTP text: the write switches the request stream to
        // StreamBufferNull and still passes all 10 bytes to the wire.
        byte[] clientHello = {0x16, 0x03, 0x01, 0x00, 0x05, 0x01, 0x00, 0x00, 0x01, 0x03};
        out.write(clientHello);
        assertSame(StreamBufferNull.INSTANCE, out.getStreamBufferFormat());
        assertEquals(10, wire.size());

        byte[] serverHello = {0x16, 0x03, 0x03, 0x00, 0x02, 0x02, 0x00};
        HttpResponseInputStream in = new HttpResponseInputStream(connection, new ByteArrayInputStream(serverHello));
        // The first byte read already switches the response side off; the other 6 bytes follow
        // unchanged.
        assertEquals(0x16, in.read());
        assertSame(StreamBufferNull.INSTANCE, in.getStreamBufferFormat());
        byte[] rest = new byte[16];
        assertEquals(6, in.read(rest, 0, rest.length));
        // Neither direction makes a record.
        assertEquals(0, NetRecords.of("nt").size());
    }

    @Test
    public void errorCodesFollowTheExceptionsSimpleName() throws Exception {
        Exception[] errors = {new SocketTimeoutException("t"), new SSLHandshakeException("h"),
                new ConnectException("c"), new UnknownHostException("u"), new TimeoutException("t"),
                new IOException("other"), null};
        // Codes expected at field 4, one per exception type; both a plain IOException and null
        // fall back to -1.
        int[] codes = {-1014, -1013, -1004, -1003, -1001, -1, -1};
        for (int i = 0; i < errors.length; i++) {
            // Fully qualified because the imported TransactionState is the socket one, not the
            // cache one that ErrorCodeHelper fills.
            com.baidu.xray.agent.cache.TransactionState state = new com.baidu.xray.agent.cache.TransactionState();
            ErrorCodeHelper.applyErrorCode(state, errors[i]);
            JSONArray er = state.toJsonArray();
            assertEquals(8, er.length());
            assertEquals(codes[i], er.getInt(4));
            if (errors[i] != null) {
                // Field 5 begins with the class name, a newline and the message; a null error has
                // no such text to check.
                assertTrue(er.getString(5).startsWith(errors[i].getClass().getName() + "\n" + errors[i].getMessage()));
            }
        }
    }
}
