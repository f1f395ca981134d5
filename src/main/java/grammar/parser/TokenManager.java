/*
 * Splits a Content-Type value into the kinds of ParserConstants. Spaces and tabs are skipped,
 * and so are comments in parentheses, which may nest and may hold \-quoted characters. A quoted
 * string becomes one QUOTEDSTRING token holding its text without the quotes (\x stands for x).
 * A run of digits is DIGITS; a run of any other characters that are not spaces, controls or
 * separators is ATOKEN. A character no rule takes, or a string or comment left open at the end,
 * becomes ANY, which no rule of TokenParser accepts, so the parser throws ParseException.
 */
package grammar.parser;

import java.io.IOException;

public class TokenManager implements ParserConstants {
    private static final String SEPARATORS = " \t\r\n()<>@,;:\\\"/[]?=";

    private final CharStream input;

    public TokenManager(CharStream input) {
        this.input = input;
    }

    /** Reads the next token; after the end of the text every call returns EOF. */
    public Token getNextToken() {
        try {
            return next();
        } catch (IOException e) {
            return token(ANY, e.getMessage());
        }
    }

    private Token next() throws IOException {
        int c = input.read();
        while (c == ' ' || c == '\t' || c == '(') {
            if (c == '(' && !skipComment()) {
                return token(ANY, "(");
            }
            c = input.read();
        }
        switch (c) {
            case -1: return token(EOF, "");
            case '\r': return token(CR, "\r");
            case '\n': return token(LF, "\n");
            case '/': return token(SLASH, "/");
            case ';': return token(SEMICOLON, ";");
            case '=': return token(EQUALS, "=");
            case '"': return quotedString();
        }
        if (SEPARATORS.indexOf(c) >= 0 || c < ' ') {
            return token(ANY, String.valueOf((char) c));
        }
        StringBuilder image = new StringBuilder();
        boolean digits = true;
        while (c != -1 && SEPARATORS.indexOf(c) < 0 && c >= ' ') {
            digits &= c >= '0' && c <= '9';
            image.append((char) c);
            c = input.read();
        }
        input.backup(c);
        return token(digits ? DIGITS : ATOKEN, image.toString());
    }

    /** Skips a comment whose "(" was read; false if the text ends inside it. */
    private boolean skipComment() throws IOException {
        int depth = 1;
        while (depth > 0) {
            int c = input.read();
            if (c == -1 || (c == '\\' && input.read() == -1)) {
                return false;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
        }
        return true;
    }

    private Token quotedString() throws IOException {
        StringBuilder image = new StringBuilder();
        for (int c = input.read(); c != '"'; c = input.read()) {
            if (c == '\\') {
                c = input.read();
            }
            if (c == -1) {
                return token(ANY, "\"" + image);
            }
            image.append((char) c);
        }
        return token(QUOTEDSTRING, image.toString());
    }

    private static Token token(int kind, String image) {
        Token token = new Token();
        token.kind = kind;
        token.image = image;
        return token;
    }
}
