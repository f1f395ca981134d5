/*
 * One token read by TokenManager: its kind (a ParserConstants index), its text, and the token
 * after it, which TokenParser links in as it looks ahead.
 */
package grammar.parser;

public class Token {
    /** The kind, an index into ParserConstants.tokenImage. */
    public int kind;
    /** The token's text; for a quoted string, the text between the quotes. */
    public String image;
    /** The next token, once the parser has fetched it. */
    public Token next;
}
