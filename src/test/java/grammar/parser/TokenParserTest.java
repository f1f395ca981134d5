/*
 * Tests TokenParser on header text such as a Content-Type: the two parts around the slash, then
 * the parameter names and values in order, with comments skipped and quoted strings unescaped.
 */
package grammar.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class TokenParserTest {

    /**
     * Every test goes through parse(), so any refusal shows up as the ParseException it throws.
     */
    private static TokenParser parse(String header) throws ParseException {
        TokenParser parser = new TokenParser(new StringReader(header));
        parser.parse();
        return parser;
    }

    @Test
    public void k1_parsesContentTypeWithParameters() throws Exception {
        TokenParser parser = parse("text/plain; charset=\"utf-8\"; format=flowed");
        assertEquals("text", parser.getFirst());
        assertEquals("plain", parser.getSecond());
        assertEquals(Arrays.asList("charset", "format"), parser.getNames());
        assertEquals(Arrays.asList("utf-8", "flowed"), parser.getValues());
    }

    @Test
    public void skipsCommentsAndUnquotesQuotedPairsAndTakesDigits() throws Exception {
        // The Java escapes yield the header text "x\"y;z", so the semicolon inside the quotes must
        // not end the parameter.
        TokenParser parser = parse(" multipart/mixed (a (nested) comment) ;boundary=\"x\\\"y;z\" ; size=1024");
        assertEquals("mixed", parser.getSecond());
        assertEquals(Arrays.asList("boundary", "size"), parser.getNames());
        assertEquals(Arrays.asList("x\"y;z", "1024"), parser.getValues());
    }

    @Test
    public void malformedHeadersThrowParseException() {
        // Cases: no subtype, empty subtype, trailing semicolon, name with no "=", empty value,
        // unclosed quote, unclosed comment, and text after a comma.
        for (String header : new String[] {"text", "text/", "text/plain;", "text/plain; charset",
                "text/plain; charset=", "text/plain; charset=\"utf-8", "text/plain (open", "text/plain, more"}) {
            try {
                parse(header);
                fail("accepted " + header);
            } catch (ParseException expected) {
                // the malformed header is refused
            }
        }
    }
}
