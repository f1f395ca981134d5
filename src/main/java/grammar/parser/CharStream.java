/*
 * Character source for TokenManager: reads the Reader one character at a time and can give
 * back the last one read, so the lexer can look one character ahead.
 */
package grammar.parser;

import java.io.IOException;
import java.io.Reader;

public class CharStream {
    private final Reader reader;
    private int pushedBack = -2;

    /** startLine and startColumn are where the text begins; they only matter for messages. */
    public CharStream(Reader reader, int startLine, int startColumn) {
        this.reader = reader;
    }

    /** The next character, or -1 at the end of the text. */
    public int read() throws IOException {
        if (pushedBack != -2) {
            int c = pushedBack;
            pushedBack = -2;
            return c;
        }
        return reader.read();
    }

    /** Gives c back, so the next read returns it again. */
    public void backup(int c) {
        pushedBack = c;
    }
}
