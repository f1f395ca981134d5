/*
 * Token kinds of the Content-Type grammar that TokenParser reads: type "/" subtype, then
 * ( ";" name "=" value )*, where a value is a quoted string, digits or a token.
 */
package grammar.parser;

public interface ParserConstants {

    int EOF = 0;
    int CR = 1;
    int LF = 2;
    int SLASH = 3;
    int SEMICOLON = 4;
    int EQUALS = 5;
    int QUOTEDSTRING = 19;
    int DIGITS = 20;
    int ATOKEN = 21;
    /** Any character no other kind takes, or an unclosed quoted string or comment. */
    int ANY = 23;

    /** How each kind is spelled in error messages. */
    String[] tokenImage = {
        "<EOF>",
        "\"\\r\"",
        "\"\\n\"",
        "\"/\"",
        "\";\"",
        "\"=\"",
        "<WS>",
        "\"(\"",
        "\")\"",
        "<token of kind 9>",
        "\"(\"",
        "<token of kind 11>",
        "<token of kind 12>",
        "\"(\"",
        "\")\"",
        "<token of kind 15>",
        "\"\\\"\"",
        "<token of kind 17>",
        "<token of kind 18>",
        "\"\\\"\"",
        "<DIGITS>",
        "<ATOKEN>",
        "<QUOTEDPAIR>",
        "<ANY>",
    };
}
