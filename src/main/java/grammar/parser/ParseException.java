/*
 * Thrown by TokenParser when the next token is not one the grammar allows there.
 */
package grammar.parser;

public class ParseException extends Exception {

    public ParseException() {
        super("Parse error");
    }

    /**
     * currentToken is the last token that matched; its next is the one that did not. Each
     * expected sequence names token kinds that tokenImage spells.
     */
    public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
        super(message(currentToken, expectedTokenSequences, tokenImage));
    }

    private static String message(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
        Token found = currentToken.next;
        StringBuilder sb = new StringBuilder("Encountered ");
        sb.append(found == null ? "nothing" : found.kind == ParserConstants.EOF ? tokenImage[ParserConstants.EOF] : "\"" + found.image + "\"");
        sb.append(". Was expecting one of:");
        for (int[] sequence : expectedTokenSequences) {
            for (int kind : sequence) {
                sb.append(' ').append(tokenImage[kind]);
            }
        }
        return sb.toString();
    }
}
